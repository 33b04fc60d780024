/*
 * Base fragment that shares the theme, popup theme and preference helpers, and re-themes its view
 * on each resume through the overridable setTheme hook.
 */
package com.renledor.ui.base.fragment

import android.content.Context
import android.view.View

import androidx.fragment.app.Fragment

import com.renledor.core.preference.PreferenceHelper
import com.renledor.core.theme.ThemeHelper
import com.renledor.utils.theme.PopupTheme

open class BaseFragment : Fragment() {

    val themeHelper = ThemeHelper
    val popupTheme = PopupTheme
    val prefHelper = PreferenceHelper

    /**
     * Rebuilt from the saved theme on every read, and throws if the fragment is not attached,
     * because it uses requireContext.
     */
    val popupContext: Context get() {
        return popupTheme.getContextPopup(requireContext(), prefHelper.getTheme(requireContext()))
    }

    open fun setTheme(view : View) { }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        view?.let { setTheme(it) }
    }

}
