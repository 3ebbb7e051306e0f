/*
 * Shows a labelled slider row with a text readout of its current value. The label is read from XML
 * attributes in the constructor. After the annotation library injects the child views, afterViews
 * runs init to apply that label, show the starting progress and register this view as the slider's
 * listener. Each progress change then updates the readout and is passed to the listener given
 * through setOnSeekBarChangeListener. That listener must be set before the slider first moves.
 */
package com.alvafen.app.common

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.alvafen.R
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.rgbw_row_view)
open class RGBWRowView : LinearLayout, SeekBar.OnSeekBarChangeListener {

    private fun init(context: Context) {
        // textColorName was already filled by the constructor, so it is ready here.
        colorName.text =textColorName
        // The container is forced enabled on every init, whatever setEnabled was given earlier.
        colorSliderContainer.isEnabled = true
        colorSliderContainer.isSelected = true
        colorValue.text = colorSlider.progress.toString()
        colorSlider.setOnSeekBarChangeListener(this)
    }

    @AfterViews
    fun afterViews() {
        val context = context
        init(context)
    }

    // subordinate components
    @ViewById(R.id.dimming_color)
    protected lateinit var colorSlider: SeekBar

    private var wrappedSeekbarChangeListener: SeekBar.OnSeekBarChangeListener? = null

    fun getSlider() = colorSlider

    @ViewById(R.id.color_slider_container)
    protected lateinit var colorSliderContainer: LinearLayout

    @ViewById(R.id.color_value)
    protected lateinit var colorValue: TextView

    @ViewById(R.id.color_name)
    protected lateinit var colorName: TextView

    private var textColorName: String = ""

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        colorValue.text = progress.toString()

        // Update the value text, then forward the event to the wrapped listener
        wrappedSeekbarChangeListener!!.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    fun getProgressValue(): Int {
        return colorSlider.progress
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        wrappedSeekbarChangeListener = listener
    }

    /**
     * Passing the state on to the container keeps it in step with the row.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        colorSliderContainer.isEnabled = enabled
    }

    /**
     * No attributes are read here, so the label stays at its default.
     */
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }


    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RGBWRowView, 0, 0)

        try {
            // Index 0 is the first attribute in the RGBWRowView styleable; a missing value becomes
            // the default.
            textColorName=styledAttributes.getString(0)?:""
        } catch (e: Exception) {
            Log.e("TAG", " RGBW Component: Error loading attributes")
        } finally {
            // Recycling in finally frees the typed array even if reading fails.
            styledAttributes.recycle()
        }
    }

}
