/*
 * Lets the user set either the high or the low trim of one device or group with a percentage
 * picker, and saves it through TrimmingViewModel. The lowTrimConfiguration extra picks the label,
 * title, picker range and trim kind throughout. SaveCancelHelper tracks edit mode: any picker
 * change turns it on, while cancel, which reloads the stored value, and a SUCCESS status from the
 * model both turn it off. The model's state drives the overlay dialog through saving, error and
 * saved, and a RetryEvent repeats the save.
 */
package com.alvafen.app.device.details

import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.common.ViewModel
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.utilities.misc.KeyboardUtils
import datewheel.PercentagePicker
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_trimming)
open class TrimmingActivity : AuthorizedAviOnActivity(),
    SaveCancelHelper.SaveCancelInterface, LifecycleOwner {

    /**
     * Key of the device or group to trim. init and onSaveSelected look it up in the current
     * location and call get() on the result, so it must resolve.
     */
    @Extra
    @JvmField
    protected var deviceId: Long = 0L

    @Extra
    protected lateinit var controllerLocator: ItemLocator

    @Extra
    @JvmField
    protected var lowTrimConfiguration = false

    @ViewById(R.id.percentage_picker)
    protected lateinit var percentagePicker: PercentagePicker

    @ViewById(R.id.trim_label)
    protected lateinit var trimCellView: CustomCellView

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper


    @Bean
    open lateinit var saveCancelHelper : SaveCancelHelper

    /**
     * Its status and state are observed in afterInject, bound to this activity's lifecycle.
     */
    private lateinit var model: TrimmingViewModel

    @AfterInject
    open protected fun afterInject() {
        saveCancelHelper.init(this,this)

        model = ViewModelProviders.of(this, TrimmingViewModel.TrimmingViewModelFactory()).get(
            TrimmingViewModel::class.java
        )
        model.status.observe(this, Observer {
            it?.let { status ->
                handleStatus(status)
            }
        })
        model.state.observe(this, Observer {
            it?.let { state ->
                handleState(state)
            }
        })
    }

    @AfterViews
    fun afterViews() {
        init()
    }


    override fun canSave(): Boolean {
        return saveCancelHelper.isInEditMode
    }

    protected fun init() {

        // The label and picker range follow the extra: high trim uses 50 to 100, low trim 0 to 40.
        trimCellView.label = getString(if(!lowTrimConfiguration)R.string.high_end_trim else R.string.low_end_trim)

        // The picker starts from the stored value: highTrimPercentage for high trim, lowTrim for
        // low trim.
        val device = session.getCurrentLocation().findItem(deviceId).get() as OperableItem
        val lowTrimValue = device.lowTrim
        val highTrimValue = device.highTrimPercentage

        if(!lowTrimConfiguration)
            percentagePicker.setValue( highTrimValue , HIGH_LEVEL_MIN, HIGH_LEVEL_MAX)
        else
            percentagePicker.setValue( lowTrimValue , LOW_LEVEL_MIN, LOW_LEVEL_MAX)


        // Any change to the picker enables edit mode, which canSave reports.
        percentagePicker.setOnValueChangedListener {
            saveCancelHelper.enableEditMode()
        }

    }

    /**
     * Reverts the picker to the stored device value and leaves edit mode without saving.
     */
    override fun onCancelSelected() {
        KeyboardUtils.dismissKeyboard(
            activity, activity!!.currentFocus
        )
        init()

        saveCancelHelper.disableEditMode()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActionBarTitle(getString(if(!lowTrimConfiguration)R.string.high_end_trim else R.string.low_end_trim))
    }

    /**
     * Checks saving first, then error, then saved, so each state changes the dialog at most once.
     * A state with none of these set leaves the dialog as it is. Saving opens a new dialog only
     * when none is showing; otherwise it converts the current one.
     */
    private fun handleState(state: ViewModel.ModelState?) {
        state?.apply {
            if (isSavingDialogShown) {
                if (!overlayDialogHelper.isShowingDialog) {
                    overlayDialogHelper.showGenericSavingDialog(supportFragmentManager)
                } else {
                    overlayDialogHelper.updateToGenericSavingDialog()
                }
            } else if (isErrorDialogShown) {
                overlayDialogHelper.updateToGenericSaveErrorDialog()
            } else if (isSavedDialogShown) {
                overlayDialogHelper.updateToGenericSavedDialog()
            }
        }
    }

    fun onEvent(event: DismissOverlayEvent) {
        overlayDialogHelper.hideGenericDialogImmediate()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                backToHome()
                true
            }
            R.id.menu_save -> {
                onSaveSelected()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun backToHome() {
        finish()
    }

    /**
     * A group is saved by passing its device list to the model. Any other item is saved by its ID
     * together with its current dim level. Both paths send the same trim kind and percentage.
     */
    override fun onSaveSelected() {
        val device = session.getCurrentLocation().findItem(deviceId).get() as OperableItem
        if (device.typeTag == Item.Tag.GROUP) {
            val group = device as Group
            val deviceList: List<Device> = group.devices
            val trimConfiguration = if(!lowTrimConfiguration)  TrimmingViewModel.TrimConfiguration.HIGH_TRIM else TrimmingViewModel.TrimConfiguration.LOW_TRIM
            val percentage = percentagePicker.currentValue

            // partition splits the value's text into digit and non-digit characters, and only the
            // digits are parsed; a text of 75% would give 75.
            var (numbers, letters) = percentage.toString().partition { it.isDigit() }

            model.configureDimmingValuesForGroup(deviceList, trimConfiguration,  numbers.toInt(), true)
        } else {
            val trimConfiguration = if(!lowTrimConfiguration)  TrimmingViewModel.TrimConfiguration.HIGH_TRIM else TrimmingViewModel.TrimConfiguration.LOW_TRIM
            val percentage = percentagePicker.currentValue

            var (numbers, letters) = percentage.toString().partition { it.isDigit() }
            model.configureDimmingValues(deviceId, trimConfiguration, numbers.toInt(), device.dim(), true)
        }
    }


    private fun handleStatus(status: ViewModel.Status?) {
        when (status) {
            ViewModel.Status.SUCCESS -> {
                saveCancelHelper.disableEditMode()
            }
            else -> {
            }
        }
    }

    /**
     * A RetryEvent runs the save again with the picker's current value.
     */
    fun onEvent(event: RetryEvent) {

        onSaveSelected()
    }

    companion object {
        private val TAG = TrimmingActivity::class.java.simpleName
        /**
         * Picker bounds for each trim kind, passed to setValue in init.
         */
        const val HIGH_LEVEL_MIN = 50
        const val HIGH_LEVEL_MAX = 100

        const val LOW_LEVEL_MIN = 0
        const val LOW_LEVEL_MAX = 40
    }
}
