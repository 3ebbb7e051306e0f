/*
 * Adds a gap of one divider height under each row except the last, and paints the drawable into
 * that gap. getItemOffsets and onDraw skip the same rows and use the same height from
 * dividerHeight, so the painted line fills the reserved space exactly.
 */
package com.alvafen.app.device.list

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the given drawable as a horizontal line below every row but the last.
 */
class DividerItemDecoration(private val divider: Drawable) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With no adapter, count is 0. count - 1 is then -1, so no row gets an offset.
        val count = parent.adapter?.itemCount ?: 0
        // Example with 5 items: positions 0 to 3 get a bottom offset, while position 4 and any row
        // with NO_POSITION (one being removed) get none.
        if (position != RecyclerView.NO_POSITION && position < count - 1) {
            outRect.set(0, 0, 0, dividerHeight())
        } else {
            outRect.setEmpty()
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val count = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // The same rule as in getItemOffsets applies. Rows that got no offset get no line, so
            // nothing is painted over the next row.
            if (position == RecyclerView.NO_POSITION || position >= count - 1) {
                continue
            }
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The line starts below the child's bottom margin and follows its translationY, so it
            // moves with rows during item animations.
            val top = child.bottom + params.bottomMargin + Math.round(child.translationY)
            divider.setBounds(left, top, right, top + dividerHeight())
            divider.draw(canvas)
        }
    }

    private fun dividerHeight(): Int {
        // A drawable without an intrinsic height, such as a plain colour, reports a non-positive
        // value. In that case the divider is 1 px.
        return if (divider.intrinsicHeight > 0) divider.intrinsicHeight else 1
    }
}
