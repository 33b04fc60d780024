/*
 * Resolves the chapter at a list position and its two neighbours, then, on the main thread, shows
 * the reader UI, wires the chapter buttons, the chapter chooser and the settings sheet, and
 * switches to manga or webtoon mode. Chapter lookups run on the calling IO dispatcher, while all
 * view access sits inside withContext(Dispatchers.Main). The activity fields currChapter,
 * nextChapter, prevChapter and viewerChapters are written first and then read back by the UI
 * block. The listener objects get the activity and the indices in their constructors, so each call
 * binds them to the newly loaded chapter. Any exception stops the rest of the work and sets
 * isException on the main thread.
 */
package com.renledor.ui.reader

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.renledor.R
import com.renledor.ui.reader.adapter.CDAdapter
import com.renledor.ui.reader.model.ViewerChapters
import com.renledor.widgets.fastScroll.RFastScroller
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The body of [ReaderActivity.getPages], run on the IO dispatcher. */
suspend fun ReaderActivity.loadPages(position: Int, nextTransition: Boolean?) {
    val activity: ReaderActivity = this
    try {
        // The exception flag is cleared on the main thread before the chapters are resolved below.
        withContext(Dispatchers.Main) { ResetExceptionBlock(activity)() }
        // These are the neighbour positions: with position 3, prevPos is 2 and nextPos is 4.
        val prevPos = position - 1
        val nextPos = position + 1
        // This is the last valid chapter index, or -1 when there is no list: with 10 chapters it
        // is 9, so at position 9 nextPos 10 fails the check below and prevChapter becomes null.
        val chapterNum: Int = (activity.chapter?.chapters?.size ?: 0) - 1
        // The lower list index holds the next chapter, the higher one the previous chapter
        activity.currChapter = activity.getChapter(position, true)
        // At position 0, prevPos is -1, so nextChapter is set to null.
        activity.nextChapter =
            if (prevPos != -1) activity.getChapter(prevPos, false) else null
        activity.prevChapter =
            if (nextPos <= chapterNum) activity.getChapter(nextPos, false) else null
        // If the current chapter cannot be resolved, viewerChapters is not reassigned and keeps
        // its earlier value.
        if (activity.currChapter != null)
            activity.viewerChapters =
                ViewerChapters(activity.currChapter!!, activity.prevChapter, activity.nextChapter)
        // setChapters runs only after all three chapter fields are assigned, whether or not
        // currChapter was found.
        activity.setChapters()
        withContext(Dispatchers.Main) {
            activity.setUiIsVisible(true)
            // The UI is shown now, and HideUiRunnable is posted on the top bar to run after
            // hideDuration milliseconds.
            activity.findViewById<AppBarLayout>(R.id.top_bar)
                .postDelayed(
                    HideUiRunnable(activity),
                    activity.hideDuration
                )
            if (activity.readSettings?.customBR == true) {
                val brightness = activity.readSettings!!.br
                // The window attribute object is edited and then assigned back, because a
                // screenBrightness change only takes effect once the attributes are set again.
                val lp = activity.window.attributes
                lp.screenBrightness = brightness
                activity.window.attributes = lp
            }
            // The chapter at the requested list position is flagged before its reading state is
            // stored.
            activity.chapter?.chapters?.get(position)?.state = true
            // updateReadingState runs on IO so it stays off the main thread.
            activity.lifecycleScope.launch(Dispatchers.IO) { activity.updateReadingState(position) }
            activity.viewerChapters?.let {
                if (it.currChapter != null) {
                    activity.findViewById<TextView>(R.id.name_current_manga).text = activity.name
                    activity.findViewById<Button>(R.id.more_chapters).text =
                        activity.chapter?.chapters?.get(it.currChapter!!.index)?.name

                    // Lower indices hold newer chapters, so the next-chapter button gets index - 1
                    // and the previous-chapter button gets index + 1. With index 4 these are 3 and
                    // 5, and chapterNum is passed to the listener as the upper end.
                    var chapterPrePager = it.currChapter!!.index - 1
                    var chapterNextPager = it.currChapter!!.index + 1
                    val chapterNum = (activity.chapter?.chapters?.size ?: 0) - 1
                    activity.findViewById<ImageButton>(R.id.ib_next_chapter)
                        .setOnClickListener(PreviousPageListener(chapterPrePager,activity))
                    activity.findViewById<ImageButton>(R.id.ib_prev_chapter)
                        .setOnClickListener(NextPageListener(chapterNextPager, chapterNum,activity))

                    // The page dialog is rebuilt from the current chapter's page list on every
                    // load.
                    activity.allPageDialog(it.currChapter!!.pages)

                    val allChapterCurPos = it.currChapter!!.index;

                    // A new chooser dialog is built on each load, and the more_chapters listener
                    // set below replaces the earlier one, so only the newest dialog can be opened.
                    val dialogChooseChapter =
                        Dialog(activity)
                    dialogChooseChapter.setContentView(R.layout.dialog_choose_chapters)
                    dialogChooseChapter.setCancelable(true)
                    dialogChooseChapter.window?.setBackgroundDrawableResource(R.drawable.custom_shape_dialog)
                    // When the theme has no dialog colour, the background is set to null.
                    dialogChooseChapter.findViewById<LinearLayout>(R.id.dialog_all_chapters).background =
                        activity.themeHelper.colorDialog?.let { it -> ColorDrawable(it.defaultColor) }
                    dialogChooseChapter.findViewById<TextView>(R.id.titleChapters).setTextColor(
                        activity.themeHelper.colorText
                    )
                    dialogChooseChapter.findViewById<Button>(R.id.all_chapters_cancel).backgroundTintList =
                        activity.themeHelper.colorDialog
                    dialogChooseChapter.findViewById<Button>(R.id.all_chapters_cancel)
                        .setOnClickListener(AllChaptersCancelListener(dialogChooseChapter))

                    val adapter = CDAdapter(activity)
                    dialogChooseChapter.findViewById<RecyclerView>(R.id.all_chapters).adapter = adapter
                    dialogChooseChapter.findViewById<RecyclerView>(R.id.all_chapters).layoutManager =
                        LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                    val chaptersList =
                        dialogChooseChapter.findViewById<RecyclerView>(R.id.all_chapters)
                    // RFastScroller is built with the list and two colours, and no reference to it
                    // is kept here.
                    chaptersList.let {
                        RFastScroller(
                            it,
                            ContextCompat.getColor(
                                activity,
                                R.color.blue
                            ), ContextCompat.getColor(
                                activity,
                                R.color.blue
                            )
                        );
                    }


                    // The chooser listener receives the adapter, the dialog and the current
                    // chapter index captured above.
                    activity.findViewById<Button>(R.id.more_chapters)
                        .setOnClickListener(
                            AllChaptersSelectListener(
                                activity,
                                adapter,
                                dialogChooseChapter,
                                allChapterCurPos
                            )
                        )

                    // Every lookup in this sheet uses !!, so a layout without one of these ids
                    // throws NullPointerException, and the outer catch turns that into
                    // isException.
                    val bottomMenu = BottomSheetDialog(activity, R.style.BottomSheet)
                    bottomMenu.setContentView(R.layout.dialog_reader)
                    bottomMenu.setCancelable(true);


                    bottomMenu.findViewById<LinearLayout>(R.id.dialog_settings)!!
                        .setBackgroundTintList(activity.themeHelper.colorDialog);

                    bottomMenu.findViewById<TextView>(R.id.homeTitle)!!
                        .setTextColor(activity.themeHelper.colorText);
                    bottomMenu.findViewById<Button>(R.id.settings_done)!!.backgroundTintList =
                        activity.themeHelper.colorDialog;

                    bottomMenu.findViewById<TextView>(R.id.title2)!!
                        .setTextColor(activity.themeHelper.colorText)
                    bottomMenu.findViewById<TextView>(R.id.title4)!!
                        .setTextColor(activity.themeHelper.colorText)
                    bottomMenu.findViewById<TextView>(R.id.title5)!!
                        .setTextColor(activity.themeHelper.colorText)
                    bottomMenu.findViewById<Button>(R.id.more_settings)!!.backgroundTintList =
                        activity.themeHelper.colorDialog;
                    bottomMenu.findViewById<Button>(R.id.settings_done)!!
                        .setOnClickListener(DialogCancelListener(bottomMenu));
                    // Without loaded settings, the orientation, direction and brightness controls
                    // are left unconfigured. The done button, the more settings button and the
                    // settingsReader button are still wired.
                    activity.readSettings?.let { readSettings ->
                        val settingsDesc: TextView? = bottomMenu.findViewById(R.id.or_desc)
                        // The description follows the current mode: it shows the webtoon text when
                        // webtoon is on and the manga text otherwise.
                        settingsDesc!!.text =
                            if (readSettings.webtoon)
                                activity.getString(R.string.reader_or_web_desc)
                            else
                                activity.getString(R.string.reader_or_manga_desc)

                        // Each radio pair mirrors one boolean, so exactly one button of the pair
                        // starts checked, and both listeners share the same readSettings object.
                        val manga: RadioButton? = bottomMenu.findViewById(R.id.radio_or_manga)
                        manga!!.isChecked = !readSettings.webtoon
                        bottomMenu.findViewById<RadioButton>(R.id.radio_or_manga)!!.setOnClickListener(
                            WebtoonOffListener(
                                readSettings,
                                activity,
                                bottomMenu
                            )
                        )

                        val webtoon: RadioButton? = bottomMenu.findViewById(R.id.radio_or_web)
                        webtoon!!.isChecked = readSettings.webtoon
                        bottomMenu.findViewById<RadioButton>(R.id.radio_or_web)!!.setOnClickListener(
                            WebtoonOnListener(
                                readSettings,
                                activity,
                                bottomMenu
                            )
                        )

                        val leftR: RadioButton? = bottomMenu.findViewById(R.id.radio_sl_left)
                        leftR!!.isChecked = !readSettings.reversed
                        bottomMenu.findViewById<RadioButton>(R.id.radio_sl_left)!!.setOnClickListener(
                            ReversedOffListener(readSettings, activity)
                        )

                        val rightR: RadioButton? = bottomMenu.findViewById(R.id.radio_sl_right)
                        rightR!!.isChecked = readSettings.reversed
                        bottomMenu.findViewById<RadioButton>(R.id.radio_sl_right)!!.setOnClickListener(
                            ReversedOnListener(readSettings, activity)
                        )

                        // With custom brightness, the slider replaces the description; otherwise
                        // the description shows and the slider is hidden.
                        if (readSettings.customBR) {
                            bottomMenu.findViewById<TextView>(R.id.br_desc)!!.visibility =
                                View.GONE
                            bottomMenu.findViewById<SeekBar>(R.id.br_progress)!!.visibility =
                                View.VISIBLE
                        } else {
                            bottomMenu.findViewById<TextView>(R.id.br_desc)!!.visibility =
                                View.VISIBLE
                            bottomMenu.findViewById<SeekBar>(R.id.br_progress)!!.visibility =
                                View.GONE
                        }
                        val byDevice: RadioButton? = bottomMenu.findViewById(R.id.radio_br_device)
                        byDevice!!.isChecked = !readSettings.customBR
                        bottomMenu.findViewById<RadioButton>(R.id.radio_br_device)!!
                            .setOnClickListener(CustomBrOffListener(readSettings, activity, bottomMenu))

                        val customBr: RadioButton? = bottomMenu.findViewById(R.id.radio_br_custom)
                        customBr!!.isChecked = readSettings.customBR
                        bottomMenu.findViewById<RadioButton>(R.id.radio_br_custom)!!
                            .setOnClickListener(CustomBrOnListener(readSettings, activity, bottomMenu))

                        // The slider shows the stored brightness on its 0-100 scale, e.g. 0.4
                        // gives 40, before its listener is attached.
                        bottomMenu.findViewById<SeekBar>(R.id.br_progress)!!.progress =
                            (readSettings.br * 100).toInt()
                        // The listener is attached after the progress is set, so setting the
                        // initial value does not reach BrSeekBarListener.
                        bottomMenu.findViewById<SeekBar>(R.id.br_progress)!!
                            .setOnSeekBarChangeListener(BrSeekBarListener(readSettings, activity, bottomMenu))
                    }
                    // The settingsReader button opens this sheet, and it is wired even when
                    // settings are still null.
                    bottomMenu.findViewById<Button>(R.id.more_settings)!!
                        .setOnClickListener(OpenSettingsListener(activity));
                    activity.findViewById<ImageButton>(R.id.settingsReader)
                        .setOnClickListener(DialogShowListener(bottomMenu))
                }
            }
            // The loading spinner is hidden only after every control has been set up.
            activity.findViewById<ProgressBar>(R.id.chapterProgress).visibility = View.GONE
            // Settings arrive through their own observer; while they are still null, webtoon mode
            // is used.
            activity.readSettings.let {
                if (it?.webtoon == false) {
                    activity.mangaMode(nextTransition)
                    // The RTL layout direction makes the horizontal pager run right to left for
                    // reversed reading.
                    if (it.reversed) {
                        activity.findViewById<ViewPager2>(R.id.manga_reader).layoutDirection =
                            View.LAYOUT_DIRECTION_RTL
                    } else {
                        activity.findViewById<ViewPager2>(R.id.manga_reader).layoutDirection =
                            View.LAYOUT_DIRECTION_LTR
                    }
                } else activity.webtoonMode(nextTransition)
            }
        }
    } catch (exception: Exception) {
        // Failures from chapter lookup, view lookup or listener setup all end here. The flag is
        // set on the main thread, and the reset at the start clears it on the next call.
        exception.printStackTrace()
        withContext(Dispatchers.Main) { activity.isException.value = true }
    }
}
