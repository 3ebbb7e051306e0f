/*
 * Lets the user pick a schedule's dim level: either keep the last dim level or choose a custom
 * percentage from 5 to 100 on a seek bar. The incoming extra decides which of the two cells starts
 * checked. The cell click listeners and the seek bar listener keep dimValuePercentage in step with
 * the UI and put the save/cancel helper into edit mode. On save, the percentage is scaled to 0–255
 * and returned as the "dimmingValue" result extra before the activity finishes, while cancel and
 * home just finish.
 */
package com.alvafen.app.device.schedule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LifecycleObserver
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.device.details.CustomCellView
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.util.MultipleStateSeekBar
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_schedule_dimming)
open class ScheduleDimmingActivity : AuthorizedAviOnActivity(), SaveCancelHelper.SaveCancelInterface, LifecycleObserver {

    companion object {

        private val TAG = ScheduleDimmingActivity::class.java.simpleName

        /**
         * Marks the last-dim mode; init and the custom cell listener treat any value of 0 or less
         * as this mode.
         */
        const val VALUE_LAST = -1
        const val VALUE_DEFAULT = 50

        /**
         * The seek bar runs from 0 to VALUE_MAX - VALUE_MIN = 95, and adding VALUE_MIN turns
         * progress into a percentage, so progress 0..95 maps to 5..100.
         */
        const val VALUE_MAX = 100
        const val VALUE_MIN = 5
    }

    @ViewById(R.id.custom_value_container)
    protected lateinit var customValueContainer: View

    @ViewById
    protected lateinit var customValueCell: CustomCellView

    @ViewById
    protected lateinit var lastDimCell: CustomCellView

    @ViewById(R.id.value_selector)
    protected lateinit var seekBarCustomValue: MultipleStateSeekBar

    @ViewById(R.id.custom_value_text)
    protected lateinit var customValueText: TextView

    @ViewById(R.id.min_value_text)
    protected lateinit var minValueText: TextView

    @ViewById(R.id.max_value_text)
    protected lateinit var maxValueText: TextView

    @Bean
    open lateinit var saveCancelHelper: SaveCancelHelper

    /**
     * Percentage passed in by the caller, defaulting to VALUE_LAST; the listeners update it and
     * onSaveSelected converts it.
     */
    @Extra
    protected var dimValuePercentage: Long = VALUE_LAST.toLong()

    private lateinit var model: TrimmingViewModel

    override fun onCancelSelected() {
        finish()
    }

    /**
     * Becomes true only after a listener has called enableEditMode.
     */
    override fun canSave(): Boolean {
        return saveCancelHelper.isInEditMode
    }

    @AfterInject
    protected open fun afterInject() {
        saveCancelHelper.init(this, this)
    }

    @AfterViews
    fun afterViews() {
        init()
    }

    protected fun init() {

        // A positive extra selects custom mode; for example 70 checks the custom cell and sets
        // progress to 65.
        if (dimValuePercentage > 0) {
            customValueCell.isChecked = true
            configureCustomAsActive()
            // The seek bar starts at VALUE_MIN, so its progress is offset by it
            seekBarCustomValue.progress = (dimValuePercentage - VALUE_MIN).toInt()
        } else {
            lastDimCell.isChecked = true
            configureCustomAsDisabled()
        }

        lastDimCell.setOnClickListener {
            // The result is true unless both cells were already checked, so tapping the checked
            // cell leaves it checked; configureCustomAsDisabled then unchecks the custom cell.
            lastDimCell.isChecked = !lastDimCell.isChecked || !customValueCell.isChecked
            saveCancelHelper.enableEditMode()
            configureCustomAsDisabled()
            // Setting progress in configureCustomAsDisabled can fire onProgressChanged, which
            // writes dimValuePercentage, so the reset to VALUE_LAST has to come after that call.
            dimValuePercentage = VALUE_LAST.toLong()
        }

        customValueCell.setOnClickListener {
            customValueCell.isChecked = !customValueCell.isChecked || !lastDimCell.isChecked
            saveCancelHelper.enableEditMode()
            configureCustomAsActive()
            // Only a non-positive value is replaced, so a custom level chosen earlier is kept.
            if (dimValuePercentage <= 0) dimValuePercentage = VALUE_DEFAULT.toLong()
        }

        // In last-dim mode the disabled custom row still shows VALUE_DEFAULT as its text.
        customValueText.text = if(dimValuePercentage > 0) getString(R.string.dim_level_value, dimValuePercentage) else getString(R.string.dim_level_value, VALUE_DEFAULT)
        seekBarCustomValue.max = VALUE_MAX - VALUE_MIN
        seekBarCustomValue.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Fires for user drags and for programmatic progress changes alike; progress 0
                // gives 5 and progress 95 gives 100.
                dimValuePercentage = progress.toLong() + VALUE_MIN
                customValueText.text = getString(R.string.dim_level_value, dimValuePercentage)
                saveCancelHelper.enableEditMode()
            }
        })
    }

    private fun configureCustomAsActive() {
        lastDimCell.isChecked = false
        customValueContainer.isEnabled = true
        seekBarCustomValue.isMixedValuesState = false
        seekBarCustomValue.isEnabled = true
        seekBarCustomValue.isSelected = true
        customValueText.setTextColor(getColor(R.color.main))
        minValueText.setTextColor(getColor(R.color.grey_2))
        maxValueText.setTextColor(getColor(R.color.grey_2))
    }

    private fun configureCustomAsDisabled() {
        customValueCell.isChecked = false
        customValueContainer.isEnabled = false
        seekBarCustomValue.isMixedValuesState = true
        seekBarCustomValue.progress = 45
        seekBarCustomValue.isEnabled = false
        seekBarCustomValue.isSelected = false
        customValueText.setTextColor(getColor(R.color.grey_6))
        minValueText.setTextColor(getColor(R.color.grey_6))
        maxValueText.setTextColor(getColor(R.color.grey_6))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(getString(R.string.schedule_dim_title))
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // Finishes without calling setResult, the same as cancel.
            android.R.id.home -> {
                backToHome()
                true
            }
            R.id.menu_save -> {
                onSaveSelected()
                true
            }
            else -> {
                super.onOptionsItemSelected(menuItem)
            }
        }
    }

    private fun backToHome() {
        finish()
    }

    override fun onSaveSelected() {
        val returnIntent = Intent()
        // Convert the percentage to the 0-255 range
        returnIntent.putExtra("dimmingValue", Math.round((dimValuePercentage.toDouble() * 255)/100))

        setResult(Activity.RESULT_OK, returnIntent)

        finish()
    }
}
