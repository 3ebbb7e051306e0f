/*
 * Base view model that gives subclasses the application, its BLE and changes services, a location
 * service and the session, and publishes a one-shot Status event and dialog flags through
 * LiveData. AndroidAnnotations injects application, locationService and session, so none of them
 * may be read before injection. Location edits go through a cached copy: currentLocationCopy
 * fetches session.locationsCopy on first read, cleanChanges refetches it and then calls
 * cleanDirtyLocationsCopy, and saveChanges passes the copy to session.setLocation and drops the
 * cache so the next read fetches again.
 */
package com.alvafen.app.common

import androidx.lifecycle.MutableLiveData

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
abstract class ViewModel : androidx.lifecycle.ViewModel() {

    enum class Status { SUCCESS, ERROR, SAVING, READING }

    /**
     * The JvmName stops the property getter from clashing with the getApplication() function below
     * on the JVM.
     */
    @App
    @get:JvmName("getApplicationValue")
    lateinit var application: AviOnApplication
        protected set

    /** Function form of [application], for Java and for Kotlin callers that use it. */
    fun getApplication(): AviOnApplication = application
    @Bean
    protected lateinit var locationService: LocationService
    /**
     * The JvmName lets the property and getBLEService() exist side by side; both read
     * application.bleService on each call and may return null.
     */
    val BLEService: BluetoothLeService?
        @JvmName("getBLEServiceValue") get() {
            return application.bleService
        }

    fun getBLEService(): BluetoothLeService? = application.bleService

    val changesService: ChangesService
        get() {
            return application.changesService
        }

    @Bean
    lateinit var session: AviOnSession
        protected set

    val status = SingleLiveEvent<Status>()

    val state = MutableLiveData<ModelState>()

    /**
     * Holds the cached editable location; null means currentLocationCopy will fetch a new one on
     * its next read.
     */
    private var copyLocation: Location? = null

    fun save() {
        session.save()
    }

    protected val currentLocation: Location
        @JvmName("getCurrentLocationValue") get() = session.currentLocation

    /** Function form of [currentLocation]. */
    protected open fun getCurrentLocation(): Location = session.currentLocation

    val currentLocationCopy: Location?
        get() {
            if (copyLocation == null) copyLocation = session.locationsCopy
            return copyLocation
        }

    open fun cleanChanges() {
        copyLocation = session.locationsCopy
        session.cleanDirtyLocationsCopy()
    }

    /**
     * Clearing the cache after saving makes the next currentLocationCopy read take a new copy from
     * the session.
     */
    open fun saveChanges() {
        session.setLocation(copyLocation)
        copyLocation = null
    }

    data class ModelState(var isSavingDialogShown: Boolean = false,
                      var isErrorDialogShown: Boolean = false,
                      var isSavedDialogShown: Boolean = false)
}
