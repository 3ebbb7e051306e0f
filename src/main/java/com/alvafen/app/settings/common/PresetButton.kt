/*
 * A RelativeLayout that inflates the preset_button layout, shows a Preset's name and tints its
 * container with a stored color. The companion factories build the view, replace the container
 * background, tint it and only then assign the preset and layout params. setEnabled switches that
 * tint between presetColorSelected and a disabled color. Its selected indicator is set in one of
 * three ways: setPresetSelected directly, toggleActiveColor comparing an int against the preset,
 * or onEvent reacting to OnPresetSelectedEvent through its own EventManager, which only the
 * one-argument constructor registers.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.bus.OnPresetSelectedEvent
import com.alvafen.domain.Preset
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.utilities.misc.ColorsUtils

class PresetButton : RelativeLayout, Subscriber {

    var eventManager: EventManager

    /**
     * The setter also writes the name into the label, so a null preset shows no name.
     */
    var preset: Preset? = null
        set(value) {
            field = value
            presetButton.text = value?.name
        }

    val presetBtnContainer: LinearLayout
        get() = findViewById(R.id.presetBtnContainer)

    val colorValuePreset: Int?
        get() {

            return preset?.color

        }

    val hueValuePreset: Int?
        get() {

            return preset?.hue

        }

    /**
     * Throws if no preset is set yet, as does whiteValuePreset.
     */
    val cctValuePreset: Int
        get() {

            return preset!!.kelvins

        }

    val whiteValuePreset: Int
        get() {

            return preset!!.white

        }

    val isCustomPreset: Boolean?
        get() {

            return preset?.isCustomPreset
        }

    var mode: CompletePresetsView.COLOR_MODE? = null
    /**
     * The enabled-state tint for the container, which setEnabled(true) restores after a disabled
     * tint.
     */
    var presetColorSelected = 0

    companion object {

        /**
         * RGB tolerance to compare preset similarity
         */
        val PRESET_RGB_TOLERANCE = 5
        /**
         * CCT Kelvins temperature tolerance to compare preset similarity
         */
        val PRESET_CCT_TOLERANCE = 100

        /**
         * Create New PresetButton
         * @param preset
         * *        The Preset to based the new Preset Button UI
         * *
         * @param context
         * *        The Context that create the PresetButton
         */
        fun getNewPreset(preset: Preset, context: Context): PresetButton {
            // Tints with the preset's own color; the overload below takes the tint separately.
            val presetButton = PresetButton(context)
            presetButton.presetColorSelected = preset.color

            val param = LinearLayout.LayoutParams(context.resources.getDimension(R.dimen.width_size_programmatically).toInt(),
                    context.resources.getDimension(R.dimen.height_size_programmatically).toInt())

            // The background must be replaced before tinting, because setColor acts on the
            // drawable currently attached; the cast expects that drawable to resolve to a
            // GradientDrawable.
            presetButton.findViewById<RelativeLayout>(R.id.buttonContainer).background = context.resources.getDrawable(R.drawable.preset_2700_shape)
            (presetButton.findViewById<RelativeLayout>(R.id.buttonContainer).background.current as GradientDrawable)
                    .setColor(presetButton.presetColorSelected)


            // Assigned last so the setter fills the label of the fully inflated view.
            presetButton.preset = preset
            presetButton.layoutParams = param
            return presetButton
        }

        fun getNewPreset(context: Context, id: Int, preset: Preset): PresetButton {
            val presetButton = PresetButton(context)
            // Here the int passed as id becomes the tint color, not the preset's color.
            presetButton.presetColorSelected = id

            val param = LinearLayout.LayoutParams(context.resources.getDimension(R.dimen.width_size_programmatically).toInt(),
                    context.resources.getDimension(R.dimen.height_size_programmatically).toInt())
            presetButton.findViewById<RelativeLayout>(R.id.buttonContainer).background = context.resources.getDrawable(R.drawable.preset_2700_shape)
            (presetButton.findViewById<RelativeLayout>(R.id.buttonContainer).background.current as GradientDrawable).setColor(presetButton.presetColorSelected)
            presetButton.preset = preset
            presetButton.setLayoutParams(param)
            return presetButton
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Skips the tint when the container view is not found.
        if (findViewById<RelativeLayout>(R.id.buttonContainer) != null) {
            (findViewById<RelativeLayout>(R.id.buttonContainer).background.current as GradientDrawable).setColor(if (enabled)
                presetColorSelected
            else
                resources.getColor(R.color.preset_disabled_bg))
        }
    }

    val presetButton: TextView
        get() = findViewById(R.id.presetBtn)

    val removeButton: View?
        get() = findViewById<ImageView>(R.id.deletePreset)

    /**
     * The only constructor that registers with eventManager, so only instances built through it,
     * including both factories, receive onEvent.
     */
    constructor(context: Context) : super(context) {
        eventManager = EventManager()
        eventManager.register(this)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        eventManager = EventManager()
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr, R.style.PresetButtonContent) {
        eventManager = EventManager()
        init(context)
    }

    private fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaching to this view makes the inflated children findable through this view's
        // findViewById calls.
        inflater.inflate(R.layout.preset_button, this, true)
    }

    fun setPrestOnClickListener(listener: View.OnClickListener) {
        setOnClickListener(listener)
    }

    fun setRemoveVisible() {
        val deletePreset = findViewById<ImageView>(R.id.deletePreset)
        deletePreset.visibility = View.VISIBLE
    }

    /**
     * Paints the label's background rather than the container, but still updates
     * presetColorSelected, so a later setEnabled(true) tints the container with this color.
     */
    fun setColor(color: Int) {
        this.presetColorSelected = color
        findViewById<TextView>(R.id.presetBtn).setBackgroundColor(color)
    }

    /**
     * First branch reads progress plus minWhiteValue as a temperature, strictly within 100 K of a
     * nonzero preset temperature: preset 2700 with 2750 matches, 2800 does not. Otherwise it
     * compares hue colors at progress ±5 against preset.color as plain ints. On a match the
     * indicator shows only if the event's preset name equals this one. With no match visibility is
     * left as it was. A null preset throws.
     */
    fun onEvent(event: OnPresetSelectedEvent) {
        //Comparar o preset selecionado com os almacenados
        if (event.customSeekbar.progress + event.customSeekbar.minWhiteValue > preset!!.kelvins - PRESET_CCT_TOLERANCE &&
                event.customSeekbar.progress + event.customSeekbar.minWhiteValue < preset!!.kelvins + PRESET_CCT_TOLERANCE &&
                preset!!.kelvins != 0) {

            findViewById<ImageView>(R.id.presetSelected).visibility = if (event.preset.name == preset!!.name)
                View.VISIBLE
            else
                View.GONE

        } else if (ColorsUtils.colorFromHue(event.customSeekbar.progress + PRESET_RGB_TOLERANCE)!! > preset!!.color &&
                ColorsUtils.colorFromHue(event.customSeekbar.progress - PRESET_RGB_TOLERANCE)!! < preset!!.color) {
            findViewById<ImageView>(R.id.presetSelected).visibility = if (event.preset.name == preset!!.name)
                View.VISIBLE
            else
                View.GONE
        }
    }

    /**
     * Set the Selected state for the Button preset
     * @param enabled
     * *        True for selected state / False to unselected
     */
    fun setPresetSelected(enabled: Boolean) {
        findViewById<ImageView>(R.id.presetSelected).visibility = if (enabled)
            View.VISIBLE
        else
            View.GONE
    }

    /**
     * An id of 0 always deselects. Otherwise the button is selected if any test holds: every RGB
     * channel is within 5 of the preset color, id is within 100 of kelvins, id is within hue ±4
     * inclusive for a nonzero hue, or id equals the color exactly. For hue 120, id 124 matches but
     * 125 fails this test. A null preset leaves the state unchanged.
     */
    fun toggleActiveColor(id: Int) {
        if (preset != null) {
            this.setPresetSelected(id != 0 && (isSimilarColor(preset!!.color, id) ||
                    isSimilarTemperature(preset!!.kelvins, id)
                    || id >= preset!!.hue - 4 && id <= preset!!.hue + 4 && preset!!.hue != 0 ||
                    id == preset!!.color))
        }
    }

    /**
     * Both bounds are exclusive: value 2600, target 2700, tolerance 100 gives false.
     */
    private fun isInRange(value: Int, target: Int, tolerance: Int): Boolean {
        return value > target - tolerance && value < target + tolerance
    }

    /**
     * Compares each 0–255 channel separately, so a difference of 5 or more in any channel fails.
     */
    private fun isSimilarColor(preset_rgb: Int, rgb: Int): Boolean {
        return this.isInRange(Color.red(rgb), Color.red(preset_rgb), PresetButton.PRESET_RGB_TOLERANCE) &&
                this.isInRange(Color.blue(rgb), Color.blue(preset_rgb), PresetButton.PRESET_RGB_TOLERANCE) &&
                this.isInRange(Color.green(rgb), Color.green(preset_rgb), PresetButton.PRESET_RGB_TOLERANCE)
    }

    private fun isSimilarTemperature(preset_kelvins: Int, white: Int): Boolean {
        return this.isInRange(white, preset_kelvins, PresetButton.PRESET_CCT_TOLERANCE)
    }


}
