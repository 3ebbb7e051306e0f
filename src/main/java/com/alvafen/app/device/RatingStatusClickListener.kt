/*
 * Builds a debug dialog that shows the rating thresholds from AppRatingCoordinator beside the
 * values the app data collector has gathered. It also offers buttons and list rows that run the
 * rating checks, show the rating dialog, reset data, or trigger test actions. Everything is read
 * from the fragment on each click, so the dialog always reflects the current collected data.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.Toast

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.rating.AppRatingCoordinator
import com.alvafen.rest.RatingStatus
import com.alvafen.util.DateUtils

internal class RatingStatusClickListener(private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val appDataCollector = fragment.aviOnApplication.appDataCollector

        val title = "Rate status"
        // Slot 0 is a placeholder that is overwritten with the HTML summary below. Slots 1 to 3
        // must stay in step with the which values handled in the items listener.
        val items = arrayOf<CharSequence?>("", "Force crash", "Reset connections and date", "Set UNDER_REVIEW on server")
        val infoText: Spanned = Html.fromHtml("<b>Min connections: </b>" + AppRatingCoordinator.MIN_CONNECTIONS +
                "<br/><b>Max average time: </b>" + AppRatingCoordinator.CONNECTION_AVERAGE_TIME_MILLIS +
                "<br/><b>Min days using app: </b>" + AppRatingCoordinator.DAYS_FROM_FIRST_APP_USE +
                "<br/> --->><br/><b>Connection average time: </b>" + appDataCollector.connectionAverageTimeInMillis +
                "<br/><b>Connections qty: </b>" + appDataCollector.appData.connectionData.size +
                "<br/><b>First date open: </b>" + appDataCollector.appData.dateLastOpenApp.toString() +
                "<br/><b>Days using the app.: </b>" + DateUtils.get().getDiffDaysInTimeFromToday(appDataCollector.appData.dateLastOpenApp) +
                "<br/><b>MON to THU?: </b>" + DateUtils.get().isFromMondayToThursday +
                "<br/><b>Last known status: </b>" + appDataCollector.appData.ratingStatus.status +
                "<br/><b>Crash counter: </b>" + appDataCollector.appData.crashCounter +
                "<br/><b>Claiming errors: </b>" + appDataCollector.appData.claimingErrors +
                "<br/><b>OTA fails: </b>" + appDataCollector.appData.otaFails)
        // Because the array is typed CharSequence, it can hold the styled Spanned text as the
        // first list row.
        items[0] = infoText
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setCancelable(true).setTitle(title)
                .setPositiveButton("Check rate logic") { dialog, which ->
                    AviOnLogger.d(SettingsFragment.TAG, "Check app rate logic...")
                    // The double-bang operator throws if the fragment is no longer attached to an
                    // activity when the button is pressed.
                    fragment.appRatingCoordinator.checkAppRateStatus(fragment.activity!!)
                    // This is read after checkAppRateStatus has run, so the toast reflects the
                    // result of that check.
                    if (!fragment.appRatingCoordinator.isRateAppFullCriteriaMet()) {
                        Toast.makeText(fragment.activity, "Criteria not met", Toast.LENGTH_SHORT).show()
                    }
                    dialog.dismiss()
                }
                .setNeutralButton("Show rate dialog") { dialog, which ->
                    AviOnLogger.d(SettingsFragment.TAG, "Rate dialog...")
                    fragment.appRatingCoordinator.showRatingDialog(fragment.activity!!)
                    dialog.dismiss()
                }
                .setNegativeButton("Reset all data") { dialog, which ->
                    fragment.appRatingCoordinator.resetAllDataAndSave()
                    Toast.makeText(fragment.activity, "Reset data", Toast.LENGTH_SHORT).show()
                    dialog.cancel()
                }
                .setItems(items) { dialog, which ->
                    if (which == 1) {
                        fragment.aviOnApplication.forceCrash()
                    } else if (which == 2) {
                        appDataCollector.resetConnectionsAndDate()
                    } else if (which == 3) {
                        fragment.appRatingCoordinator.uploadRatingStatus(RatingStatus.UNDER_REVIEW)
                    }
                }
        builder.create().show()
    }
}
