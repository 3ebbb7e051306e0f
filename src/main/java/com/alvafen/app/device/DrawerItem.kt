package com.alvafen.app.device

/**
 * One row of the dashboard drawer: a label, an icon (whose resource id doubles as the row id), the
 * selection, enabled and unread marks, the dividers and an optional switch.
 */
class DrawerItem private constructor(builder: DrawerItemBuilder) {

    val itemName: String = builder.itemName
    val itemIconId: Int = builder.itemIconId
    val isSelected: Boolean = builder.selected
    val isItemEnabled: Boolean = builder.itemEnabled
    val isTopDividerEnabled: Boolean = builder.topDividerEnabled
    val isBottomDividerEnabled: Boolean = builder.bottomDividerEnabled
    val isHasSwitch: Boolean = builder.hasSwitch
    var isSwitchActive: Boolean = builder.switchActive
    val isUnread: Boolean = builder.unread

    /**
     * Rows are enabled, unselected, read and without dividers or switch unless told otherwise.
     */
    class DrawerItemBuilder(internal val itemName: String, internal val itemIconId: Int) {
        internal var selected = false
        internal var itemEnabled = true
        internal var topDividerEnabled = false
        internal var bottomDividerEnabled = false
        internal var hasSwitch = false
        internal var switchActive = false
        internal var unread = false

        fun selected(selected: Boolean): DrawerItemBuilder {
            this.selected = selected
            return this
        }

        fun itemEnabled(enabled: Boolean): DrawerItemBuilder {
            this.itemEnabled = enabled
            return this
        }

        fun topDividerEnabled(enabled: Boolean): DrawerItemBuilder {
            this.topDividerEnabled = enabled
            return this
        }

        fun bottomDividerEnabled(enabled: Boolean): DrawerItemBuilder {
            this.bottomDividerEnabled = enabled
            return this
        }

        fun hasSwitch(hasSwitch: Boolean, active: Boolean): DrawerItemBuilder {
            this.hasSwitch = hasSwitch
            this.switchActive = active
            return this
        }

        fun isUnread(unread: Boolean): DrawerItemBuilder {
            this.unread = unread
            return this
        }

        fun build(): DrawerItem {
            return DrawerItem(this)
        }
    }
}
