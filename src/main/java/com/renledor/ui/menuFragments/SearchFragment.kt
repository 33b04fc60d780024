/*
 * Builds the search tab: a button that opens SearchActivity, a bottom-sheet source picker, and a
 * three-page tab pager. The picker lists either the Russian or the English catalogue, chosen by a
 * stored language setting that can be toggled inside the sheet. A pick in the list comes back
 * through getType, the SearchInterface callback given to the adapter, which saves the source
 * through the view model and closes the sheet. The observer on readSave then writes the saved
 * source's name onto the source button. The sheet and adapter are kept in fields so that the
 * toggle listener and getType can reach them after onCreateView returns.
 */
package com.renledor.ui.menuFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.fragment.app.viewModels
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renledor.R
import com.renledor.core.db.model.SavedInst
import com.renledor.core.db.model.Source
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.parser.sites.EnSources
import com.renledor.core.parser.sites.RuSources
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.base.fragment.BaseFragment
import com.renledor.ui.searchActivity.SearchActivity
import com.renledor.ui.searchActivity.adapter.SourceAdapter
import com.renledor.ui.tabFragment.AllFragment
import com.renledor.ui.tabFragment.ForYouFragment
import com.renledor.ui.tabFragment.UpdateFragment
import com.renledor.ui.tabFragment.adapter.ViewPagerAdapter
import com.renledor.utils.interfaces.SearchInterface
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.android.synthetic.main.bottom_search.view.*

class SearchFragment : BaseFragment(), SearchInterface {

    // Set in onCreateView; every later use goes through a safe call.
    private var sourceDialog: BottomSheetDialog? = null
    // Created after the toggle listener is attached, but that listener only runs on a tap, by
    // which time this field is set.
    private var sourceAdapter: SourceAdapter? = null
    // viewModels() scopes this view model to the fragment, so getType and the readSave observer
    // use the same instance.
    private val mangaViewModel: MangaViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.bottom_search, container, false)
        view.run {
            // Runs first because it tints views of the inflated layout before listeners are wired.
            setTheme(this)

            search_button.setOnClickListener {
                val intent = Intent(activity, SearchActivity::class.java)
                startActivity(intent)
            }

            // Content is set here so the findViewById lookups below can find the sheet's views.
            val dialog =
                BottomSheetDialog(requireContext(), R.style.BottomSheet).apply {
                    setContentView(R.layout.dialog_source)
                    setCancelable(true)
                }
            sourceDialog = dialog

            dialog.apply {
                // The !! makes a missing view id in dialog_source throw at once instead of being
                // skipped.
                findViewById<LinearLayout>(R.id.dialog_source)!!
                    .backgroundTintList = ThemeHelper.colorDialog
                findViewById<TextView>(R.id.source_dialog_txt)!!
                    .setTextColor(ThemeHelper.colorText)

                findViewById<TextView>(R.id.lang_source)!!
                    .backgroundTintList = ThemeHelper.colorDialog
            }

            // Toggles the source list between the Russian and English catalogues
            sourceDialog?.findViewById<TextView>(R.id.lang_source)?.apply {
                // The label doubles as the toggle's state, so the click handler compares the text
                // and not the preference.
                this.text = prefHelper.getSourceLang(requireContext())
                this.setOnClickListener {
                    // Any text other than "ru", not just "en", switches to "ru" on the first tap.
                    if (this.text == "ru") {
                        this.text = "en"
                        sourceAdapter?.setData(EnSources.EnSources)
                        prefHelper.setSourceLang(requireContext(), "en")
                    } else {
                        this.text = "ru"
                        sourceAdapter?.setData(RuSources.RuSources)
                        prefHelper.setSourceLang(requireContext(), "ru")
                    }
                }
            }

            action_source_btn.setOnClickListener { sourceDialog?.show() }

            // The fragment is passed as the SearchInterface, so list picks reach getType.
            sourceAdapter = SourceAdapter(this@SearchFragment)
            sourceDialog?.findViewById<RecyclerView>(R.id.source_dialog_rv)?.apply {
                this.adapter = sourceAdapter
            }
            sourceDialog?.findViewById<RecyclerView>(R.id.source_dialog_rv)?.apply {
                this.layoutManager = LinearLayoutManager(requireContext())
            }
            // Reads the "sourceLang" key with "en" as the default; any value except "ru" loads the
            // English catalogue.
            sourceAdapter?.setData(
                when (PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .getString("sourceLang", "en")) {
                    "ru" -> RuSources.RuSources
                    else -> EnSources.EnSources
                }
            )

            // childFragmentManager nests the tab fragments inside this fragment's lifecycle.
            val adapter = ViewPagerAdapter(childFragmentManager)

            val forYouFragment = ForYouFragment()
            adapter.addFragments(forYouFragment, getString(R.string.tab_for_you))

            val allFragment = AllFragment()
            adapter.addFragments(allFragment, getString(R.string.tab_all))

            val updateFragment = UpdateFragment()
            adapter.addFragments(updateFragment, getString(R.string.tab_updates))

            view_pager.adapter = adapter
            // Ties tab selection and page swipes to each other.
            tab_layout.setupWithViewPager(view_pager)

            // Observing with viewLifecycleOwner removes the observer when this view is destroyed.
            mangaViewModel.readSave.observe(viewLifecycleOwner, { saveInst ->
                when (saveInst) {
                    // Nothing saved yet: fall back to ReadManga as the default source
                    null -> {
                        // The button label is left as it is in this branch; only a non-null
                        // emission updates it.
                        mangaViewModel.addSave(SavedInst(source = RuSources.READMANGA))
                    }
                    else -> {
                        action_source_btn.text = saveInst.source.name
                    }
                }
            })
        }

        return view
    }

    override fun setTheme(view: View) {
        val theme = prefHelper.getTheme(requireContext())
        // The theme is chosen before the ThemeHelper colours below are read.
        themeHelper.chooseTheme(theme, requireContext())
        view.run {
            appbarSearch.backgroundTintList = ThemeHelper.colorBars
            tab_layout.backgroundTintList = ThemeHelper.colorBars
            search_button.backgroundTintList = ThemeHelper.colorBars
            search_button.imageTintList = ThemeHelper.colorImageButton
            action_source_btn.backgroundTintList = ThemeHelper.colorBars
            action_source_btn.setTextColor(ThemeHelper.colorText)
            TextViewCompat.setCompoundDrawableTintList(
                this.action_source_btn,
                ThemeHelper.colorText
            )
        }
    }

    // Only source is used; id, button and type are ignored. A null source returns early and leaves
    // the sheet open. Otherwise SavedInst(0, source) is passed to updateSave and the sheet is
    // cancelled.
    override fun getType(id: Int, button: ImageButton?, type: String, source: Source?) {
        when (source) {
            null -> {
                return
            }
            else -> {
                mangaViewModel.updateSave(
                    SavedInst(0, source)
                )
                sourceDialog?.cancel()
            }
        }
    }
}
