// Stand-in for com.savvyapps.togglebuttonlayout.ToggleButtonLayout (ToggleButtonLayout library,
// not served): a row of toggle buttons, one selected at a time (multipleSelection false, as the
// app uses it). The toggles come from a menu resource (app:menu, as in the library) or from
// addToggle; without either, three toggles with the ids toggle_left, toggle_center and
// toggle_right are created (the ids the app's screens use). A tap selects a toggle and calls
// onToggledListener(layout, toggle, true); setToggled selects one without calling it.
package com.savvyapps.togglebuttonlayout

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

open class ToggleButtonLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var onToggledListener: ((toggleButtonLayout: ToggleButtonLayout, toggle: Toggle, selected: Boolean) -> Unit)? = null

    var multipleSelection: Boolean = false

    private val toggles = mutableListOf<Toggle>()
    private val views = mutableMapOf<Int, TextView>()
    private val selected = mutableSetOf<Int>()

    init {
        orientation = HORIZONTAL
        var menuRes = 0
        if (attrs != null) {
            for (i in 0 until attrs.attributeCount) {
                if (attrs.getAttributeName(i) == "menu") {
                    menuRes = attrs.getAttributeResourceValue(i, 0)
                }
            }
        }
        if (menuRes != 0) {
            inflateMenu(menuRes)
        } else {
            val names = arrayOf("toggle_left", "toggle_center", "toggle_right")
            for (name in names) {
                val id = resources.getIdentifier(name, "id", context.packageName)
                if (id != 0) addToggle(Toggle(id, null, null))
            }
        }
    }

    /** Adds one toggle per item of the menu resource, titled with the item's title. */
    fun inflateMenu(menuRes: Int) {
        val popup = PopupMenu(context, this)
        popup.menuInflater.inflate(menuRes, popup.menu)
        for (i in 0 until popup.menu.size()) {
            val item = popup.menu.getItem(i)
            addToggle(Toggle(item.itemId, item.icon, item.title))
        }
    }

    fun addToggle(toggle: Toggle) {
        toggles.add(toggle)
        val view = TextView(context).apply {
            gravity = Gravity.CENTER
            text = toggle.title ?: ""
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val pad = (8 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            setOnClickListener { onUserToggle(toggle) }
        }
        views[toggle.id] = view
        addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        refresh()
    }

    /** Removes every toggle (the screen sets its own titles afterwards with setToggleTitle). */
    fun removeToggles() {
        toggles.clear()
        views.clear()
        selected.clear()
        removeAllViews()
    }

    fun setToggleTitle(id: Int, title: CharSequence) {
        views[id]?.text = title
    }

    fun getToggles(): List<Toggle> = toggles

    fun selectedToggles(): List<Toggle> = toggles.filter { it.id in selected }

    /** Selects (or unselects) the toggle with the given id without calling the listener. */
    fun setToggled(toggleId: Int, toggled: Boolean) {
        if (toggled) {
            if (!multipleSelection) selected.clear()
            selected.add(toggleId)
        } else {
            selected.remove(toggleId)
        }
        refresh()
    }

    private fun onUserToggle(toggle: Toggle) {
        val nowSelected = if (multipleSelection) toggle.id !in selected else true
        setToggled(toggle.id, nowSelected)
        onToggledListener?.invoke(this, toggle, nowSelected)
    }

    private fun refresh() {
        val density = resources.displayMetrics.density
        for ((id, view) in views) {
            val isSelected = id in selected
            view.isSelected = isSelected
            view.setTextColor(if (isSelected) Color.WHITE else Color.parseColor("#0096D6"))
            view.background = GradientDrawable().apply {
                setColor(if (isSelected) Color.parseColor("#0096D6") else Color.WHITE)
                setStroke((1 * density).toInt(), Color.parseColor("#0096D6"))
            }
        }
    }
}
