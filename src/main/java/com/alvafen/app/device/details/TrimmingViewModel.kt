package com.alvafen.app.device.details

import androidx.lifecycle.ViewModelProvider

import com.alvafen.app.AviOnApplication_
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.ViewModel
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.Device
import com.alvafen.domain.OperableItem
import com.alvafen.utilities.ConversionUtils

import org.androidannotations.annotations.EBean

/**
 * Writes the trim (dimming table: low end, high end) of a device or of every device of a group,
 * then stores it and pushes it to the server. [status] reports the result, [state] drives the
 * saving/saved/error overlay when the caller asks for dialogs.
 */
@EBean
open class TrimmingViewModel : ViewModel() {

    enum class TrimConfiguration { HIGH_TRIM, LOW_TRIM }

    /**
     * Builds the view model through its generated bean so that its application and session are
     * injected.
     */
    class TrimmingViewModelFactory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
            return TrimmingViewModel_.getInstance_(AviOnApplication_.getInstance()) as T
        }
    }

    /**
     * Applies the trim to each device of a group, one after another; the result is reported once
     * all of them answered (error if any failed).
     */
    fun configureDimmingValuesForGroup(devices: List<Device>, trimConfiguration: TrimConfiguration, percentage: Int, showDialogs: Boolean) {
        if (showDialogs) {
            state.postValue(ModelState(isSavingDialogShown = true))
        }
        configureNext(devices, 0, trimConfiguration, percentage, true, showDialogs)
    }

    private fun configureNext(devices: List<Device>, index: Int, trimConfiguration: TrimConfiguration, percentage: Int,
                              allSucceeded: Boolean, showDialogs: Boolean) {
        if (index >= devices.size) {
            finish(allSucceeded, showDialogs)
            return
        }
        val device = devices[index]
        writeTrim(device, trimConfiguration, percentage, device.dim()) { success ->
            configureNext(devices, index + 1, trimConfiguration, percentage, allSucceeded && success, showDialogs)
        }
    }

    fun configureDimmingValues(aviId: Long, trimConfiguration: TrimConfiguration, percentage: Int, dim: Int, showDialogs: Boolean) {
        val optional = session.currentLocation.findItem(aviId)
        if (!optional.isPresent) {
            status.postValue(Status.ERROR)
            return
        }
        if (showDialogs) {
            state.postValue(ModelState(isSavingDialogShown = true))
        }
        val item = optional.get() as OperableItem
        writeTrim(item, trimConfiguration, percentage, dim) { success -> finish(success, showDialogs) }
    }

    private fun writeTrim(item: OperableItem, trimConfiguration: TrimConfiguration, percentage: Int, dim: Int,
                          done: (Boolean) -> Unit) {
        val bleService = BLEService
        if (bleService == null) {
            done(false)
            return
        }
        // The dimming table carries both ends (0 to 255); only the edited end changes.
        val lowTrim = if (TrimConfiguration.LOW_TRIM == trimConfiguration) percentage else item.lowTrim
        val highTrim = if (TrimConfiguration.HIGH_TRIM == trimConfiguration)
            ConversionUtils.convertPercentageToValue0to255(percentage) else item.highTrim
        bleService.insertDimmingTable(item.aviId, ConversionUtils.convertPercentageToValue0to255(lowTrim), highTrim, dim,
            object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                    val success = code != null && code.isSuccess
                    AviOnLogger.i(TAG, "Trim " + trimConfiguration + " of " + item.aviId + " -> " + percentage + "%: " + code)
                    if (success) {
                        if (TrimConfiguration.LOW_TRIM == trimConfiguration) {
                            item.lowTrim = lowTrim
                        } else {
                            item.highTrim = highTrim
                        }
                        session.save()
                        ChangesListener.getInstance().notifyChanges(item)
                        changesService.itemUpdated(item)
                    }
                    done(success)
                }
            })
    }

    private fun finish(success: Boolean, showDialogs: Boolean) {
        status.postValue(if (success) Status.SUCCESS else Status.ERROR)
        if (showDialogs) {
            state.postValue(if (success) ModelState(isSavedDialogShown = true) else ModelState(isErrorDialogShown = true))
        }
    }

    companion object {
        private val TAG = TrimmingViewModel::class.java.simpleName
    }
}
