/*
 * Wraps a lumen preset view inside a RelativeLayout section. Each constructor inflates the section
 * layout and finds the inner preset view. build then fills that view from an item and its preset
 * list and takes over its menu action stream. Enabled changes on the section are passed down to
 * the inner view.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.alvafen.R
import com.alvafen.app.device.details.GenericLumensPresetView_
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.domain.LumenPreset
import com.alvafen.domain.OperableItem
import org.androidannotations.annotations.EViewGroup

@EViewGroup(R.layout.lumen_preset_section_component)
open class LumenPresetSectionComponent : RelativeLayout {

    lateinit var lumenPresetView: GenericLumensPresetView_
    /**
     * Set only in build, so reading it earlier throws; it refers to the inner view's own
     * menuAction object.
     */
    lateinit var menuAction: ActionLiveData<LumenPresetAction>

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        var inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true this returns the section itself, so the lookup below searches the
        // freshly inflated children.
        val rootView = inflater.inflate(R.layout.lumen_preset_section_component, this, true)
        lumenPresetView = rootView.findViewById(R.id.lumen_preset_view)
    }

    fun build(item: OperableItem, lumenPresetSet: List<LumenPreset>) {
        menuAction = lumenPresetView.menuAction
        lumenPresetView.init(lumenPresetSet, item.highTrim)
        // This can only turn the section off: enabled true with zero presets gives false, but a
        // non-empty list never re-enables a disabled section.
        isEnabled = this.isEnabled && lumenPresetSet.isNotEmpty()
    }

    /**
     * A ViewGroup does not pass setEnabled to its children, so the inner preset view is updated
     * here.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        lumenPresetView.isEnabled = enabled
    }

}
