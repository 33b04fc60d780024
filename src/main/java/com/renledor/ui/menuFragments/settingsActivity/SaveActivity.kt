/*
 * Keeps up to four snapshots of the favourites list in shared preferences under the keys fav1 to
 * fav4, and lets the user list, delete or restore them. onCreate reads each stored JSON string,
 * parses it with Gson into a Backup and passes its date-and-time label and slot key to
 * BackupAdapter, whose dateList and keyList stay index-aligned. The key1 to key4 fields track
 * which slots are taken. updateUI greys out the new-backup button once the adapter holds four
 * entries, and runs after each add or delete and on resume.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renledor.R
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.menuFragments.settingsActivity.adapter.BackupAdapter
import com.renledor.ui.menuFragments.settingsActivity.model.Backup
import com.renledor.utils.interfaces.BackupInterface
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SaveActivity : BaseActivity(), BackupInterface {

    /**
     * key1 to key4 mirror slots fav1 to fav4, and later code only checks them for null: null means
     * the slot is free, so after a new save they hold an empty string rather than the JSON.
     */
    var key1: String? = null
    var key2: String? = null
    var key3: String? = null
    var key4: String? = null
    val mangaViewModel: MangaViewModel by viewModels()
    var adapterBack: BackupAdapter? = null


    /**
     * The position indexes the adapter's keyList and dateList together; action is "delete" or
     * "apply", and any other string does nothing.
     */
    override fun backupClicked(position: Int, action: String) {
        when (action) {
            "delete" -> {
                // The slot key is read before the removals below, because removing by position
                // shifts later entries down.
                val key = adapterBack?.keyList?.get(position)
                key?.let {
                    // Clearing the matching field frees the slot for reuse; for example, deleting
                    // fav2 while fav1 and fav3 exist sends the next new backup to fav2.
                    when (it) {
                        "fav1" -> key1 = null
                        "fav2" -> key2 = null
                        "fav3" -> key3 = null
                        "fav4" -> key4 = null
                    }
                    val sp = PreferenceManager.getDefaultSharedPreferences(this)
                    val editor = sp.edit()
                    // Removing the preference entry keeps the slot from being read back in the
                    // next onCreate.
                    editor.remove(key)
                    editor.apply()
                    // Both lists lose the same index so each label stays paired with its key.
                    adapterBack?.dateList?.removeAt(position)
                    adapterBack?.keyList?.removeAt(position)
                    adapterBack?.notifyDataSetChanged()
                    // With one entry gone the count is below four, so updateUI makes the button
                    // clickable again.
                    updateUI()
                }
            }
            "apply" -> {
                val key = adapterBack?.keyList?.get(position)
                key?.let {
                    val toast = getString(R.string.toast_catalog)
                    Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
                    val jsonBack = prefHelper.getBackup(this, key)
                    val gson = Gson()
                    jsonBack?.let {
                        // The stored JSON is parsed back into a Backup, and its fav list is
                        // asserted non-null below.
                        val backup = gson.fromJson(jsonBack, Backup::class.java)
                        val favorites = ArrayList<FavoriteManga>()
                        for (i in backup.fav!!.indices) {
                            val press = backup.fav[i].press
                            val name = backup.fav[i].name
                            val imgUrl = backup.fav[i].imgUrl
                            val urlManga = backup.fav[i].urlManga
                            val newChapter = backup.fav[i].newChapter
                            val source = backup.fav[i].source
                            val collection = backup.fav[i].collection
                            // Each saved entry is rebuilt as a new FavoriteManga with 0 as the
                            // first argument and the stored fields in order, and the whole list is
                            // then handed to replaceFavManga.
                            favorites.add(FavoriteManga(0, press, collection, name, imgUrl, urlManga, newChapter, source))
                        }
                        mangaViewModel.replaceFavManga(favorites)
                    }
                }
            }
        }
    }

    override fun chooseTheme() {
        super.chooseTheme()
        val linearLayout: LinearLayout = findViewById(R.id.save)
        // A null theme colour leaves the background null; colorText, by contrast, is asserted
        // non-null.
        linearLayout.background = ThemeHelper.colorBack?.let { ColorDrawable(it.defaultColor) }
        val toolbar: Toolbar = findViewById(R.id.toolbar_save)
        toolbar.background = ThemeHelper.colorBars?.let { ColorDrawable(it.defaultColor) }
        val imageButton: ImageButton = findViewById(R.id.back_save)
        imageButton.backgroundTintList = ThemeHelper.colorBars
        imageButton.imageTintList = ThemeHelper.colorImageButton
        val text: TextView = findViewById(R.id.string_save)
        text.setTextColor(ThemeHelper.colorText!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_save)
        // On this first call the adapter does not exist yet, so updateUI does nothing; onResume,
        // which follows onCreate, sets the button state.
        updateUI()

        val back: ImageButton = findViewById(R.id.back_save)
        back.setOnClickListener {
            finish()
        }

        // The adapter must exist before the setData calls below fill it.
        adapterBack = BackupAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.backups_list)
        recyclerView.adapter = adapterBack
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.backups_list).layoutManager = linearLayoutManager

        val gson = Gson()
        // A null result from getBackup marks the slot as free, and its let block below is skipped.
        key1 = prefHelper.getBackup(this, "fav1")
        key2 = prefHelper.getBackup(this, "fav2")
        key3 = prefHelper.getBackup(this, "fav3")
        key4 = prefHelper.getBackup(this, "fav4")

        key1?.let {
            val backup = gson.fromJson(key1, Backup::class.java)
            // The date pattern ends with a space, so joining date and time yields a label of the
            // form day.month.year HH:mm.
            adapterBack?.setData(backup.date + backup.time, "fav1")
        }
        key2?.let {
            val backup = gson.fromJson(key2, Backup::class.java)
            adapterBack?.setData(backup.date + backup.time, "fav2")
        }
        key3?.let {
            val backup = gson.fromJson(key3, Backup::class.java)
            adapterBack?.setData(backup.date + backup.time, "fav3")
        }
        key4?.let {
            val backup = gson.fromJson(key4, Backup::class.java)
            adapterBack?.setData(backup.date + backup.time, "fav4")
        }

        // The click handler is installed again on each non-empty emission, so a new backup holds
        // the latest favourites list; an empty list leaves no handler.
        mangaViewModel.readFavManga.observe(this) { fav ->
            if (fav.isNotEmpty()) {
                findViewById<Button>(R.id.new_backup).setOnClickListener {
                    // The date and time are taken at each tap, so a backup carries its own stamp.
                    val date = Date()
                    // The trailing space in this pattern separates the date from the time in the
                    // joined label.
                    val dateFormat = SimpleDateFormat("dd.MM.yyyy ", Locale.getDefault()).format(date)
                    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
                    val backup = Backup(dateFormat, timeFormat, fav)
                    val json = gson.toJson(backup)
                    // Store the backup in the first free slot
                    when {
                        // Slots are tried in order fav1 to fav4 and the first null one is used;
                        // when all four are taken no branch matches and nothing is saved.
                        key1 == null -> {
                            prefHelper.setBackup(this, "fav1", json)
                            // Only null versus non-null matters for these fields, so an empty
                            // string is enough to mark the slot as used.
                            key1 = ""
                            adapterBack?.setData(dateFormat + timeFormat, "fav1")
                        }
                        key2 == null -> {
                            prefHelper.setBackup(this, "fav2", json)
                            key2 = ""
                            adapterBack?.setData(dateFormat + timeFormat, "fav2")
                        }
                        key3 == null -> {
                            prefHelper.setBackup(this, "fav3", json)
                            key3 = ""
                            adapterBack?.setData(dateFormat + timeFormat, "fav3")
                        }
                        key4 == null -> {
                            prefHelper.setBackup(this, "fav4", json)
                            key4 = ""
                            adapterBack?.setData(dateFormat + timeFormat, "fav4")
                        }
                    }
                    // Recomputes the button state, since this save may have filled the fourth
                    // slot.
                    updateUI()
                }
            } else findViewById<Button>(R.id.new_backup).setOnClickListener(null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate, where the earlier call could not see the adapter, so the button
        // state is set once the list is filled.
        updateUI()
    }

    fun updateUI() {
        // The number of labels in the adapter is the number of stored backups; four means every
        // slot is full.
        adapterBack?.dateList?.let { dateList ->
            if (dateList.size == 4) {
                findViewById<Button>(R.id.new_backup).apply {
                    isClickable = false
                    backgroundTintList = ContextCompat.getColorStateList(this@SaveActivity, R.color.dark_grey)
                }
            } else {
                findViewById<Button>(R.id.new_backup).apply {
                    isClickable = true
                    backgroundTintList = ContextCompat.getColorStateList(this@SaveActivity, R.color.blue)
                }
            }
        }
    }
}
