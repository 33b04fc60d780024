/*
 * Draws a rounded thumb over the list whose top follows the scroll offset, and treats a touch down
 * near the right edge as the start of a drag that jumps the list to the matching item. The
 * dragging flag links the touch callbacks and the colour chosen in onDrawOver.
 */
package com.renledor.widgets.fastScroll

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * A fast-scroll thumb on the right edge of a list. It attaches itself to the list it is given: the
 * thumb is drawn in [accentColor] and, while dragged, in [rippleColor]; dragging it scrolls the list.
 */
class RFastScroller(
    private val recyclerView: RecyclerView,
    private val accentColor: Int,
    private val rippleColor: Int
) : RecyclerView.ItemDecoration(), RecyclerView.OnItemTouchListener {

    private val density = recyclerView.resources.displayMetrics.density
    /**
     * Sizes are dp times density: at density 2 the thumb is 12 by 96 pixels and the touch strip 48
     * wide.
     */
    private val thumbWidth = 6 * density
    private val thumbHeight = 48 * density
    private val touchWidth = 24 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dragging = false

    init {
        recyclerView.addItemDecoration(this)
        recyclerView.addOnItemTouchListener(this)
    }

    private fun scrollable(): Boolean =
        recyclerView.computeVerticalScrollRange() > recyclerView.height

    private fun thumbTop(): Float {
        val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
        if (range <= 0) return 0f
        // Offset over range, scaled to the track height less the thumb: range 600, offset 300 and
        // height 800 at density 2 put the top at 0.5 × 704 = 352.
        return recyclerView.computeVerticalScrollOffset().toFloat() / range * (recyclerView.height - thumbHeight)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!scrollable()) return
        paint.color = if (dragging) rippleColor else accentColor
        val right = parent.width.toFloat()
        val top = thumbTop()
        c.drawRoundRect(RectF(right - thumbWidth, top, right, top + thumbHeight), thumbWidth / 2, thumbWidth / 2, paint)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN && scrollable() && e.x >= rv.width - touchWidth) {
            dragging = true
            scrollTo(e.y)
        }
        // Returning true for the rest of the gesture sends its events to onTouchEvent.
        return dragging
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> scrollTo(e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                rv.invalidate()
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    private fun scrollTo(y: Float) {
        val count = recyclerView.adapter?.itemCount ?: return
        if (count == 0) return
        val fraction = (y / recyclerView.height).coerceIn(0f, 1f)
        // With 101 items, a touch halfway down scrolls to position 50.
        recyclerView.scrollToPosition(((count - 1) * fraction).toInt())
        recyclerView.invalidate()
    }
}
