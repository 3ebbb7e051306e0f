/*
 * Decides when to ask the user to rate the app, shows the rating dialog, and keeps the rating
 * status in step between local storage and the server. getRatingInfo loads the thresholds and the
 * server's status. checkAppRateStatus then, on a background thread, either uploads FILTER for a
 * user who is under review but no longer meets the fixed criteria, or shows the dialog on the UI
 * thread when every criteria group passes. The dialog buttons upload the chosen status and open an
 * external page, or reset the collected data. init must run before any method that reads
 * appDataCollector, since that field is assigned only there.
 */
package com.alvafen.app.rating

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.PermissionsManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.User
import com.alvafen.rest.RatingInfo
import com.alvafen.rest.RatingStatus
import com.alvafen.rest.RestAPI
import com.alvafen.util.DateUtils
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.UiThread
import org.androidannotations.rest.spring.annotations.RestService
import org.springframework.http.client.BufferingClientHttpRequestFactory
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestClientException

/**
 * Singleton scope means one instance holds showingDialog, the last activity and ratingStatus for
 * every caller.
 */
@EBean(scope = EBean.Scope.Singleton)
open class AppRatingCoordinator {

    @App
    protected lateinit var aviOnApplication: AviOnApplication
    @RestService
    protected lateinit var myRestClient: RestAPI
    @Bean
    protected lateinit var permissionsManager: PermissionsManager
    @Bean
    protected lateinit var appDataManager: AppDataManager
    @Bean
    protected lateinit var aviOnSession: AviOnSession

    /**
     * Set by checkAppRateStatus and showRatingDialog; the button handlers launch intents from
     * whichever activity was stored last.
     */
    private lateinit var activity: Activity
    private lateinit var appDataCollector: AppDataCollector
    /**
     * Prevents stacked dialogs: set right after show() and cleared by the dismiss listener.
     */
    private var showingDialog: Boolean = false

    /**
     * With MAX_NUMBER_OF_CRASHES = 1, a crash count of 0 or 1 passes and 2 fails; otaFails must
     * equal MAX_OTA_FAILS exactly.
     */
    private val MAX_NUMBER_OF_CRASHES = 1
    private var MAX_OTA_FAILS = 0
    private val MAX_CLAIMING_FAILS = 1
    private val MIN_DEVICES_CLAIMED = 1

    /**
     * In-memory copy written together with appData.ratingStatus by updateLocalRatingStatus;
     * isRateAppFullCriteriaMet reads the appData copy instead.
     */
    private var ratingStatus = RatingStatus.NONE

    fun init() {
        appDataCollector = aviOnApplication.appDataCollector
    }

    /**
     * Checks the app rating criteria step by step and shows the rating dialog when all of them are met.
     */
    @Background
    open fun checkAppRateStatus(activity: FragmentActivity) {
        this.activity = activity
        AviOnLogger.i(TAG, "checkAppRateStatus from: ${activity.javaClass.canonicalName}")

        // uploadRatingStatus also stores FILTER locally, so this branch is not taken again unless
        // the status returns to UNDER_REVIEW.
        if (ratingStatus == RatingStatus.UNDER_REVIEW && !isRateAppFixedCriteriaMet()) {
            // Under review but the fixed criteria are no longer met: filter the user out
            uploadRatingStatus(RatingStatus.FILTER)
        } else if (isRateAppFullCriteriaMet()) {
            // showRatingDialog is @UiThread, so this call is posted from the background thread to
            // the main thread.
            showRatingDialog(activity)
        }

    }

