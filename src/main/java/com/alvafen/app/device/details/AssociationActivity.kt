package com.alvafen.app.device.details

import android.widget.TextView

import android.app.Activity

import com.alvafen.domain.ItemLocator

import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult

/**
 * Base of the controller screens that show an [com.alvafen.util.AssociationComponent]: the
 * controlled item is picked in the component; "create" opens the association picker and "unlink"
 * clears the association. Subclasses give the views and finish their own set-up in [afterInit].
 */
@EActivity
abstract class AssociationActivity : BaseControllersDetailsActivity<ControllerDetailsViewModel>() {

    open fun afterInit() {}

    open fun getCreateNewTextView(): TextView? = null

    open fun getUnlinkTextView(): TextView? = null

    override fun createViewModel(): ControllerDetailsViewModel = ControllerDetailsViewModel_.getInstance_(this)

    override fun init() {
        viewModel.setOriginalItems()
        getCreateNewTextView()?.setOnClickListener { view -> onClickAssociatedDeviceCell(view) }
        getUnlinkTextView()?.let { unlink ->
            unlink.visibility = if (viewModel.item.operableItem != null) android.view.View.VISIBLE else android.view.View.GONE
            unlink.setOnClickListener {
                viewModel.newControlledOperableItem = null
                saveCancelHelper.enableEditMode()
                updateAssociatedItem()
            }
        }
        setUpOperableItems()
        afterInit()
    }

    /**
     * The item picked in SensorAssociationActivity becomes the pending association; it is written
     * on save.
     */
    @OnActivityResult(ASSOCIATED_DEVICE_CODE)
    protected open fun onAssociationResult(resultCode: Int, @OnActivityResult.Extra locator: ItemLocator?) {
        if (resultCode == Activity.RESULT_OK) {
            viewModel.newControlledOperableItem = if (locator == null) null else session.currentLocation.findOperableItem(locator)
            saveCancelHelper.enableEditMode()
            associationComponent?.setAssociationChanged(true)
            updateAssociatedItem()
        }
    }

    override fun onConfigurationReadFinished() {
        refresh()
    }
}
