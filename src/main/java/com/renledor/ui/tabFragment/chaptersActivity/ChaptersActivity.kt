/*
 * Shows the chapter list of one manga, picked by the name and source extras, and lets the user
 * mark, delete or queue chapters. An observer on the stored CurrentManga record builds a new
 * ChaptersAdapter on each emission and fills it with the chapters, one edit flag per chapter and
 * loaded flags from getLoaded. The settings button opens one of two popup menus, chosen by toEdit
 * when clicked: the normal menu marks chapters or enters edit mode, and the edit menu selects or
 * clears everything, deletes files or broadcasts a download request. A receiver for the "done"
 * action is registered in onCreate and unregistered in onDestroy; it re-reads the record and
 * refreshes only the loaded flags.
 */
package com.renledor.ui.tabFragment.chaptersActivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.tabFragment.adapter.ChaptersAdapter
import com.renledor.widgets.fastScroll.RFastScroller
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChaptersActivity : BaseActivity(){
    /**
     * The viewModels delegate ties the view model to this activity, so it survives configuration
     * changes.
     */
    val mangaViewModel: MangaViewModel by viewModels()
    private var chaptersAdapter: ChaptersAdapter? = null
    /**
     * The latest record from the observer; null until the first emission, or when no record
     * matches name and source.
     */
    private var chapter: CurrentManga? = null
    private var name = ""
    private var imgUrl = ""
    private var urlManga = ""
    private var source = ""
    /**
     * Copied into each new adapter unchanged.
     */
    private var isDownload = false
    /**
     * True while the adapter is in selection mode; it decides which popup menu opens and what the
     * back button does.
     */
    private var toEdit = false
    /**
     * Toggles the edit menu's select-all item between selecting everything and clearing the
     * selection; reset to true whenever edit mode is entered or left.
     */
    private var first = true
    private var receiver: BroadcastReceiver? = null

    /**
     * With read false this only clears each chapter's new flag; with read true it also sets state
     * to true. The chapter objects are changed in place and then saved, and the favorite entry for
     * the same name and source is rewritten and its notification deleted.
     */
    private fun checkAll(read: Boolean){
        if (chapter != null){
            val manga = chapter!!
            val chapters = manga.chapters
            for (chapter in chapters) {
                if (read){
                    chapter.state = true
                }
                chapter.new = false
            }
            // The record is rebuilt from the existing fields with the changed chapter list.
            mangaViewModel.updateCurrent(CurrentManga(manga.id, manga.desc, manga.author, manga.status, manga.genre, chapters, manga.fullName, manga.source))
        }
        // This part runs even when chapter is null: the DAO is queried directly, so it runs on the
        // IO dispatcher, and the adapter refresh switches back to Main because views may only be
        // touched there.
        lifecycleScope.launch(Dispatchers.IO) {
            val favManga: FavoriteManga? = mangaViewModel.repository.mangaDao.searchFavManga(name, source)
            if (favManga != null) {
                // A copy of the stored favorite with the seventh constructor argument set to 0;
                // every other field is kept.
                val favUser = FavoriteManga(favManga.id, favManga.press, favManga.collection, favManga.name,
                    favManga.imgUrl, favManga.urlManga, 0, favManga.source)
                mangaViewModel.updateFavManga(favUser)
                mangaViewModel.deleteNotify(favManga.name, favManga.source)
            }
            withContext(Dispatchers.Main){
                chaptersAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Applies the themeHelper colors to the toolbar, buttons and texts after the base theme is
     * set; it looks up views in the chapters layout, so that layout must already be set.
     */
    override fun chooseTheme(){
        super.chooseTheme()
        val body = findViewById<LinearLayout>(R.id.chapters_all)
        // When colorBack is null the let yields null, and the background is cleared rather than
        // left as it was.
        body.background = themeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }
        val toolbar = findViewById<Toolbar>(R.id.toolbar_chapters)
        toolbar.background = themeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }
        val backBut = findViewById<ImageButton>(R.id.backBut)
        backBut.backgroundTintList = themeHelper.colorBars
        backBut.imageTintList = themeHelper.colorImageButton
        val setsBtn = findViewById<ImageButton>(R.id.setsBtn_manga)
        setsBtn.backgroundTintList = themeHelper.colorBars
        setsBtn.imageTintList = themeHelper.colorImageButton
        val title = findViewById<TextView>(R.id.full_name)
        title.setTextColor(themeHelper.colorText)
        val count = findViewById<TextView>(R.id.chapters_count)
        count.setTextColor(themeHelper.colorText)
    }

    /**
     * Builds one flag per chapter, true where the chapter has a non-empty path, so the adapter can
     * mark downloaded chapters. For example, paths "", "/a", "" give false, true, false. With no
     * record the list is empty, so any old flags are cleared.
     */
    fun getLoaded(){
        val list = ArrayList<Boolean>()
        if (chapter != null){
            val manga = chapter!!
            val chapters = manga.chapters
            if (chapters != null) {
                for (chapter in chapters) {
                    if (chapter.path.isNotEmpty()){
                        list.add(true)
                    }else{
                        list.add(false)
                    }
                }
            }
        }
        // Safe calls: before the first adapter exists nothing happens.
        chaptersAdapter?.loadedList?.clear()
        chaptersAdapter?.loadedList?.addAll(list)
        chaptersAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chapters_list)
        val backBut = findViewById<ImageButton>(R.id.backBut)
        // In edit mode the first press only leaves edit mode and resets the select-all toggle;
        // pressing again closes the screen.
        backBut.setOnClickListener{
            if (toEdit){
                toEdit = false
                first = true
                chaptersAdapter?.setEdit(false)
            }else{
                finish()
            }
        }
        val bundle = intent.extras
        // Without extras no observer is set up, so the list stays empty; the receiver below is
        // still registered.
        if (bundle != null) {
            name = (intent.getStringExtra("name")).toString()
            imgUrl = (intent.getStringExtra("imgUrl")).toString()
            urlManga = (intent.getStringExtra("urlManga")).toString()
            source = (intent.getStringExtra("source")).toString()
            isDownload = intent.getBooleanExtra("isDownload", false)
            // Each emission, including those caused by saves from this screen, replaces the
            // adapter, which drops the previous adapter's editList and chosenArray.
            mangaViewModel.readCurrentManga(name, source).observe(this, object : Observer<CurrentManga?> {
                override fun onChanged(currentManga: CurrentManga?) {
                    this@ChaptersActivity.chapter = currentManga
                    val title = findViewById<TextView>(R.id.full_name)
                    title.text = name
                    chaptersAdapter = ChaptersAdapter()
                    findViewById<RecyclerView>(R.id.full_chapters_list).adapter = chaptersAdapter
                    findViewById<RecyclerView>(R.id.full_chapters_list).layoutManager = LinearLayoutManager(this@ChaptersActivity, RecyclerView.VERTICAL, false)
                    // The fast scroller uses the blue color for both of its colors.
                    RFastScroller(findViewById<RecyclerView>(R.id.full_chapters_list),
                        ContextCompat.getColor(this@ChaptersActivity, R.color.blue), ContextCompat.getColor(this@ChaptersActivity, R.color.blue))
                    if (chapter != null){
                        val manga = chapter!!
                        val chapters = manga.chapters
                        if (chapters != null){
                            // Shows the label plus the size, e.g. "<label> 25" for 25 chapters.
                            findViewById<TextView>(R.id.chapters_count).text = getString(R.string.count_chapters) + " " + chapters.size
                            val adapter = chaptersAdapter
                            if (adapter != null){
                                adapter.chaptersArray = chapters
                                adapter.name = name
                                adapter.imgUrl = imgUrl
                                adapter.urlManga = urlManga
                                adapter.source = source
                                adapter.isDownload = isDownload
                                // Nothing is selected for editing yet
                                adapter.editList.clear()
                                // One false per chapter, so editList indices line up with
                                // chaptersArray.
                                for (i in 0 until chapters.size){
                                    adapter.editList.add(false)
                                }
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                    // Called after the new adapter is set, so the loaded flags land in it and not
                    // in the replaced one.
                    getLoaded()
                    val setsBtn = findViewById<ImageButton>(R.id.setsBtn_manga)
                    // The click listener is set again on each emission, replacing the earlier one.
                    setsBtn.setOnClickListener{
                        if (toEdit){
                            val popupMenu = PopupMenu(popupContext, setsBtn)
                            popupMenu.inflate(R.menu.popup_menu_chapter_edit)
                            popupMenu.setOnMenuItemClickListener { item ->
                                when (item.itemId) {
                                    R.id.allchecked -> {
                                        if (chaptersAdapter != null){
                                            // When first is true every index is selected, e.g. 3
                                            // chapters give editList true, true, true and
                                            // chosenArray 0, 1, 2. Otherwise both lists are
                                            // cleared and every edit flag becomes false.
                                            if (first){
                                                chaptersAdapter!!.editList.clear()
                                                chaptersAdapter!!.chosenArray.clear()
                                                for (i in 0 until chaptersAdapter!!.chaptersArray.size){
                                                    chaptersAdapter!!.editList.add(true)
                                                    chaptersAdapter!!.chosenArray.add(i)
                                                }
                                            }else{
                                                chaptersAdapter!!.editList.clear()
                                                chaptersAdapter!!.chosenArray.clear()
                                                for (i in 0 until chaptersAdapter!!.chaptersArray.size){
                                                    chaptersAdapter!!.editList.add(false)
                                                }
                                            }
                                            chaptersAdapter!!.notifyDataSetChanged()
                                        }
                                        // Flipped so that the next tap does the opposite.
                                        first = !first
                                        true
                                    }
                                    R.id.deleteItem -> {
                                        // The chosen indices are read from the adapter before edit
                                        // mode is left.
                                        val chosenArray = chaptersAdapter?.chosenArray
                                        toEdit = false
                                        first = true
                                        chaptersAdapter?.setEdit(false)
                                        if (chapter != null){
                                            val manga = chapter!!
                                            if (chosenArray != null) {
                                                // For each chosen index the file or folder at the
                                                // chapter's path is deleted if present, and the path
                                                // is blanked so getLoaded reports the chapter as not
                                                // loaded.
                                                for (loc in chosenArray) {
                                                    val chapters = manga.chapters
                                                    val path = chapters[loc].path
                                                    val tmpPath = File(path)
                                                    if (tmpPath.exists()) {
                                                        tmpPath.deleteRecursively()
                                                    }
                                                    chapters[loc].path = ""
                                                    // Runs once per deleted chapter and recomputes the
                                                    // whole list each time.
                                                    getLoaded()
                                                }
                                            }
                                            // Saved once after the loop, with the changed paths.
                                            mangaViewModel.updateCurrent(manga)
                                        }
                                        // The toast is shown even when nothing was selected.
                                        Toast.makeText(this@ChaptersActivity, getString(R.string.toast_delete), Toast.LENGTH_SHORT).show()
                                        true
                                    }
                                    R.id.downloadItem -> {
                                        val chosenArray = chaptersAdapter?.chosenArray
                                        toEdit = false
                                        first = true
                                        chaptersAdapter?.setEdit(false)
                                        // With an empty selection nothing is sent and no toast
                                        // appears.
                                        if (chosenArray != null && chosenArray.isNotEmpty()) {
                                            val broadcastIntent = Intent("ACTION_DOWNLOAD")
                                            broadcastIntent.putExtra("manga", name)
                                            broadcastIntent.putExtra("source", source)
                                            // The selected indices are copied into a primitive
                                            // IntArray in selection order, e.g. 2, 5 gives 2, 5,
                                            // since the intent carries an int array.
                                            val arr = IntArray(chosenArray.size)
                                            var i = 0
                                            for (j in chosenArray) {
                                                arr[i] = j
                                                i += 1
                                            }
                                            broadcastIntent.putExtra("chapters", arr)
                                            // Sent as an implicit broadcast with the
                                            // "ACTION_DOWNLOAD" action, carrying the manga name,
                                            // source and chapter indices.
                                            sendBroadcast(broadcastIntent)
                                            Toast.makeText(this@ChaptersActivity, getString(R.string.toast_queue), Toast.LENGTH_SHORT).show()
                                        }
                                        true
                                    }
                                    else -> false
                                }
                            }
                            popupMenu.show()
                        }else{
                            val popupMenu = PopupMenu(popupContext, setsBtn)
                            popupMenu.inflate(R.menu.popup_menu_chapter)
                            popupMenu.setOnMenuItemClickListener { item ->
                                when (item.itemId) {
                                    // Clears the new flags only; read state is unchanged.
                                    R.id.checked -> {
                                        checkAll(false)
                                        true
                                    }
                                    R.id.edit -> {
                                        // Enters selection mode; first is set to true so the first
                                        // select-all tap selects every chapter.
                                        chaptersAdapter?.setEdit(true)
                                        toEdit = true
                                        first = true
                                        true
                                    }
                                    // Marks every chapter as read and clears the new flags.
                                    R.id.readed -> {
                                        checkAll(true)
                                        true
                                    }
                                    else -> false
                                }
                            }
                            popupMenu.show()
                        }
                    }
            }
        })
        }
        // On "done" this refreshes chapter and the loaded flags without rebuilding the adapter.
        // Each broadcast registers one observer, which removes itself after the first value.
        receiver = object : BroadcastReceiver() {
            // The received intent's extras are not read; any "done" broadcast triggers the
            // refresh.
            override fun onReceive(context: Context, intent: Intent) {
                val current = mangaViewModel.readCurrentManga(name, source)
                current.observe(this@ChaptersActivity, object : Observer<CurrentManga?> {
                    override fun onChanged(currentManga: CurrentManga?) {
                        this@ChaptersActivity.chapter = currentManga
                        getLoaded()
                        current.removeObserver(this)
                    }
                })
            }
        }
        val filter = IntentFilter("done")
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips unregistering when no receiver was ever assigned.
        if (receiver != null){
            unregisterReceiver(receiver)
        }
    }
}
