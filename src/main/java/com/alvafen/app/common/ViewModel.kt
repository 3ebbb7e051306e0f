package com.alvafen.app.common

import androidx.lifecycle.p
import androidx.lifecycle.x

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.LocationService.LocationService
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.changes.ChangesService
import com.alvafen.domain.Location
import com.alvafen.utilities.SingleLiveEvent

import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
abstract class ViewModel : x() {

    enum class Status { SUCCESS, ERROR, SAVING, READING }

    @App
    lateinit var application: AviOnApplication
        protected set
    @Bean
    protected lateinit var locationService: LocationService
    val BLEService: BluetoothLeService?
        get() {
            return application.BLEService
        }

    val changesService: ChangesService
        get() {
            return application.changesService
        }

    @Bean
    lateinit var session: AviOnSession
        protected set

    val status = SingleLiveEvent<Status>()

    val state = p<ModelState>()

    private var copyLocation: Location? = null

    fun save() {
        session.save()
    }

    protected val currentLocation: Location
        get() = session.currentLocation

    /**
     * Stores session.locationsCopy on first read and returns that same object until cleanChanges
     * or saveChanges replaces or clears it.
     */
    val currentLocationCopy: Location?
        get() {
            if (copyLocation == null) copyLocation = session.locationsCopy
            return copyLocation
        }

    open fun cleanChanges() {
        // Any unsaved edits in the object handed out earlier are dropped; later reads see the
        // session's current locationsCopy.
        copyLocation = session.locationsCopy
        session.cleanDirtyLocationsCopy()
    }

    open fun saveChanges() {
        // If currentLocationCopy was never read since the last save, null is passed here.
        session.setLocation(copyLocation)
        // Cleared so the next read fetches from the session again instead of reusing the object
        // just stored.
        copyLocation = null
    }

    data class ModelState(var isSavingDialogShown: Boolean = false,
                      var isErrorDialogShown: Boolean = false,
                      var isSavedDialogShown: Boolean = false)
}
