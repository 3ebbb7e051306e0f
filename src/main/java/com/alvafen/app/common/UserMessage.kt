/*
 * Shows a message banner for device, speaker and connection states, with an optional title row,
 * icon, spinner, and dismiss, retry or action buttons. Each show method first sets which child
 * views are visible and fills their texts, then calls showMessage, which animates translationY
 * back to 0 and makes the view VISIBLE when that animation starts. dismiss slides the view down by
 * its own height and sets it GONE only when that slide ends. animationStartDelay is shared state:
 * show methods set it after showing, and only the next dismiss reads it. A retry click hides the
 * banner and posts a UserMessageRetryEvent through this view's own EventManager.
 */
package com.alvafen.app.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.alvafen.R
import com.alvafen.bus.UserMessageRetryEvent
import com.alvafen.event.EventManager
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.user_message_layout)
open class UserMessage : LinearLayout {

    // Views
    @ViewById(R.id.progress)
    protected lateinit var progress: ProgressBar

    /**
     * Alert or connection icon beside the message; the spinner-only states hide it entirely.
     */
    @ViewById(R.id.titleImage)
    protected lateinit var titleImage: ImageView

    /**
     * Only showReadingFailMessage and showOTAInfoInActivity make this visible; every other show
     * method that touches it hides it.
     */
    @ViewById(R.id.messageImage)
    protected lateinit var messageImage: ImageView

    /**
     * Container of titleView, so hiding it removes the title row as a whole rather than just
     * blanking the text.
     */
    @ViewById(R.id.titleLayout)
    protected lateinit var titleLayout: View

    @ViewById(R.id.titleView)
    protected lateinit var titleView: TextView

    @ViewById(R.id.dismissButton)
    protected lateinit var dismissButton: TextView

    /**
     * Its listener comes from the caller of a show method and stays attached after the banner
     * hides until another show method replaces it; pressing it does not dismiss the banner unless
     * that listener does so.
     */
    @ViewById(R.id.actionButton)
    protected lateinit var actionButton: TextView

    @ViewById(R.id.retryButton)
    protected lateinit var retryButton: TextView

    @ViewById(R.id.messageView)
    protected lateinit var messageView: TextView

    // Utils
    val eventManager = EventManager()

    // Animation properties
    protected var animationDuration = 300
    /**
     * Delay before the next dismiss slide starts, read only by dismiss. Example: after
     * showReadingValuesSpinner it is 2000, so a dismiss tap waits 2000 ms and then slides for
     * animationDuration, 300 ms; animationDuration is used by both the show and the dismiss slide.
     */
    protected var animationStartDelay = 0

    /**
     * This constructor leaves the LinearLayout default of VISIBLE, so a banner made this way
     * counts as shown by isBeingShown and the guarded show methods do nothing until it has been
     * dismissed once.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Views inflated from XML start hidden; the guarded show methods depend on this GONE state
        // to show at all.
        visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        visibility = View.GONE
    }

    // Actions ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Click(R.id.dismissButton)
    @UiThread
    open fun dismiss() {
        // animate() returns the view's single ViewPropertyAnimator, so this replaces the listener
        // and start delay that showMessage set. The view stays VISIBLE during the whole slide,
        // which keeps isBeingShown true until the end.
        animate()
                .translationY(height.toFloat())
                .setStartDelay(animationStartDelay.toLong())
                .setDuration(animationDuration.toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // Hiding only at the end lets the slide play out; translationY is left at
                        // the view's height, which showMessage animates back to 0.
                        visibility = View.GONE
                    }
                })
    }

    private fun showMessage() {
        // The start delay is forced to 0 because the shared animator would otherwise keep the
        // delay set by the last dismiss. The first show after inflation starts at translationY 0,
        // so it only appears; after a dismiss it slides up from the view's height to 0.
        animate()
                .translationY(0f)
                .setStartDelay(0)
                .setDuration(animationDuration.toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        // Becoming visible at animation start, not at the call, is what lets the
                        // show methods set GONE first and still have the view reappear.
                        visibility = View.VISIBLE
                    }
                })
    }

    /**
     * True from the start of a show animation until a dismiss slide ends; this is the same window
     * in which the guarded show methods drop their calls.
     */
    fun isBeingShown() = visibility == View.VISIBLE

