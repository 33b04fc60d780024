/*
 * Hit-tests by screen coordinates: checks whether a visible view's on-screen area covers a point,
 * and walks a view tree for the leaf views under it.
 */
package com.renledor.utils.ext

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.core.view.isVisible

fun View.hasGlobalPoint(x: Int, y: Int): Boolean {
	if (visibility != View.VISIBLE) {
		return false
	}
	val rect = Rect()
	getGlobalVisibleRect(rect)
	return rect.contains(x, y)
}

/**
 * Collects the visible leaf views that contain the given global point.
 */
fun ViewGroup.hitTest(x: Int, y: Int): Set<View> {
	val result = HashSet<View>(4)
	val rect = Rect()
	for (view in children) {
		// Groups are descended into rather than added, so only leaves are collected; one Rect is
		// reused because each call overwrites it.
		if (view.isVisible && view.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
			when (view) {
				is ViewGroup -> result.addAll(view.hitTest(x, y))
				else -> result.add(view)
			}
		}
	}
	return result
}
