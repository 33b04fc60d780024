/*
 * Builds the "for you" tab: a horizontal list of popular titles, three banner images fetched from
 * Firebase Storage, and cards that open web addresses. onCreateView inflates and themes the
 * layout, starts the banner downloads, wires the clicks, and observes the view model's stored
 * popular titles. Each emission replaces the adapter's list. When fewer than twelve titles are
 * stored, a background job looks up a fixed set of titles and inserts them, and those inserts make
 * the observer run again. The adapter calls back into getMenu, which either saves an item as a
 * favourite or resolves its chapters and opens the reader.
 */
package com.renledor.ui.tabFragment

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renledor.R
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.model.Popular
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.sites.RuSources
import com.renledor.ui.base.fragment.BaseFragment
import com.renledor.ui.reader.ReaderActivity
import com.renledor.ui.tabFragment.adapter.GridForYouAdapter
import com.renledor.utils.interfaces.AdapterInterface
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ForYouFragment : BaseFragment(), AdapterInterface {
    private val mangaViewModel: MangaViewModel by viewModels()
    /**
     * Stays null until onCreateView creates it, so getMenu does nothing for calls made before the
     * view exists.
     */
    var forYouMangaAdapter: GridForYouAdapter? = null
    /**
     * Shared with the popular-fill job, which reads it by index. It is only refilled when no job
     * is active.
     */
    val names: MutableList<String> = ArrayList()
    private var popularJob: Job? = null
    /**
     * Root reference of the default Firebase Storage bucket; each banner path is resolved as a
     * child of it.
     */
    val storageRef = Firebase.storage.reference
    /**
     * Adapter callback for an item's menu button. Only the "forYou" type is handled, and position
     * indexes the adapter's current list.
     */
    override fun getMenu(position: Int, button: ImageButton, type: String?) {
        if (type == "forYou") {
            val popular = forYouMangaAdapter?.mangaArray?.get(position)
            if (popular != null) {
                val popupMenu = PopupMenu(popupContext, button)
                popupMenu.inflate(R.menu.popup_menu)
                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.add -> {
                                // The title, cover, address and source come from the chosen row;
                                // the other constructor arguments are fixed constants.
                                val favoriteManga = FavoriteManga(
                                    0,
                                    true,
                                    "Читаю",
                                    popular.name,
                                    popular.imgUrl,
                                    popular.urlManga,
                                    0,
                                    popular.source
                                )
                                mangaViewModel.addFavManga(favoriteManga)
                                Toast.makeText(requireContext(), getString(R.string.toast_add), Toast.LENGTH_SHORT).show()
                            }

                            R.id.read ->{
                                // Runs on the IO dispatcher because it reads the database and goes
                                // through the parser and HTTP client. Only the navigation at the
                                // end switches to Main.
                                lifecycleScope.launch(Dispatchers.IO) {
                                    val currentManga = mangaViewModel.readCurrent(popular.name, popular.source)
                                    try {
                                        var currently: CurrentManga? = null
                                        // Receives the stored current-manga record, which may be
                                        // absent, along with the view model, a client built from
                                        // the fragment's context, and the access token stored for
                                        // the REMANGA source, whatever the item's own source is.
                                        currently = ParserHelper.getCurrentManga(
                                            popular.urlManga,
                                            currentManga,
                                            popular.source,
                                            mangaViewModel,
                                            NetworkHelper(requireContext()).client,
                                            prefHelper!!.getAccessToken(
                                                requireContext(),
                                                RuSources.REMANGA.name
                                            )
                                        )
                                        // Intents and startActivity must run on the main thread,
                                        // so the result is handed back here.
                                        withContext(Dispatchers.Main) {
                                            if (currently != null) {
                                                val chapters = currently.chapters
                                                val intent = Intent(
                                                    requireContext(),
                                                    ReaderActivity::class.java
                                                )
                                                // Passes the last index of the chapter list; for
                                                // example, 30 chapters give position 29.
                                                intent.putExtra("position", chapters!!.size - 1)
                                                intent.putExtra("source", popular.source)
                                                intent.putExtra("name", popular.name)
                                                intent.putExtra("imgUrl", popular.imgUrl)
                                                intent.putExtra("urlManga", popular.urlManga)
                                                startActivity(intent)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Any failure in the lookup or the navigation is only
                                        // printed, so no reader opens and the user sees no
                                        // message.
                                        e.printStackTrace()
                                    }
                                }
                            }

                            else -> return false
                        }
                        // Reports the add and read items as handled; any other item falls through
                        // to false above.
                        return true
                    }
                })
                popupMenu.show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.tab_for_you, container, false)
        setTheme(view)
        val pathReference = storageRef.child("advert/leftbanner.png")
        // The download URL is fetched asynchronously. The listener runs on the main thread because
        // Glide loads into views, and no failure listener is attached, so a failed fetch leaves
        // the banner empty.
        pathReference.downloadUrl
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { uri ->
                try {
                    // requireContext throws IllegalStateException if the fragment has detached
                    // before the URL arrives; the catch only prints it.
                    Glide.with(requireContext())
                        .asDrawable()
                        .load(uri)
                        .into(view.findViewById<View>(R.id.leftBanner) as ImageView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        val pathReference1 = storageRef.child("advert/rightbanner.png")
        pathReference1.downloadUrl
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { uri ->
                try {
                    Glide.with(requireContext())
                        .asDrawable()
                        .load(uri)
                        .into(view.findViewById<View>(R.id.rightBanner) as ImageView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        // This banner path sits one folder deeper than the other two.
        val pathReference2 = storageRef.child("advert/myAdvert/bottombanner.png")
        pathReference2.downloadUrl
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { uri ->
                try {
                    Glide.with(requireContext())
                        .asDrawable()
                        .load(uri)
                        .into(view.findViewById<View>(R.id.bottomBanner) as ImageView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        view.findViewById<View>(R.id.cardRateFirst).setOnClickListener {
            try {
                // The target address is read from default shared preferences. If no value is
                // stored under this key, the click does nothing.
                val uri: String? = PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .getString("leftUri", null)
                if (uri != null) {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    startActivity(i)
                }
            } catch (e: Exception) {
                // Also catches the case where no app can handle the parsed URI.
                e.printStackTrace()
            }
        }
        view.findViewById<View>(R.id.cardrateTwo).setOnClickListener {
            try {
                // Same handling as the first card, but it reads the "rightUri" key.
                val uri: String? = PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .getString("rightUri", null)
                if (uri != null) {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    startActivity(i)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The fragment passes itself as the AdapterInterface, so item menu buttons call getMenu.
        forYouMangaAdapter = GridForYouAdapter(this)
        view.findViewById<RecyclerView>(R.id.for_you_grid).adapter = forYouMangaAdapter
        view.findViewById<RecyclerView>(R.id.for_you_grid).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Observes with the view lifecycle owner, so callbacks stop once the view is destroyed,
        // while the adapter field keeps its last instance.
        mangaViewModel.readPopular.observe(viewLifecycleOwner, Observer { popular: List<Popular> ->
            if (forYouMangaAdapter != null) {
                forYouMangaAdapter!!.mangaArray = popular
                // The whole list is replaced, so every row is rebound on each emission.
                forYouMangaAdapter!!.notifyDataSetChanged()
            }
            // Too few popular titles stored: look up a fixed set of titles and add them
            // While an earlier lookup still runs, its additions call this again and start none.
            if ((popular.isEmpty() || popular.size < 12) && popularJob?.isActive != true) {
                // Clearing before the refill stops the fixed titles from piling up across repeated
                // fills.
                names.clear()
                names.add("Поднятие уровня в одиночку")
                names.add("Башня Бога")
                names.add("Начало после конца")
                names.add("Сказания о демонах и богах")
                names.add("О моём перерождении в слизь")
                names.add("Пик боевых искусств")
                names.add("Ранкер, который живёт второй раз")
                names.add("Элисед")
                names.add("Царь горы")
                names.add("Система жизни")
                names.add("Архимаг, который вернулся спустя 4 тысячи лет")
                names.add("Бурный век")
                // Launched in the fragment's lifecycle scope rather than the view's, so the job
                // can outlive the view and is cancelled only when the fragment is destroyed.
                popularJob = lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        for (i in names.indices) {
                            // Looks for a stored row with this title under the READMANGA address
                            // and returns null when there is none. The titles are handled one
                            // after another, in the list's order.
                            val manga = mangaViewModel.mangaSearch(
                                names[i], RuSources.READMANGA.url
                            )
                            if (manga != null) {
                                // Each insert can make readPopular emit again, which re-runs the
                                // observer while this job is still active.
                                mangaViewModel.addPopularManga(
                                    Popular(
                                        0,
                                        manga.name,
                                        manga.imgUrl,
                                        manga.urlManga,
                                        manga.source
                                    )
                                )
                            } else {
                                // Not stored yet: search the source online, then look it up again
                                val query = names[i]
                                // The search finishes before the second lookup below.
                                val found = try {
                                    // Asks for the first results page of READMANGA for this title.
                                    // Any exception becomes an empty list so that the stored-data
                                    // lookup below still runs.
                                    ParserHelper.search(
                                        1, query, RuSources.READMANGA, mangaViewModel,
                                        NetworkHelper(requireContext()).client,
                                        prefHelper!!.getAccessToken(requireContext(),
                                            RuSources.REMANGA.name))
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                    emptyList()
                                }
                                // The title as the search found it, since the rows it stores are
                                // written in their own coroutines; else the second lookup in stored
                                // data for the same title and source. The title is added only if
                                // one of them finds it.
                                val foundManga = found.find { it.name == query } ?: mangaViewModel.mangaSearch(
                                    names[i],
                                    RuSources.READMANGA.url
                                )
                                // A title that neither lookup finds is skipped, so the stored
                                // count can stay below twelve after the job ends.
                                if (foundManga != null) {
                                    mangaViewModel.addPopularManga(
                                        Popular(
                                            0,
                                            foundManga.name,
                                            foundManga.imgUrl,
                                            foundManga.urlManga,
                                            foundManga.source
                                        )
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // An exception thrown outside the inner search stops the loop, and the
                        // remaining titles are not processed.
                        e.printStackTrace()
                    }
                }
            }
        })
        // Opens a fixed channel address in whatever app handles ACTION_VIEW for it.
        view.findViewById<View>(R.id.youtubeView).setOnClickListener {
            val i = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000")
            )
            startActivity(i)
        }
        return view
    }

    /**
     * Colours come from the base fragment's theme helper, which must be set before onCreateView
     * runs.
     */
    override fun setTheme(view: View) {
        // Uses the default colour of colorBack as a solid background, and removes the background
        // when colorBack is null.
        view.findViewById<LinearLayout>(R.id.for_you_fragment).background =
            if (themeHelper!!.colorBack != null)
                ColorDrawable(themeHelper!!.colorBack!!.defaultColor)
            else null
        // colorText is asserted non-null, so the theme must always supply a text colour.
        view.findViewById<TextView>(R.id.txt).setTextColor(themeHelper!!.colorText!!)
    }

}