    // Events ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Click(R.id.retryButton)
    fun retry() {
        // dismiss carries @UiThread, so through the generated subclass it is handed to the UI
        // thread; the event is posted without waiting for the slide to finish.
        dismiss()
        eventManager.post(UserMessageRetryEvent())
    }

    // Public ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @UiThread
    open fun showReadingValuesSpinner() {
        // Spinner state without a title row: progress and connection icon visible, retry and
        // action buttons hidden. Unlike most show methods it does not set GONE first, so if a
        // banner is already up its contents change in place.
        titleLayout.visibility = View.GONE
        messageView.text = resources.getString(R.string.user_message_reading)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        messageImage.visibility = View.GONE
        progress.visibility = View.VISIBLE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
        // Every show method sets this same 0.9 alpha, so a value changed elsewhere is restored on
        // each show.
        alpha = 0.9f
        showMessage()
        // Set after showMessage so it cannot delay the show (showMessage forces 0); the 2000 ms
        // applies to the next dismiss, including one triggered through retry.
        animationStartDelay = 2000
    }

    /**
     * Same layout as the reading spinner, but the retry button and message image replace the
     * progress bar; it also resets the dismiss delay that the spinner left at 2000.
     */
    @UiThread
    open fun showReadingFailMessage() {
        titleLayout.visibility = View.GONE
        messageView.text = resources.getString(R.string.user_message_read_fail)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
        actionButton.visibility = View.GONE
        messageImage.visibility = View.VISIBLE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Setting GONE first means this replaces whatever is showing, with no check on the current
     * state, unlike the guarded methods further down. The caller's listener goes on actionButton,
     * relabelled retry.
     */
    @UiThread
    open fun showCouldNotConnectToDevice(retryListener: View.OnClickListener) {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.could_not_connect_to_device)
        messageView.text = context.getString(R.string.retry_search_for_device_mac)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.text = context.getString(R.string.retry)
        actionButton.visibility = View.VISIBLE
        actionButton.setOnClickListener(retryListener)
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Titled orange alert whose action button reads add_device and runs the caller's listener.
     */
    @UiThread
    open fun showAddBackTheDevice(addDeviceListener: View.OnClickListener) {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.add_back_the_device_to_continue)
        messageView.text = context.getString(R.string.you_need_to_add_back)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.VISIBLE
        actionButton.text = context.getString(R.string.add_device)
        actionButton.setOnClickListener(addDeviceListener)
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    @UiThread
    open fun showDeviceRestored(names: String) {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.operation_completed)

        // The device_restored string must contain a format specifier that takes names;
        // String.format uses the default locale.
        val text = context.getString(R.string.device_restored)
        val formatText = String.format(text, names)
        val spannable = SpannableStringBuilder(formatText)
        // indexOf returns the first match, so if the template text contains names earlier, that
        // earlier occurrence is the one bolded.
        val startIndex = spannable.indexOf(names)
        // The bold span reaches one character past names on each side. Example: names "Lamp" found
        // at index 10 gives start 9 and exclusive end 15, covering indices 9 to 14. names must be
        // found with at least one character before and after it, or the bounds fall outside the
        // text and setSpan throws.
        spannable.setSpan(StyleSpan(Typeface.BOLD), startIndex - 1, startIndex + names.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        messageView.text = spannable

        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Combines the bolded names of showDeviceRestored with an add_device action button; the same
     * span bounds and preconditions on names apply.
     */
    @UiThread
    open fun showDevicesResetAndRestored(names: String, addDevicesListener: View.OnClickListener) {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.operation_completed)

        // The template here is devices_reset_and_restored, which must likewise take names as its
        // format argument.
        val text = context.getString(R.string.devices_reset_and_restored)
        val formatText = String.format(text, names)
        val spannable = SpannableStringBuilder(formatText)
        val startIndex = spannable.indexOf(names)
        spannable.setSpan(StyleSpan(Typeface.BOLD), startIndex - 1, startIndex + names.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        messageView.text = spannable

        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.VISIBLE
        actionButton.text = context.getString(R.string.add_device)
        actionButton.setOnClickListener(addDevicesListener)
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Plain-text sibling of showDevicesResetAndRestored, with no names to format or bold.
     */
    @UiThread
    open fun showDeviceReset(addDevicesListener: View.OnClickListener) {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.operation_completed)
        messageView.text = context.getString(R.string.devices_reset_please_add_them_again)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.VISIBLE
        actionButton.text = context.getString(R.string.add_device)
        actionButton.setOnClickListener(addDevicesListener)
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    fun showOTAInfoInActivity() {
        if (visibility == View.GONE) {
            titleLayout.visibility = GONE
            messageView.setText(R.string.ota_info)
            // No other method sets this label, so it keeps R.string.dismiss for all later
            // messages.
            dismissButton.setText(R.string.dismiss)
            titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
            messageImage.setImageResource(R.drawable.attention)
            messageImage.visibility = VISIBLE
            alpha = 0.9f
            showMessage()
        }
    }

    /**
     * Guarded and partial in the same way as showOTAInfoInActivity. A 2000 ms delay left by
     * showReadingValuesSpinner still applies to the next dismiss.
     */
    fun showScheduleApplyInfo() {
        if (visibility == View.GONE) {
            titleLayout.visibility = GONE
            messageView.setText(R.string.schedule_info)
            dismissButton.setText(R.string.dismiss)
            titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
            messageImage.visibility = GONE
            alpha = 0.9f
            showMessage()
        }
    }

    /**
     * Spinner-only state: no title row or icon, just the message, progress bar and dismiss button,
     * with the dismiss delay reset to 0.
     */
    @UiThread
    open fun showReachingDevice() {
        visibility = View.GONE
        titleLayout.visibility = View.GONE
        titleImage.visibility = View.GONE
        messageView.text = context.getString(R.string.reaching_out_to_your_device)
        messageImage.visibility = View.GONE
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        progress.visibility = View.VISIBLE
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Same spinner-only layout as showReachingDevice. When that message is already up at
     * translationY 0, the view is hidden and reshown in place, so the text changes without a
     * slide.
     */
    @UiThread
    open fun showReachedPleaseWait() {
        visibility = View.GONE
        titleLayout.visibility = View.GONE
        titleImage.visibility = View.GONE
        messageView.text = context.getString(R.string.device_reached_please_wait)
        messageImage.visibility = View.GONE
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        progress.visibility = View.VISIBLE
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Another spinner-only state, with the same unconditional replacement of the current message.
     */
    @UiThread
    open fun showScanningForMissingDevices() {
        visibility = View.GONE
        titleLayout.visibility = View.GONE
        titleImage.visibility = View.GONE
        messageView.text = context.getString(R.string.scanning_for_missing_devices)
        messageImage.visibility = View.GONE
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        progress.visibility = View.VISIBLE
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Spinner-only state, same layout and delay reset as showReachingDevice.
     */
    @UiThread
    open fun showRestoringPleaseWait() {
        visibility = View.GONE
        titleLayout.visibility = View.GONE
        titleImage.visibility = View.GONE
        messageView.text = context.getString(R.string.restoring_please_wait)
        messageImage.visibility = View.GONE
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        progress.visibility = View.VISIBLE
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Guarded: if a message is up or still sliding out (still VISIBLE), the call is dropped rather
     * than replacing it, and nothing is queued to show later.
     */
    @UiThread
    open fun showStandaloneSensorCannotSaveByRAB() {
        if (visibility == View.GONE) {
            titleLayout.visibility = View.VISIBLE
            titleView.text = context.getString(R.string.bluetooth_connection_required)
            messageView.text = context.getString(R.string.restore_bluetooth_connection_to_save)
            dismissButton.visibility = View.VISIBLE
            retryButton.visibility = View.GONE
            actionButton.visibility = View.GONE
            messageImage.visibility = View.GONE
            progress.visibility = View.GONE
            titleImage.visibility = View.VISIBLE
            titleImage.setImageResource(R.drawable.ic_alert_orange)
            alpha = 0.9f
            showMessage()
            animationStartDelay = 0
        }
    }

    /**
     * Same guard and titled-alert layout as the previous method; resources and context give the
     * same strings here.
     */
    @UiThread
    open fun showStandaloneSensorUnsavedChanges() {
        if (visibility == View.GONE) {
            titleLayout.visibility = View.VISIBLE
            titleView.text = resources.getString(R.string.you_have_unsaved_changes)
            messageView.text = resources.getString(R.string.save_all_changes_configuring_your_device)
            dismissButton.visibility = View.VISIBLE
            retryButton.visibility = View.GONE
            actionButton.visibility = View.GONE
            messageImage.visibility = View.GONE
            progress.visibility = View.GONE
            titleImage.visibility = View.VISIBLE
            titleImage.setImageResource(R.drawable.ic_alert_orange)
            alpha = 0.9f
            showMessage()
            animationStartDelay = 0
        }
    }

    /**
     * Guarded, and one of the two messages that show the retry button, so leaving it through retry
     * also posts UserMessageRetryEvent.
     */
    @UiThread
    open fun showSafeModeDetail() {
        if (visibility == View.GONE) {
            titleLayout.visibility = View.VISIBLE
            titleView.text = resources.getString(R.string.safe_mode_connection_explanation_title)
            messageView.text = resources.getString(R.string.safe_mode_connection_explanation_detail)
            dismissButton.visibility = View.VISIBLE
            retryButton.visibility = View.VISIBLE
            actionButton.visibility = View.GONE
            messageImage.visibility = View.GONE
            progress.visibility = View.GONE
            titleImage.visibility = View.VISIBLE
            titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
            alpha = 0.9f
            showMessage()
            animationStartDelay = 0
        }
    }

    /**
     * Spinner-only state like showReachingDevice, with speaker text.
     */
    @UiThread
    open fun showReachingSpeaker() {
        visibility = View.GONE
        titleLayout.visibility = View.GONE
        titleImage.visibility = View.GONE
        messageView.text = context.getString(R.string.reaching_out_to_your_speaker)
        messageImage.visibility = View.GONE
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        progress.visibility = View.VISIBLE
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Replaces the current message unconditionally; the action button is relabelled scan_again and
     * runs the caller's listener.
     */
    @UiThread
    open fun showNoDevicesFound(scanAgainListener: View.OnClickListener) {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.no_devices_found)
        messageView.text = context.getString(R.string.no_devices_were_found_scan)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.text = context.getString(R.string.scan_again)
        actionButton.visibility = View.VISIBLE
        actionButton.setOnClickListener(scanAgainListener)
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Guarded like showSafeModeDetail, but without the retry button, so it can only be dismissed.
     */
    @UiThread
    open fun showSafeModeUnavailable() {
        if (visibility == View.GONE) {
            titleLayout.visibility = View.VISIBLE
            titleView.text = resources.getString(R.string.safe_mode_action_unavailable_title)
            messageView.text = resources.getString(R.string.safe_mode_action_unavailable_detail)
            dismissButton.visibility = View.VISIBLE
            retryButton.visibility = View.GONE
            actionButton.visibility = View.GONE
            messageImage.visibility = View.GONE
            progress.visibility = View.GONE
            titleImage.visibility = View.VISIBLE
            titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
            alpha = 0.9f
            showMessage()
            animationStartDelay = 0
        }
    }

    /**
     * Titled orange alert with neither retry nor action button; it replaces the current message
     * unconditionally.
     */
    @UiThread
    open fun showBluetoothPairing() {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.bluetooth_pairing)
        messageView.text = context.getString(R.string.bluetooth_pairing_text)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Same layout and title as showBluetoothPairing; only the message text differs.
     */
    @UiThread
    open fun showBluetoothPairingThroughRAB() {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.bluetooth_pairing)
        messageView.text = context.getString(R.string.bluetooth_pairing_through_rab_text)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }
    
    /**
     * Titled alert with no buttons besides dismiss, replacing any current message.
     */
    @UiThread
    open fun showSpeakerOutOfReach() {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.speaker_out_of_reach_title)
        messageView.text = context.getString(R.string.speaker_out_of_reach_text)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Titled alert with the same unconditional replacement and delay reset as
     * showSpeakerOutOfReach.
     */
    @UiThread
    open fun showCannotReadSpeakerStatus() {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.cannot_read_speaker_status_title)
        messageView.text = context.getString(R.string.cannot_read_speaker_status_text)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_alert_orange)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }

    /**
     * Same titled layout as the alerts above, but with the check icon in place of the orange alert
     * icon.
     */
    @UiThread
    open fun showDeviceScannedAndNoIssuesFound() {
        visibility = View.GONE
        titleLayout.visibility = View.VISIBLE
        titleView.text = context.getString(R.string.no_issues_found)
        messageView.text = context.getString(R.string.device_scanned_and_no_issues_found)
        dismissButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        actionButton.visibility = View.GONE
        messageImage.visibility = View.GONE
        progress.visibility = View.GONE
        titleImage.visibility = View.VISIBLE
        titleImage.setImageResource(R.drawable.ic_check_bg_main)
        alpha = 0.9f
        showMessage()
        animationStartDelay = 0
    }
}
