// Small working replacement for the colour picker library me.jfenn.colorpickerdialog, which no
// registry serves: a dialog of colour swatches, the presets given; tapping one hands its colour to
// the listener and closes the dialog. Only the members that the app calls.
package me.jfenn.colorpickerdialog.dialogs

import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import me.jfenn.colorpickerdialog.interfaces.OnColorPickedListener

class ColorPickerDialog : DialogFragment() {
    private var cornerRadius = 0f
    private var theme = 0
    private var presets = intArrayOf()
    private var listener: OnColorPickedListener<ColorPickerDialog>? = null

    fun withCornerRadius(radius: Float) = apply { cornerRadius = radius }

    fun withTheme(theme: Int) = apply { this.theme = theme }

    fun withPresets(vararg colors: Int) = apply { presets = colors }

    fun withListener(listener: OnColorPickedListener<ColorPickerDialog>) = apply { this.listener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val size = (48 * resources.displayMetrics.density).toInt()
        val row = LinearLayout(context)
        for (color in presets) {
            row.addView(View(context).apply {
                background = GradientDrawable().apply {
                    setColor(color)
                    this.cornerRadius = this@ColorPickerDialog.cornerRadius
                }
                setOnClickListener {
                    listener?.onColorPicked(this@ColorPickerDialog, color)
                    dismiss()
                }
            }, LinearLayout.LayoutParams(size, size).apply { setMargins(size / 6, size / 6, size / 6, size / 6) })
        }
        return AlertDialog.Builder(context, theme).setView(row).create()
    }
}
