// Stand-in for the colour picker library me.jfenn.colorpickerdialog, which no registry serves:
// the listener that receives the picked colour.
package me.jfenn.colorpickerdialog.interfaces

interface OnColorPickedListener<T> {
    fun onColorPicked(dialog: T?, color: Int)
}
