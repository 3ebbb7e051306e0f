/*
 * Makes a vertical layout manager's smooth scrolls stop with the target row at the top of the
 * list. smoothScrollToPosition builds a new top-snapping scroller for every call. That scroller
 * asks the enclosing layout manager for the scroll direction.
 */
package com.alvafen.app.device.list

import android.content.Context
import android.graphics.PointF
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical LinearLayoutManager whose smoothScrollToPosition brings the row to the top of the list.
 */
class LinearLayoutManagerWithSmoothScroller(context: Context?) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        // A new scroller is created for each call because a scroller can't be reused after it has
        // run.
        val smoothScroller = TopSnappedSmoothScroller(recyclerView.context)
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    private inner class TopSnappedSmoothScroller(context: Context) : LinearSmoothScroller(context) {

        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            // The direction comes from the outer layout manager, so the scroller knows which way
            // to move while the target row isn't laid out yet.
            return this@LinearLayoutManagerWithSmoothScroller.computeScrollVectorForPosition(targetPosition)
        }

        override fun getVerticalSnapPreference(): Int {
            // SNAP_TO_START aligns the target row's top edge with the top of the list, instead of
            // scrolling only until the row is visible.
            return SNAP_TO_START
        }
    }
}
