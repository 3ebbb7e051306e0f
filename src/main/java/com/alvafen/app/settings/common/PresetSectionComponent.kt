/*
 * Shows one section of preset controls: a header label above a container that preset views are
 * added to. Each build call creates a CompletePresetsView through
 * CompletePresetsView_.build(context) and wires it to the given LiveData. It then records the
 * colour mode and item tag, sets the header and takes the view's menuAction. Next it initialises
 * the view along a group or a device path and adds it to the container. The three-argument build
 * hands this to configurePresetView, build_2 builds through it and then attaches more observers,
 * and the seven-argument build does the same steps inline.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.alvafen.R
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.app.device.details.CompletePresetsView.COLOR_MODE
import com.alvafen.app.device.details.CompletePresetsView_
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.PresetAction
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem

class PresetSectionComponent : RelativeLayout {
    lateinit var presetSmallHeader: TextView
    lateinit var presetViewContainer: LinearLayout
    /**
     * Lateinit: configureHeader reads it, so a build must assign it first; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var type: COLOR_MODE
    /**
     * Each build replaces it with the menuAction of the view it just created, so it refers only to
     * the most recently built view.
     */
    lateinit var menuAction: ActionLiveData<PresetAction>
    var deviceType = Item.Tag.DEVICE

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttributes(context, attrs)
        init(context)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet) {
    }

    /**
     * Picks the format argument for preset_header_name from the current type; for example, WHITE
     * gives "CCT". Any mode outside the six listed gets the fixed text "Unable to Load..."
     * instead.
     */
    private fun configureHeader() {
        var header: String
        if (type == COLOR_MODE.COLOR) {
            header = resources.getString(R.string.preset_header_name, "COLOR")
        } else if (type == COLOR_MODE.WHITE) {
            header = resources.getString(R.string.preset_header_name, "CCT")
        } else if (type == COLOR_MODE.HSLCCT) {
            header = resources.getString(R.string.preset_header_name, "CCT-HUE")
        } else if (type == COLOR_MODE.HUE) {
            header = resources.getString(R.string.preset_header_name, "HUE")
        } else if (type == COLOR_MODE.RGB) {
            header = resources.getString(R.string.preset_header_name, "RGB")
        } else if (type == COLOR_MODE.RGBW) {
            header = resources.getString(R.string.preset_header_name, "RGBW")
        } else {
            header = "Unable to Load..."
        }


        presetSmallHeader.visibility = View.VISIBLE
        presetSmallHeader.text = header

    }

    /**
     * Inflates with attachToRoot set, so the layout's children become children of this component
     * and both lookups find them; every constructor runs this before the build methods use the
     * view fields.
     */
    private fun init(context: Context) {
        val inf = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inf.inflate(R.layout.preset_section_component, this, true)
        presetSmallHeader = view.findViewById(R.id.preset_header_small)
        presetViewContainer = view.findViewById(R.id.presetViewContainer)

    }


    /**
     * Type and tag are stored before configureHeader so the header reflects this call. An item
     * tagged neither GROUP nor DEVICE still updates the header and menuAction, but its view is
     * neither initialised nor added.
     */
    private fun configurePresetView(
        t: COLOR_MODE,
        it: OperableItem,
        bar: CompletePresetsView
    ) {

        type = t
        deviceType = it.typeTag
        configureHeader()
        menuAction = bar.menuAction

        if (it.typeTag == Item.Tag.GROUP) {
            // Groups take their white range from groupMinWhite and groupMaxWhite and switch with
            // changeGroupMode, while devices use whiteMin/whiteMax and changeMode.
            bar.init(it , it.groupMinWhite , it.groupMaxWhite , true);

            bar.changeGroupMode(type)


            bar.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )

            // Groups without configured presets are not shown
            if (bar.configuredPresets.size > 0) {
                presetViewContainer.addView(bar)
            }



        } else if (it.typeTag == Item.Tag.DEVICE) {
            val descriptor = HardwareDescriptorUtils()
            // The cast throws ClassCastException if a DEVICE item does not implement
            // HardwareDescriptorable; the descriptor's product is then passed to bar.init.
            descriptor.init(it as HardwareDescriptorable)
            bar.init(it , descriptor.product , it.whiteMin , it.whiteMax , true);
            bar.changeMode(type)
            bar.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )

            presetViewContainer.addView(bar)
        }

    }

    /**
     * Builds through the three-argument build, which has already initialised and possibly added
     * the bar, and only then attaches the saturation, CCT, dimming and preset observers.
     */
    fun build_2(
        it: OperableItem,
        t: COLOR_MODE,
        observableDimming: MutableLiveData<DimmingViewDataItem>,
        observable: MutableLiveData<DimmingViewDataItem>,
        satObservable: MutableLiveData<DimmingViewDataItem>,
        cctObservable: MutableLiveData<DimmingViewDataItem>,
        presetObservable: MutableLiveData<PresetViewDataItem>
    ): CompletePresetsView {
        val bar = build(it, t, observable)
        bar.observeSaturation(satObservable)
        bar.observeCCT(cctObservable)
        bar.observeDimming(observableDimming)
        bar.observePreset(presetObservable);
        return bar
    }


    /**
     * Unlike the other overloads this returns nothing, so the created view can be reached only
     * through presetViewContainer. The W channel LiveData may be null and is handed to observe as
     * is.
     */
    fun build(
        it: OperableItem,
        t: COLOR_MODE,
        valueRToObserve: MutableLiveData<DimmingViewDataItem>,
        valueGToObserve: MutableLiveData<DimmingViewDataItem>,
        valueBToObserve: MutableLiveData<DimmingViewDataItem>,
        valueWToObserve: MutableLiveData<DimmingViewDataItem>?,
        presetToObserve: MutableLiveData<PresetViewDataItem>
    ) {

        type = t
        deviceType = it.typeTag
        configureHeader()
        val view: CompletePresetsView = CompletePresetsView_.build(this.context).observe(
            valueRToObserve,
            valueGToObserve,
            valueBToObserve,
            valueWToObserve, presetToObserve
        )

        menuAction = view.menuAction
        menuAction = view.menuAction

        // On this path a group is initialised with groupMinWhite/groupMaxWhite and added
        // whatever its configured preset count.
        if (it.typeTag == Item.Tag.GROUP) {
            view.init(it , it.groupMinWhite , it.groupMaxWhite , true)
            view.changeGroupMode(type)
            view.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            presetViewContainer.addView(view)
        } else if (it.typeTag == Item.Tag.DEVICE) {
            val descriptor = HardwareDescriptorUtils()
            descriptor.init(it as HardwareDescriptorable)
            view.init(it , descriptor.product , it.whiteMin , it.whiteMax , true)
            view.changeMode(type)
            view.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )

            presetViewContainer.addView(view)
        }


    }


    /**
     * Creates a view that observes a single LiveData and passes it to configurePresetView; for a
     * group with no configured presets, the returned view is not in the container.
     */
    fun build(
        it: OperableItem,
        t: COLOR_MODE,
        observable: MutableLiveData<DimmingViewDataItem>
    ): CompletePresetsView {

        val bar: CompletePresetsView = CompletePresetsView_.build(this.context).observe(
           observable
        )

        configurePresetView(t, it, bar)
        return bar
    }


}
