/*
 * Drawer row view that copies one DrawerItem onto its text, icon, dividers, unread marker and
 * optional switch. The child views are bound by AndroidAnnotations from the drawer_row layout, so
 * bind may only run after that. A disabled item gets a fixed grey text colour, and an enabled one
 * gets a colour state list that follows the selected state set on the same pass. When the user
 * flips the switch, the item's isSwitchActive is updated and a DrawerSwitchEvent carrying the item
 * is posted through this view's own EventManager.
 */
package com.alvafen.app.device

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.alvafen.R
import com.alvafen.bus.DrawerSwitchEvent
import com.alvafen.event.EventManager
import com.alvafen.util.FontUtils

import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.drawer_row)
open class DrawerItemView : LinearLayout {

    protected lateinit var item: DrawerItem

    @ViewById(R.id.rowText)
    protected lateinit var rowText: TextView
    @ViewById(R.id.rowIcon)
    protected lateinit var rowIcon: ImageView
    @ViewById(R.id.check_option)
    protected lateinit var switchOption: SwitchCompat
    @ViewById(R.id.unread_icon)
    protected lateinit var unreadIcon: ImageView
    @ViewById(R.id.top_divider)
    protected lateinit var topDivider: View
    @ViewById(R.id.bottom_divider)
    protected lateinit var bottomDivider: View

    private val eventManager = EventManager()

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun bind(drawerItem: DrawerItem) {
        item = drawerItem
        rowText.text = drawerItem.itemName
        rowIcon.setImageResource(item.itemIconId)
        FontUtils.applyFont(rowText, FontUtils.Fonts.LIGHT)
        rowText.isSelected = item.isSelected
        rowIcon.isSelected = item.isSelected
        // A plain colour ignores selection, while the state list lets the selected flag set above
        // change the text colour.
        if (!item.isItemEnabled) {
            rowText.setTextColor(ContextCompat.getColor(
                    context, R.color.grey_7))
        } else {
            rowText.setTextColor(ContextCompat.getColorStateList(context, R.color.drawer_text))
        }

        // Hidden dividers use INVISIBLE rather than GONE, so they still take up their space and
        // every row keeps the same height.
        if (item.isTopDividerEnabled) {
            topDivider.visibility = View.VISIBLE
        } else {
            topDivider.visibility = View.INVISIBLE
        }
        if (item.isBottomDividerEnabled) {
            bottomDivider.visibility = View.VISIBLE
        } else {
            bottomDivider.visibility = View.INVISIBLE
        }


        if (item.isHasSwitch) {
            switchOption.visibility = View.VISIBLE
            // The checked state is set before the new listener is attached, so on a recycled row
            // the old listener may fire here. Its isPressed check ignores that change because it
            // was not made by touch.
            switchOption.isChecked = item.isSwitchActive
            switchOption.setOnCheckedChangeListener { view, isChecked ->
                if (view.isPressed) {
                    if (item.isHasSwitch) {
                        // The listener reads the item field, not the drawerItem argument, so it
                        // always updates whichever item was bound last.
                        item.isSwitchActive = isChecked
                        eventManager.post(DrawerSwitchEvent(isChecked, item))
                    }
                }
            }
        } else {
            switchOption.visibility = View.INVISIBLE
        }

        if (item.isUnread) {
            unreadIcon.visibility = View.VISIBLE
        } else {
            unreadIcon.visibility = View.INVISIBLE
        }

    }

    companion object {
        private val TAG = DrawerItemView::class.java.simpleName
    }


}
