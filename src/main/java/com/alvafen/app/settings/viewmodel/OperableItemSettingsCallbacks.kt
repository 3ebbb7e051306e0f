package com.alvafen.app.settings.viewmodel

import android.os.Handler
import android.os.Looper
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadColorResponse
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.model.SpeakerViewDataItem

/**
 * Callbacks of the reads and writes the item settings view model sends to its device. Their
 * results change the item, so they are applied on the main thread, where the view model's
 * LiveData is written.
 */
private val mainHandler = Handler(Looper.getMainLooper())

private fun onMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

/** Answer to readColor: the colour (and mode) the device is showing now. */
class ReadColorCallback(private val viewModel: OperableItemSettingsViewModel) :
    MessageResponseCallback<MessageResponse> {
    override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
        AviOnLogger.i(OperableItemSettingsViewModel.TAG, "readColor code: " + code?.name)
        if (code != MessageResponseCode.FAIL && response is ReadColorResponse) {
            onMain {
                ReadColorResponseRunnable(viewModel, response).run()
                viewModel.fillLiveDataItem(viewModel.item)
                viewModel.updateColorMode()
            }
        }
    }
}

/** Answer to readConfiguration(register 14): whether candlelight is running on the device. */
class ReadConfigurationCallback(private val viewModel: OperableItemSettingsViewModel) :
    MessageResponseCallback<ConfigurationMessageResponse> {
    override fun onMessageEnd(response: ConfigurationMessageResponse?, code: MessageResponseCode?) {
        AviOnLogger.i(OperableItemSettingsViewModel.TAG, "readConfiguration code: " + code?.name)
        if (code != MessageResponseCode.FAIL && response != null) {
            onMain {
                viewModel.item.candlelightUpdate(response.configValue != 0)
                viewModel.fillLiveDataItem(viewModel.item)
                viewModel.updateColorMode()
            }
        }
    }
}

/** Answer to readSpeakerBTMode: the speaker mode (master / satellite) set on the device. */
class ReadSpeakerBTModeCallback(private val viewModel: OperableItemSettingsViewModel) :
    MessageResponseCallback<SpeakerModeMessageResponse> {
    override fun onMessageEnd(response: SpeakerModeMessageResponse?, code: MessageResponseCode?) {
        onMain {
            viewModel.reachingSpeaker.value = false
            if (code != MessageResponseCode.FAIL && response != null) {
                viewModel.speakerObservableItem.value =
                    SpeakerViewDataItem(true, 1, response.speakerMode, false)
            } else {
                viewModel.speakerObservableItem.value = SpeakerViewDataItem(false, 1, null, false)
            }
        }
    }
}

/**
 * Answer to writeSpeakerBTModeConfig. On success the new mode is stored on the item (and pushed);
 * on failure the screen goes back to the mode stored before ([previousMode]).
 */
class SendSpeakerModeCallback(
    private val viewModel: OperableItemSettingsViewModel,
    private val speakerMode: SpeakerModeMessageResponse.SpeakerMode,
    private val previousMode: SpeakerModeMessageResponse.SpeakerMode?
) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
        onMain {
            viewModel.reachingSpeaker.value = false
            if (code != MessageResponseCode.FAIL) {
                viewModel.item.speakerMode = speakerMode.ordinal
                ChangesListener.getInstance().notifyChanges(viewModel.item)
                viewModel.changesService.itemUpdated(viewModel.item)
                viewModel.speakerObservableItem.value =
                    SpeakerViewDataItem(true, 3, speakerMode, speakerMode != previousMode)
            } else {
                viewModel.speakerObservableItem.value = SpeakerViewDataItem(false, 3, previousMode, false)
            }
        }
    }
}

/** Answer to startSpeakerBTPairing: whether the speaker entered pairing mode. */
class SendSpeakerPairingCallback(private val viewModel: OperableItemSettingsViewModel) :
    MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
        onMain {
            val reached = code != MessageResponseCode.FAIL
            if (reached) {
                viewModel.item.speakerPair = 1
                ChangesListener.getInstance().notifyChanges(viewModel.item)
            }
            viewModel.speakerObservableItem.value = SpeakerViewDataItem(reached, 2, null, false)
        }
    }
}
