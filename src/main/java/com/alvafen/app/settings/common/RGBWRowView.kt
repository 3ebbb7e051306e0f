/*
 * Shows one colour channel of an RGBW value as a slider with a numeric field beside it, keeping
 * the slider and a shared LiveData in step both ways. setMode_2 chooses which channel the row
 * edits. observe stores the LiveData and registers an observer tied to the activity's lifecycle.
 * Values from the LiveData move the slider through updateSliderWithValue, and user slider moves
 * write the channel into the current item, recompute its colour and post it back. Mode must be set
 * before the first update arrives, and the LiveData before the user drags.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.alvafen.R
import com.alvafen.app.settings.model.RGBWViewDataItem
import com.alvafen.app.settings.viewmodel.SettingsViewModel.ScreenFeatures
import com.alvafen.util.CustomSeekBar
import com.alvafen.util.CustomSeekBar.DIM_MODE
import com.alvafen.utilities.misc.ColorsUtils

class RGBWRowView : LinearLayout, SeekBar.OnSeekBarChangeListener, PObjectObserver<RGBWViewDataItem> {
    lateinit var observable: MutableLiveData<RGBWViewDataItem>
    lateinit var mode: ScreenFeatures

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttributes(context, attrs)
        init(context)
    }

    /**
     * Seeds the text field with the slider's starting progress and registers this row as the
     * slider's listener, so onProgressChanged runs for both user and programmatic changes.
     */
    private fun init(context: Context) {
        val inf =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


        val view = inf.inflate(R.layout.new_rgbw_row_view, this, true)



        view.findViewById<RelativeLayout>(R.id.colorSliderContainer).isEnabled = true

        view.findViewById<RelativeLayout>(R.id.colorSliderContainer).isSelected = true
        /*
            Getting text from value slider
             */val value = view.findViewById<EditText>(R.id.colorValue)
        value.setText(view.findViewById<CustomSeekBar>(R.id.slider).progress.toString())
        view.findViewById<CustomSeekBar>(R.id.slider)
            .setOnSeekBarChangeListener(this)
    }

    private fun initAttributes(context: Context?, attrs: AttributeSet?) {
        val a =
            context!!.obtainStyledAttributes(attrs, R.styleable.RGBWRowView, 0, 0)

        a.recycle()
    }

    /**
     * Sets the slider's DIM_MODE for the row's channel and moves it to the matching field of the
     * item; any other mode leaves the slider unchanged.
     */
    private fun updateSliderWithValue(item: RGBWViewDataItem) {
        if (mode == ScreenFeatures.R) {
            findViewById<CustomSeekBar>(R.id.slider).mode = DIM_MODE.MODE_R_VALUE
            if(findViewById<CustomSeekBar>(R.id.slider) != null){
                findViewById<CustomSeekBar>(R.id.slider)!!.setProgress(item.r)
            }
        } else if (mode == ScreenFeatures.G) {
            if(findViewById<CustomSeekBar>(R.id.slider) != null){
                findViewById<CustomSeekBar>(R.id.slider).mode = DIM_MODE.MODE_G_VALUE
                findViewById<CustomSeekBar>(R.id.slider)!!.setProgress(item.g)
            }

        } else if (mode == ScreenFeatures.B) {
            if(findViewById<CustomSeekBar>(R.id.slider) != null){
                findViewById<CustomSeekBar>(R.id.slider).mode = DIM_MODE.MODE_B_VALUE
                findViewById<CustomSeekBar>(R.id.slider)!!.setProgress(item.b)
            }

        } else if (mode == ScreenFeatures.W) {
            if(findViewById<CustomSeekBar>(R.id.slider) != null){
                findViewById<CustomSeekBar>(R.id.slider).mode = DIM_MODE.MODE_W_VALUE
                findViewById<CustomSeekBar>(R.id.slider)!!.setProgress(item.w)
            }

        }
    }

    /**
     * The text field follows every change, but only user moves are written back. A setProgress
     * from updateSliderWithValue arrives with fromUser false, so posting here does not loop
     * through the observer.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
       findViewById<EditText>(R.id.colorValue).setText(progress.toString())


        if (fromUser) {

            // The current item is edited in place and then posted; the cast throws if the LiveData
            // holds no value yet.
            val value: RGBWViewDataItem = observable.value as RGBWViewDataItem

            if (mode == ScreenFeatures.R) {
                value.r = progress

            } else if (mode == ScreenFeatures.G) {
                      value.g = progress

            } else if (mode == ScreenFeatures.B) {
                      value.b = progress
            } else if (mode== ScreenFeatures.W){
                      value.w = progress
            }

            // The colour is rebuilt from r, g and b only, so a W move posts a changed w with the
            // same colour; for example, in G mode a progress of 128 sets g to 128 and rebuilds the
            // colour from the old r, 128 and the old b.
            val color = ColorsUtils.rgbColor(1 , value.r, value.g, value.b)
            value.color = color

            observable.postValue(value)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<RelativeLayout>(R.id.colorSliderContainer).isEnabled = enabled

    }

    /**
     * The cast requires an AppCompatActivity context, which also acts as lifecycle owner, so the
     * observer is dropped when that activity is destroyed.
     */
    override fun observe(observable: MutableLiveData<RGBWViewDataItem>): RGBWRowView {
        this.observable = observable;

        (context as AppCompatActivity).let{
            observable.observe(it, object : Observer<RGBWViewDataItem>{
                override fun onChanged(item: RGBWViewDataItem) {
                    updateSliderWithValue(item)
                }
            });
        }

        return this;
    }

    fun setOnSeekBarChangeListener(onSeekBarChangeListenerRgbwRowView: SeekBar.OnSeekBarChangeListener) {

    }

    /**
     * Returns this so it can be chained with observe.
     */
    fun setMode_2(mode: ScreenFeatures) :RGBWRowView{
        this.mode = mode;
        return this;
    }





}