    @Background
    open fun getRatingInfo() {
        AviOnLogger.i(TAG, "getRatingInfo()")
        try {
            // The companion thresholds are overwritten only when the request succeeds; on any
            // caught exception the defaults or previous values stay.
            val ratingResponse = myRestClient.getRatingInfoAndConfiguration()
            CONNECTION_AVERAGE_TIME_MILLIS = ratingResponse.ratingConfig.maxAvgTime
            MIN_CONNECTIONS = ratingResponse.ratingConfig.minSuccessConnections
            DAYS_FROM_FIRST_APP_USE = ratingResponse.ratingConfig.minDaysAppUse

            // Current rating status in server
            updateLocalRatingStatus(ratingResponse.ratingInfo.rateStatus)

        } catch (e: HttpClientErrorException) {
            AviOnLogger.i(TAG, "HttpClientErrorException: " + e.toString())
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Exception: " + e.toString())
        }
    }

    @AfterInject
    protected fun initAuth() {
        // Wrapping the existing factory in Spring's buffering factory keeps response bodies in
        // memory so they can be read more than once.
        val restTemplate = myRestClient.getRestTemplate()
        val requestFactory = restTemplate.getRequestFactory()
        restTemplate.setRequestFactory(BufferingClientHttpRequestFactory(requestFactory))
    }

    /**
     * With the defaults (3000 ms, 10 connections, 10 days), an average of 2500 ms with 4
     * connections over 12 days passes through the days branch. An average of 0 always fails
     * because of the lower bound of 1.
     */
    fun isRateAppConnectionAndDateCriteriaMet(): Boolean {
        // Average connection time within the limit AND (at least MIN_CONNECTIONS OR using app for at least DAYS_FROM_FIRST_APP_USE)
        return (1 <= appDataCollector!!.connectionAverageTimeInMillis && CONNECTION_AVERAGE_TIME_MILLIS >= appDataCollector!!.connectionAverageTimeInMillis &&
                (appDataCollector!!.connectionsQuantity >= MIN_CONNECTIONS || appDataCollector!!.daysUsingTheApp >= DAYS_FROM_FIRST_APP_USE))
    }

    fun isRateAppFixedCriteriaMet(): Boolean {
        return appDataCollector!!.appData.crashCounter <= MAX_NUMBER_OF_CRASHES &&
                appDataCollector!!.appData.claimingErrors <= MAX_CLAIMING_FAILS &&
                appDataCollector!!.appData.otaFails == MAX_OTA_FAILS
    }

    /**
     * Requires at least one device in the session's current location, isRateAppAvailable, and a
     * current day from Monday to Thursday according to DateUtils.
     */
    fun isRateAppFlexibleCriteriaMet(): Boolean {
        // Flexible (based in user behavior) criteria.
        val currentLocationIndex = aviOnSession.currentLocation
        return currentLocationIndex.devices.size >= MIN_DEVICES_CLAIMED && permissionsManager.isRateAppAvailable && DateUtils.get().isFromMondayToThursday
    }

    /**
     * All four groups must pass; evaluation short-circuits left to right, so the session-based
     * checks run only after the local ones pass.
     */
    fun isRateAppFullCriteriaMet(): Boolean {
        return appDataCollector!!.appData.ratingStatus == RatingStatus.UNDER_REVIEW && isRateAppFixedCriteriaMet() && isRateAppConnectionAndDateCriteriaMet() && isRateAppFlexibleCriteriaMet()
    }

    /**
     * Clears the collected counters and persists them, so the criteria are measured again from the
     * start.
     */
    fun resetAllDataAndSave() {
        appDataCollector!!.resetData()
        appDataManager.save(appDataCollector!!.appData)
    }

    fun resetConnectionsDateAndSave() {
        appDataCollector!!.resetData()
        appDataManager.save(appDataCollector!!.appData)
    }

    /**
     * The delay is 1000 * 10 ms = 10 s before the retry runs.
     */
    @Background(delay = 1000L * 10)
    protected open fun retryUploadRatingStatus(ratingStatus: RatingStatus) {
        AviOnLogger.i(TAG, "retryUploadRatingStatus()")
        uploadRatingStatus(ratingStatus)
    }

