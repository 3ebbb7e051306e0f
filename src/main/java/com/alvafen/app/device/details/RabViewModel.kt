/*
 * View model for one Rab's name and picture. A changed name updates the item and calls
 * saveAndUpdate, which stores the session and reports the item to ChangesListener and to the
 * application's changes service. Picture changes only update the item and redraw the attached
 * view, so saving them is left to the caller, as RabSettingsActivity.onImageActive does.
 */
package com.alvafen.app.device.details

import android.net.Uri

import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.ItemViewModel
import com.alvafen.app.common.viewmodel.ViewModelContext
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.Rab
import com.alvafen.util.DateUtils
import com.alvafen.util.PictureMapper

import org.androidannotations.annotations.EBean

/**
 * The remote-access bridge (RAB) shown by RabSettingsActivity: its name and picture, stored in the
 * session and pushed to the server.
 */
@EBean
open class RabViewModel : ItemViewModel<Rab, ViewModelContext>() {

    companion object {
        private val TAG = RabViewModel::class.java.simpleName
    }

    val rab: Rab
        get() = item

    override fun changeName(name: String) {
        // An unchanged name causes no save and no change report.
        if (name != item.name) {
            item.name = name
            saveAndUpdate()
        }
    }

    override fun requestPicture(): Uri {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.identifier)
        return requestedPictureUri as Uri
    }

    override fun changePicture(uri: Uri) {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.identifier)
        // The chosen picture is prepared into a file path derived from the item identifier, and
        // that path's string becomes the new picture ID.
        PictureMapper.preparePicture(uri, requestedPictureUri)
        changePicture(requestedPictureUri.toString())
    }

    override fun changePicture() {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.identifier)
        // Here the source and destination are the same URI, so the picture already at that path is
        // prepared in place.
        PictureMapper.preparePicture(requestedPictureUri, requestedPictureUri)
        changePicture(requestedPictureUri.toString())
    }

    override fun changePicture(newPictureID: String) {
        item.pictureID = newPictureID
        item.pictureLastUpdate = DateUtils.get().getCurrentTimeInMillis()
        // The picture is stamped with the current time and marked as not uploaded, then the view
        // is redrawn if one is attached; nothing is saved here.
        item.setPictureUploaded(false)
        view?.refresh()
    }

    /**
     * Stores the session, then tells the change listeners and the server about the bridge.
     */
    fun saveAndUpdate() {
        AviOnLogger.i(TAG, "saveAndUpdate() " + item.aviId)
        session.save()
        ChangesListener.getInstance().notifyChanges(item)
        application.changesService.itemUpdated(item)
    }
}
