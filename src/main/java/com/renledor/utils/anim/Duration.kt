/*
 * Maps three animation speeds to the platform's short, medium and long animation-time integer
 * resources.
 */
package com.renledor.utils.anim

import androidx.annotation.AnyRes

enum class Duration(@AnyRes val resId: Int) {

	SHORT(android.R.integer.config_shortAnimTime),
	MEDIUM(android.R.integer.config_mediumAnimTime),
	LONG(android.R.integer.config_longAnimTime),
}
