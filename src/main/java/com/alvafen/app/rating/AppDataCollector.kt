/*
 * Collects app-usage statistics into an AppData object and persists them through AppDataManager.
 * init must run first: it registers this object on the event bus and loads the stored data,
 * replacing the default instance. Connection events append successful connection times to a
 * bounded list, and the getters derive an average, a count and the days of use from that data. The
 * counter and reset methods only change the in-memory object; in this class, saving happens only
 * in onEvent.
 */
package com.alvafen.app.rating

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.radar.TrackEventExecutor
import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class AppDataCollector() : Subscriber {

    @Bean
    protected lateinit var trackEventExecutor: TrackEventExecutor

    @Bean
    protected lateinit var appDataManager: AppDataManager

    protected var eventManager: EventManager = EventManager()

    var appData: AppData = AppData()

    companion object {
        private val TAG = AppDataCollector::class.java.simpleName

        // Upper bound, in milliseconds, for a connection time to be recorded; it is a var, so it
        // can be changed at runtime.
        var MAX_CONNECTION_TIME_IN_MILLIS: Int = 60000
    }

    fun init() {
        eventManager.register(this)
        appData = appDataManager.appData
    }

    fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, connected: " + event.isConnected + ", connecting: " + event.isConnecting)
        if (event.isConnected) {
            val bridgeAttempt = trackEventExecutor.connectionInfo.currentBridgeAttempt.avionTime
            AviOnLogger.i(TAG, "appData.connectionData.add(bridgeAttempt) time: " + bridgeAttempt)
            // Times of zero or less, and times above the bound, are dropped: a 75000 ms attempt is
            // ignored, while a 1200 ms attempt is stored and saved.
            if (bridgeAttempt in 1..MAX_CONNECTION_TIME_IN_MILLIS) {
                appData.connectionData.add(bridgeAttempt)
                removeExtraConnections()
                appDataManager.save(appData)
            }
        }
    }

    private fun removeExtraConnections() {
        // Evicts from the head, which holds the oldest entries, until at most
        // AppRatingCoordinator.MIN_CONNECTIONS remain, so the list is a sliding window of the
        // newest times.
        while (appData.connectionData.size > AppRatingCoordinator.MIN_CONNECTIONS) {
            appData.connectionData.removeFirst()
            AviOnLogger.i(TAG, "appData.connectionData.removeFirst() size now: " + appData.connectionData.size)
        }
    }

    val connectionAverageTimeInMillis: Int get() {
        var totalTime: Long = 0
        // Returns 0 for an empty list instead of dividing by zero.
        if (appData.connectionData.isEmpty()) {
            return 0
        }
        for (connectionTime in appData.connectionData) {
            totalTime += connectionTime
            AviOnLogger.i(TAG, "getConnectionAverageTimeInMillis() # $connectionTime")
        }
        AviOnLogger.i(TAG, "getConnectionAverageTimeInMillis() size now: " + appData.connectionData.size)
        // Integer division truncates: times of 1000, 2000 and 2500 sum to 5500, which gives 1833.
        return (totalTime / appData.connectionData.size).toInt()
    }

    /**
     * Leaves storage untouched; the reset values are stored only when a later save runs.
     */
    fun resetData() {
        resetConnectionsAndDate()
        appData.crashCounter = 0
        appData.claimingErrors = 0
        appData.otaFails = 0
        appData.ratingStatus = RatingStatus.UNDER_REVIEW
    }

    fun resetConnectionsAndDate() {
        appData.connectionData.clear()
        appData.dateLastOpenApp = DateUtils.get().now()
    }

    fun increaseCrashCounter() {
        appData.crashCounter++
    }

    val connectionsQuantity: Int get() {
        AviOnLogger.i(TAG, "getConnectionsQuantity(): "+ appData.connectionData.size)
        return appData.connectionData.size
    }

    fun increaseClaimingErrors() {
        appData.claimingErrors++
    }

    fun increaseOtaFails() {
        appData.otaFails++
    }

    val daysUsingTheApp: Int get() {
        AviOnLogger.i(TAG, "getDaysUsingTheApp(): "+ DateUtils.get().getDiffDaysInTimeFromToday(appData.dateLastOpenApp))
        // Counts days from dateLastOpenApp, which resetConnectionsAndDate sets to now, so a reset
        // restarts the count from that moment.
        return DateUtils.get().getDiffDaysInTimeFromToday(appData.dateLastOpenApp)
    }

    /**
     * With clearStorage, the stored record is replaced by a new default AppData, which is a
     * separate object from the one this collector keeps.
     */
    fun clearData(clearStorage: Boolean) {
        resetData()
        if (clearStorage) {
            appDataManager.reset()
        }
    }
}
