/*
 * Turns confirmed single taps into numbered screen zones for an OnGridTouchListener; taps are
 * reported only while isDispatching is true.
 */
package com.renledor.utils.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import kotlin.math.roundToInt

class GestureHelper(context: Context, val listener: OnGridTouchListener) : SimpleOnGestureListener() {

	val detector = GestureDetector(context, this)
	private val width = context.resources.displayMetrics.widthPixels
	private val height = context.resources.displayMetrics.heightPixels

	var isDispatching = false

	init {
		detector.setIsLongpressEnabled(false)
		detector.setOnDoubleTapListener(this)
	}

	override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
		if (!isDispatching) {
			return true
		}
		// Rounding 2·pos/size splits each axis into a quarter, a half and a quarter. For example,
		// rawX 300 on width 1080 gives 0.56, which rounds to 1. The side columns give 2 and 3; the
		// middle column gives 4 at the top, 1 in the centre and 5 at the bottom.
		val tapX = (2f * event.rawX / width).roundToInt()
		val tapY = (2f * event.rawY / height).roundToInt()
		val cell = when (tapX) {
			0 -> 2
			1 -> when (tapY) {
				0 -> 4
				1 -> 1
				2 -> 5
				else -> return false
			}
			2 -> 3
			else -> return false
		}
		listener.onGridTouch(cell)
		return true
	}

	interface OnGridTouchListener {

		fun onGridTouch(area: Int)

		fun onBarTouch(x: Int, y: Int): Boolean
	}
}
