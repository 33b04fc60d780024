/*
 * Fades views in and out with the view's property animator, reading the length from a Duration's
 * integer resource. Hiding fades to alpha 0, then hides the view and lets the Motion reset it.
 * Showing starts from alpha 0, makes the view visible, then fades to 1. Both return early when the
 * view is already in the target state.
 */
package com.renledor.utils.ext

import android.view.View
import androidx.core.view.isVisible
import com.renledor.utils.anim.Duration
import com.renledor.utils.anim.Motion

fun View.hideAnimated(
	motion: Motion,
	duration: Duration = Duration.MEDIUM,
	onDone: (() -> Unit)? = null,
) {
	if (visibility != View.VISIBLE){
		return
	}

	clearAnimation()
	animate().apply {
		alpha(0f)
		setDuration(context.resources.getInteger(duration.resId).toLong())
		withEndAction {
			isVisible = false
			motion.reset(this@hideAnimated)
			onDone?.invoke()
		}
	}.start()
}

fun View.showAnimated(
	motion: Motion,
	duration: Duration = Duration.MEDIUM,
	onDone: (() -> Unit)? = null,
) {
	if (visibility == View.VISIBLE) {
		return
	}

	clearAnimation()
	// Alpha must be 0 before the view becomes visible, or it flashes at full opacity first.
	alpha = 0f
	isVisible = true
	animate().apply {
		alpha(1f)
		setDuration(context.resources.getInteger(duration.resId).toLong())
		withEndAction { onDone?.invoke() }
	}.start()
}