    @UiThread
    open fun showRatingDialog(activity: Activity) {
        AviOnLogger.i(TAG, "showRatingDialog(), showing: $showingDialog")
        if (!showingDialog) {
            this.activity = activity

            // 1. Instantiate an AlertDialog.Builder with its constructor
            val builder = AlertDialog.Builder(activity)

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setCancelable(false)
                    .setTitle(R.string.app_rating_title)
                    .setMessage(R.string.app_rating_msg)
                    .setPositiveButton(R.string.app_rating_yes) { dialog, id ->
                        uploadRatingStatus(RatingStatus.RATED)
                        showGooglePlay()
                    }
                    .setNeutralButton(R.string.app_rating_support) { dialog, id ->
                        uploadRatingStatus(RatingStatus.ASKED_SUPPORT)
                        showSupport()
                    }
                    .setNegativeButton(R.string.app_rating_not_now) { dialog, id ->
                        dialog.cancel()
                        // Nothing is uploaded here; the status stays UNDER_REVIEW while the
                        // collected data is reset and must meet the thresholds again.
                        resetConnectionsDateAndSave()
                    }
                    .setOnDismissListener(DialogInterface.OnDismissListener { showingDialog = false })

            // Test accounts may dismiss the dialog without choosing; for every other account
            // setCancelable(false) forces a button choice.
            val user = User.getInstance()
            val userCredentials = user.credentials
            if (userCredentials.isTestAccount()) {
                builder.setCancelable(true)
            }

            // 3. Get the AlertDialog from create()
            val dialog = builder.create()
            dialog.show()
            showingDialog = true
        }
    }

    /**
     * Updates memory and persisted appData in one step; called both when syncing from the server
     * and before each upload.
     */
    fun updateLocalRatingStatus(newRatingStatus: RatingStatus) {
        ratingStatus = newRatingStatus
        appDataCollector!!.appData.ratingStatus = ratingStatus
        appDataManager.save(appDataCollector!!.appData)
    }

    @Background
    open fun uploadRatingStatus(ratingStatus: RatingStatus) {
        AviOnLogger.i(TAG, "uploadRatingStatus()")
        try {
            // The local status changes before the request, so a failed upload still leaves the new
            // status stored while retries run.
            updateLocalRatingStatus(ratingStatus)

            // RatingInfo sends the average connection time, held in rating, and the days of use
            // alongside the status.
            val rating = appDataCollector!!.connectionAverageTimeInMillis
            val days = appDataCollector!!.daysUsingTheApp
            val ratingInfo = RatingInfo(ratingStatus, rating, days)


            myRestClient.updateRatingInfo(ratingInfo)

        } catch (e: HttpClientErrorException) {
            AviOnLogger.i(TAG, "HttpClientErrorException: " + e.toString())
            // Failed requests are retried ten seconds later on a background thread; a
            // retry that fails again schedules another one.
            retryUploadRatingStatus(ratingStatus)
        } catch (e: RestClientException) {
            // HttpClientErrorException is a subclass of RestClientException, so 4xx errors are
            // caught above and other client failures here; other exception types propagate.
            AviOnLogger.i(TAG, "RestClientException: " + e.toString())
            retryUploadRatingStatus(ratingStatus)
        }
    }

    private fun showGooglePlay() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The store page depends on the branding flag; both cases open it with ACTION_VIEW from
        // the stored activity.
        if (AviOnApplication.isAviOnBranding()) {
            intent.data = Uri.parse("market://details?id=com.example.lighting")
        } else {
            intent.data = Uri.parse("market://details?id=com.example.home")
        }
        activity!!.startActivity(intent)
    }

    private fun showSupport() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("http://support.vendor.example/hc/en-us")
        activity!!.startActivity(intent)
    }

    companion object {
        private val TAG = AppRatingCoordinator::class.java!!.simpleName

        /**
         * Defaults used until getRatingInfo replaces them; being in the companion object, they are
         * shared by all code that reads them.
         */
        var MIN_CONNECTIONS = 10

        var CONNECTION_AVERAGE_TIME_MILLIS = 3000

        var DAYS_FROM_FIRST_APP_USE = 10
    }

}
