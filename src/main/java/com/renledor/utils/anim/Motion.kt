/*
 * Describes how a view is restored after it is hidden; cross-fade restores full opacity.
 */
package com.renledor.utils.anim

import android.view.View

sealed class Motion {

	abstract fun reset(v: View)

	object CrossFade : Motion() {

		override fun reset(v: View) {
			v.alpha = 1f
		}
	}
}
