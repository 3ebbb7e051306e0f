/*
 * Builds the trim row in code: a label that takes the spare width and a value text formatted from
 * a trim percentage. The value is set from an item by build, or from each TrimViewDataItem posted
 * to the LiveData given to observe. A tap sends a TRIM MenuAction on menuAction, but only while
 * the row is enabled. observe uses the view's context, cast to AppCompatActivity, as the lifecycle
 * owner.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.MenuAction
import com.alvafen.app.settings.model.TrimViewDataItem
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.domain.OperableItem

/**
 * Trim row of the settings screen: shows the item's high end trim and, when tapped, sends a
 * [menuAction] (the screen opens the trimming screen).
 */
class TrimSectionComponent : LinearLayout {

    /**
     * An ActionLiveData, so each tap reaches only the observers registered before it and is not
     * replayed to observers added later.
     */
    val menuAction = ActionLiveData<MenuAction>()
    lateinit var label: TextView
    lateinit var value: TextView

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        orientation = HORIZONTAL
        id = R.id.trim_section
        label = TextView(context)
        label.setText(R.string.high_end_trim)
        value = TextView(context)
        value.id = R.id.trim_value
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(value)
        setOnClickListener {
            if (isEnabled) menuAction.sendAction(MenuAction(SettingsViewModel.ScreenFeatures.TRIM))
        }
    }

    fun build(item: OperableItem): TrimSectionComponent {
        showTrim(item.highTrim)
        return this
    }

    fun observe(observable: MutableLiveData<TrimViewDataItem>): TrimSectionComponent {
        observable.observe(context as AppCompatActivity, Observer { item ->
            item?.let { showTrim(it.highEndTrim) }
        })
        return this
    }

    private fun showTrim(trim: Int) {
        // The trim integer is passed as the format argument of R.string.trim_percentage; build and
        // observe both go through here, so the text looks the same whichever source set it.
        value.text = context.getString(R.string.trim_percentage, trim)
    }
}
