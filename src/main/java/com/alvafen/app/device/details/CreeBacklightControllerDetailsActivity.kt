/*
 * Drives a settings screen for a backlight controller: whether the backlight is on, the chosen
 * palette color and its index, and whether the tone is on. init fills the cells from the view
 * model item's controllerConfiguration and wires the switches so that any toggle enables edit
 * mode. refresh runs init again. saveChanges sends the switch states plus colorSelected and
 * colorIndexSelected through the view model. A BacklightColorSelectedEvent updates those same two
 * fields and saves the color at once. A single permission flag, rechecked on every connection
 * event, decides whether the cells can be used.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.graphics.PorterDuff
import android.view.View

import com.alvafen.R
import com.alvafen.app.ble.response.EmptyMessageResponse
import com.alvafen.app.ble.response.event.BacklightColorSelectedEvent
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.domain.ItemLocator
import com.alvafen.util.AssociationComponent

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_cree_controller_settings)
open class CreeBacklightControllerDetailsActivity : BaseControllersDetailsActivity<CreeBacklightControllerDetailsViewModel>() {

    companion object {

        private val TAG = CreeBacklightControllerDetailsActivity::class.java.simpleName
    }

    @ViewById(R.id.associated_device_cell)
    protected lateinit var associatedDeviceCell: CustomCellView

    @ViewById(R.id.enable_backlight_cell)
    protected lateinit var enableBacklightCell: CustomCellView

    @ViewById(R.id.color_selected_cell)
    protected lateinit var colorSelectedCell: CustomCellView

    @ViewById(R.id.tone_enable_cell)
    protected lateinit var toneEnableCell: CustomCellView

    @Bean
    protected lateinit var paletteAdapter: PaletteAdapter

    override fun init() {
        configureHeader(settingsHeader)

        associatedDeviceCell.value = viewModel.getAssociatedDeviceText(this)

        val current = viewModel.item
        val controllerConfiguration = current.controllerConfiguration

        colorSelectedCell.value = resources.getString(R.string.cree_backlight_color_select)

        enableBacklightCell.toggleSwitch.isChecked = controllerConfiguration.isOn
        enableBacklightCell.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            saveCancelHelper?.enableEditMode()

            // A colorSelected of 0 means no color is set, so turning the switch seeds the first
            // interpolated palette color (position 0) as index 1; the swatch then shows something
            // once the color cell is enabled.
            if (colorSelected == 0) {
                colorSelected = paletteAdapter.interpolateColors(PaletteAdapter.FIRST_INITIAL_COLOR, PaletteAdapter.FIRST_FINAL_COLOR, 0)
                colorIndexSelected = 1
                configureColor(colorSelected, colorIndexSelected)
            }
            enableDisableColor(isChecked)
        }

        // checkEnableDisableElements runs at the end of init and also sets
        // colorSelectedCell.isEnabled, so the permission flag is the value that cell keeps after
        // init.
        enableDisableColor(controllerConfiguration.isOn)

        // The stored color is narrowed with toInt; a stored 0 makes configureColor hide the
        // swatch.
        colorSelected = controllerConfiguration.backgroundColor.toInt()
        colorIndexSelected = controllerConfiguration.backgroundColorIndex
        configureColor(colorSelected, colorIndexSelected)

        toneEnableCell.toggleSwitch.isChecked = controllerConfiguration.isToneOn
        toneEnableCell.toggleSwitch.setOnCheckedChangeListener { _, _ -> saveCancelHelper?.enableEditMode() }

        checkEnableDisableElements()
    }

    @UiThread
    override fun refresh() {
        super.refresh()
        init()
    }

    override fun saveChanges() {
        overlayDialogHelper.showSavingDialog(supportFragmentManager, getString(R.string.saving_backlight_settings))

        // Completion callback for the save request
        val response = object : EmptyMessageResponse() {}

        // The values saved come from the current switch states and fields, not from
        // controllerConfiguration, so unsaved toggles are included.
        viewModel.saveChanges(response, colorSelected, colorIndexSelected, 0, enableBacklightCell.toggleSwitch.isChecked, toneEnableCell.toggleSwitch.isChecked)
    }

    override fun createViewModel(): CreeBacklightControllerDetailsViewModel = CreeBacklightControllerDetailsViewModel_.getInstance_(this)

    /**
     * This screen supplies no association component.
     */
    override val associationComponent: AssociationComponent? get() = null

    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        checkEnableDisableElements()
    }

    /**
     * Choosing a color saves it immediately and forces the backlight switch on. Edit mode is
     * disabled because no change is left pending.
     */
    fun onEvent(event: BacklightColorSelectedEvent) {
        // Color number 6 is shown with the bordered black drawable instead of a tint
        if (event.number == 6) {
            colorSelectedCell.colorSelectedView.background = resources.getDrawable(R.drawable.black_color_picker_border_thin)
        } else {
            colorSelectedCell.colorSelectedView.background.setColorFilter(event.color, PorterDuff.Mode.SRC_IN)
        }
        colorSelectedCell.setValueColor(resources.getColor(R.color.grey_5))
        colorSelectedCell.value = event.number.toString() + ""
        colorSelectedCell.colorSelectedView.visibility = View.VISIBLE

        colorSelected = event.color
        colorIndexSelected = event.number

        enableBacklightCell.toggleSwitch.isChecked = true

        saveCancelHelper?.disableEditMode()

        viewModel.saveBacklightColor(colorSelected, colorIndexSelected, 0, enableBacklightCell.toggleSwitch.isChecked, EmptyMessageResponse())
    }

    /**
     * The branch tests the colorSelected field, not the color parameter; every caller here passes
     * the fields, so the two agree. For example, with color 0 the filter is cleared and the swatch
     * is set to GONE.
     */
    private fun configureColor(color: Int, colorIndex: Int) {
        if (colorSelected != 0) {
            colorSelectedCell.colorSelectedView.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            colorSelectedCell.value = colorIndex.toString() + ""
            colorSelectedCell.setValueColor(resources.getColor(R.color.grey_5))
            colorSelectedCell.colorSelectedView.visibility = View.VISIBLE
            // Index 6 gets the bordered black drawable instead of a tint. The filter is cleared
            // first so the tint does not stay on the old background.
            if (colorIndexSelected == 6) {
                colorSelectedCell.colorSelectedView.background.clearColorFilter()
                colorSelectedCell.colorSelectedView.background = resources.getDrawable(R.drawable.black_color_picker_border_thin)
            }
        } else {
            colorSelectedCell.colorSelectedView.background.clearColorFilter()
            colorSelectedCell.colorSelectedView.visibility = View.GONE
        }

    }

    @UiThread
    protected open fun checkEnableDisableElements() {
        // One permission check gates all four cells together, including the color cell that
        // enableDisableColor also controls.
        val enabled = permissionsManager.isControllerEditingAvailable

        associatedDeviceCell.isEnabled = enabled
        enableBacklightCell.isEnabled = enabled
        colorSelectedCell.isEnabled = enabled
        toneEnableCell.isEnabled = enabled
    }

    fun enableDisableColor(enable: Boolean) {
        colorSelectedCell.isEnabled = enable
    }

    /**
     * On RESULT_OK for request 980, the returned locator is passed to handleAssociationResult
     * along with the associated device cell. Any other result code is ignored.
     */
    @OnActivityResult(980)
    protected fun onResult(resultCode: Int, @OnActivityResult.Extra locator: ItemLocator?) {
        if (resultCode == Activity.RESULT_OK) {
            handleAssociationResult(locator, associatedDeviceCell)
        }
    }
}
