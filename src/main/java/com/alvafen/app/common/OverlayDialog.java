/*
 * Builds a full-screen overlay dialog whose layout, texts and buttons depend on the OverlayType
 * passed as a fragment argument. setupView runs once the views are bound and picks one setup
 * routine per type; each routine shows or hides views that share one layout. Callers then move the
 * same instance through later states, such as saving, saved, error or claim progress, by calling
 * the public update methods, and processCompleted finishes the schedule flows. Button clicks close
 * the dialog or post bus events through eventManager. Several saving states fill a progress bar
 * with a timed animation rather than real progress.
 */
package com.alvafen.app.common;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alvafen.R;
import com.alvafen.app.ble.response.event.DeviceBrokenEvent;
import com.alvafen.app.ble.response.event.UnclaimEvent;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.CancelClaimEvent;
import com.alvafen.bus.DiscardChangesEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RetryEvent;
import com.alvafen.event.EventManager;
import com.alvafen.util.FontUtils;
import com.alvafen.util.ScreenUtils;
import com.alvafen.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * One fragment class holds every overlay variant, and all of them share the views bound below. A
 * setup method only changes the views it touches, so any view it leaves alone keeps whatever state
 * it already had, whether from the inflated layout or from an earlier call on the same instance.
 */
@EFragment(R.layout.overlay_dialog_layout)
public class OverlayDialog extends DialogFragment {
    /**
     * ObjectAnimator uses this property name to reach ProgressBar.setProgress(int) on each
     * animation frame.
     */
    public static final String PROGRESS_PROPERTY_NAME = "progress";
    /**
     * Timed progress runs against this maximum rather than 100, which gives the bar finer steps.
     */
    public static final int PROGRESS_MAX = 1000;
    /**
     * Length in milliseconds of the timed progress fill. With the decelerating curve, the bar is
     * already at about 750 of 1000 after 5000 ms.
     */
    public static final int PROGRESS_TOTAL_DURATION = 10000;
    public static final int PROGRESS_FINISH_DURATION = 1000;
    public static final String OVERLAY_DIALOG_FRAGMENT_ID = "OVERLAY_DIALOG_FRAGMENT_ID";
    /**
     * Used as the log tag and as the owner tag in the ScreenUtils.keepScreenON calls.
     */
    private static String TAG = OverlayDialog.class.getSimpleName();

    /**
     * Chooses which setup method setupView runs and which branch processCompleted takes. It is
     * also sent with RetryEvent.
     */
    public enum OverlayType {
        BATTERY,
        UNCLAIM,
        UNCLAIM_BATTERY_DEVICE,
        UNCLAIM_SCENE_CONTROLLER,
        ALMOST_PROGRESS,
        ALMOST_DONE,
        ALMOST_DONE_SCENE_CONTROLLER,
        WAKEUP_DISMISS,
        WAKEUP_OTA_START,
        WAKEUP_OTA_FINISH,
        OTA_LOW_BATTERY,
        BLE_SAVING,
        GENERIC_SAVING,
        GENERIC_SAVED,
        SCHEDULE_MIGRATION,
        SCHEDULE_CHECK_UP,
        SCHEDULE_APPLY,
        SCHEDULE_EDITION,
        SCHEDULE_REMOVE,
        REMOVING,
        DFU_RESTART,
        MULTIPLE_CLAIM,
        TOOLBAR_HELP,
        RETRY_SCHEDULE,
        BEHAVIORS_SAVING,
        RETRY_ASSOCIATION_SCENE_CONTROLLER,
        WAKE_UP_STANDALONE_CONFIG,
        STANDALONE_CONFIG_SAVING,
        WAKE_UP_TEST_MODE
    }

    @ViewById
    protected ProgressBar spinner;
    @ViewById
    protected ImageView imgheader;
    @ViewById
    protected TextView configuring;
    @ViewById
    protected ImageView image;
    @ViewById
    protected ProgressBar progress;
    @ViewById
    protected TextView saving;
    @ViewById
    protected TextView title;
    @ViewById
    protected TextView message;
    @ViewById(R.id.option_dismiss_claim)
    protected TextView optionDismissClaimButton;
    @ViewById(R.id.wake_up_text)
    protected TextView wakeUpText;
    @ViewById(R.id.wake_up_text_2_lines)
    protected TextView wakeUpText2Lines;
    @ViewById
    protected TextView broken_controller;
    @ViewById
    protected TextView unclaim;
    @ViewById
    protected TextView discard;
    @ViewById
    protected TextView close;
    @ViewById(R.id.close_full)
    protected TextView closeFull;
    @ViewById
    protected TextView unclaiming;
    @ViewById(R.id.retry)
    protected TextView retryButton;
    @ViewById(R.id.dismiss_overlay)
    protected TextView dismissOverlay;

    @ViewById(R.id.dismiss_failed)
    protected TextView dismissButton;

    //Message Title
    @ViewById(R.id.message_title)
    protected TextView messageTitle;

    // Overall progression overlay
    @ViewById(R.id.overlay_claim_progress)
    protected View overlayClaimProgress;

    @ViewById(R.id.title_claim_progress)
    protected TextView titleClaimProgressText;
    @ViewById(R.id.progress_claim)
    protected ProgressBar progressClaim;
    @ViewById(R.id.cancel_claim_progress)
    protected TextView cancelClaimProgressButton;
    @ViewById(R.id.center_title)
    protected TextView centerTitle;
    @ViewById(R.id.center_message)
    protected TextView centerMessage;
    @ViewById(R.id.message_claim_progress)
    protected TextView messageClaimProgressText;
    @ViewById(R.id.center_message_claim_progress)
    protected TextView centerMessageClaimProgressText;

    @ViewById(R.id.legacy_layout)
    protected View legacyLayout;

    @ViewById(R.id.retry_container)
    protected RelativeLayout retryContainer;

    /**
     * Fragment arguments are read from the fragment's argument Bundle. The setters further down
     * only change these fields or views on this instance.
     */
    @FragmentArg
    protected String messageArg;
    @FragmentArg
    protected String titleArg;
    @FragmentArg
    protected String actionProgressArg;
    /**
     * Inserted into formatted strings, such as the configuring text, the over-the-air messages,
     * the restart message and the schedule failure messages, and shown as the centred title while
     * saving or removing.
     */
    @FragmentArg
    protected String itemName;
    /**
     * Number of items in a multi-claim. A value of 1 selects the single-item texts and the timed
     * progress. Schedule failure messages also use it to work out how many items succeeded.
     */
    @FragmentArg
    protected int totalItems;
    @FragmentArg
    protected String descriptionArg;
    /**
     * Must be set before setupView runs, because switching on a null enum throws a
     * NullPointerException.
     */
    @FragmentArg
    protected OverlayType overlayType;
    /**
     * Only when true does the saving-over-BLE layout show the extra wait message under the item
     * name.
     */
    @FragmentArg
    protected boolean bleSavingPleaseWait = false;
    /**
     * Applied through setCancelable in setupView. The behaviour and error updates later force it
     * to true.
     */
    @FragmentArg
    protected boolean isCancelable = true;
    /**
     * Stops unclaim() from posting a second UnclaimEvent on repeated taps. Nothing in this class
     * sets it back to false.
     */
    private boolean isUnclaiming = false;

    private EventManager eventManager = new EventManager();
    /**
     * Holds the animator from the most recent startMockAnimationFor call, and stays null until one
     * runs.
     */
    private ObjectAnimator animator;

    /**
     * Base state for the behaviour-saving screens. It sets the texts from titleArg and
     * descriptionArg and hides almost everything. Callers then show the parts they need, such as
     * the retry container, the dismiss button or the progress bar.
     */
    private void prepareForBehaviors() {
        setTitle(titleArg);
        setMessage(descriptionArg);

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        retryContainer.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.GONE);
        centerMessage.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
    }

    /**
     * Base state for generic saving. It fills the title from titleArg, the message from messageArg
     * and the saving label from actionProgressArg, then shows the header image and progress bar.
     * Callers that need a different title assign titleArg before calling it.
     */
    private void prepareForGenericSaving() {
        title.setVisibility(View.VISIBLE);
        setTitle(titleArg);
        messageTitle.setVisibility(View.VISIBLE);
        setMessage(messageArg);
        progress.setVisibility(View.VISIBLE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.GONE);
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        setSaving(actionProgressArg);
        saving.setVisibility(View.VISIBLE);
        configuring.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        dismissOverlay.setVisibility(View.GONE);
        retryContainer.setVisibility(View.GONE);
    }

    /**
     * Shared base for the schedule screens. The spinner and the saving label stay visible until
     * processCompleted hides them.
     */
    private void prepareForSchedule() {
        imgheader.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        title.setGravity(Gravity.CENTER);
        message.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        saving.setVisibility(View.VISIBLE);
        retryContainer.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));
        centerTitle.setVisibility(View.GONE);
        centerMessage.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Changes only texts and visibility; it starts no progress animation.
     */
    private void setAlmostDoneWithProgress() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.GONE);
        message.setText(R.string.claim_battery_powered_detail);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Shows the item name as a centred title in place of the normal title and starts the timed
     * progress on the legacy bar.
     */
    private void setBleSaving() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));

        centerTitle.setVisibility(View.VISIBLE);
        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        centerTitle.setText(itemName);
        // When the flag is false the centre message is left as it was, not hidden.
        if (bleSavingPleaseWait) {
            centerMessage.setVisibility(View.VISIBLE);
            centerMessage.setText(R.string.wait_a_sec);
        }
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.VISIBLE);
        configuring.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        startMockAnimationFor(progress);
    }

    /**
     * The only setup that shows the full-width close button. Its click turns off the
     * keep-screen-on flag and posts DismissOverlayEvent, but it does not call dismiss() itself.
     */
    private void setClaimBatteryPowered() {
        title.setText(R.string.claim_battery_powered);
        message.setText(R.string.claim_battery_powered_detail);
        messageTitle.setVisibility(View.GONE);
        message.setGravity(Gravity.START);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        closeFull.setVisibility(View.VISIBLE);
    }

    /**
     * The restart screen has a title, a message naming itemName and a close button relabelled to
     * continue. Tapping it still runs close().
     */
    private void setDFURestart() {
        title.setVisibility(View.GONE);

        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.restart_device_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));

        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(getString(R.string.restart_device_message, itemName));

        close.setText(R.string.continue_text);
        close.setVisibility(View.VISIBLE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));

        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        imgheader.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * The timed fill starts at the same moment the saving state is shown.
     */
    private void setGenericSaving() {
        prepareForGenericSaving();
        startMockAnimationFor(progress);
    }

    /**
     * Switches from the legacy layout to the claim-progress layout. For a single item it shows
     * fixed texts and a timed fill. For several items the bar counts real items: with totalItems 4
     * the maximum becomes 4 and the bar starts at 1 of 4.
     */
    private void setMultipleClaim() {

        legacyLayout.setVisibility(View.GONE);
        overlayClaimProgress.setVisibility(View.VISIBLE);

        if (totalItems == 1) {
            titleClaimProgressText.setText(R.string.claim_single_claim_add);
            centerMessageClaimProgressText.setText(R.string.claim_single_claim__progress);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            cancelClaimProgressButton.setVisibility(View.INVISIBLE);
        } else {
            progressClaim.setMax(this.totalItems);
            setClaimProgressText(1, this.totalItems);
        }

        // The first tap posts CancelClaimEvent, shows the cancelling text and hides the button.
        cancelClaimProgressButton.setOnClickListener(view -> {
            eventManager.post(new CancelClaimEvent());
            centerMessageClaimProgressText.setText(R.string.claim_multi_claim_cancel_in_progress);
            cancelClaimProgressButton.setVisibility(View.GONE);
            // The listener is replaced with an empty one, so further taps cannot post
            // CancelClaimEvent again.
            cancelClaimProgressButton.setOnClickListener(v -> {
            });

        });

        // startMockAnimationFor resets the maximum to PROGRESS_MAX, so the single-item case never
        // uses the item count set above.
        if (totalItems == 1) {
            startMockAnimationFor(progressClaim);
        }
    }

    /**
     * Removal screen: the item name is the centred title and the unclaiming label is shown.
     */
    private void setRemoving() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));

        centerTitle.setVisibility(View.VISIBLE);
        FontUtils.applyFont(centerTitle, FontUtils.Fonts.LIGHT);
        centerTitle.setText(itemName);
        imgheader.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        image.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.VISIBLE);
        startMockAnimationFor(progress);
    }

    /**
     * Uses the schedule base, then sets the check-up texts. processCompleted later replaces them
     * with the result.
     */
    private void setScheduleCheckUp() {
        prepareForSchedule();

        title.setText(R.string.schedule_check_up);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        message.setText(R.string.saving_message);
        saving.setText(R.string.schedule_check_up_running);
    }

    /**
     * SCHEDULE_APPLY, SCHEDULE_EDITION and, through setScheduleRemove, SCHEDULE_REMOVE all start
     * from these texts. processCompleted still tells them apart by overlayType.
     */
    private void setScheduleEdition() {
        prepareForSchedule();

        title.setText(R.string.saving_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        message.setText(R.string.saving_message);
        saving.setText(R.string.saving_progress);
    }

    /**
     * Like the schedule base, but the title and wait message are centred and the saving label
     * shows the updating text.
     */
    private void setScheduleMigration() {
        title.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        progress.setBackgroundColor(getResources().getColor(R.color.white));

        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText(R.string.migrating_schedules);
        centerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_title_text_size));
        centerMessage.setVisibility(View.VISIBLE);
        centerMessage.setText(R.string.wait_a_sec);
        imgheader.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        saving.setVisibility(View.VISIBLE);
        saving.setText(R.string.updating);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wakeUpText.setVisibility(View.GONE);
        unclaim.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    private void setScheduleRemove() {
        setScheduleEdition();
    }

    /**
     * Restyles broken_controller as a filled rounded button, whose click posts DeviceBrokenEvent.
     * close becomes a plain dismiss link.
     */
    private void setUnclaimBatteryDevice() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(getString(R.string.wake_up_unclaim_sc_details));
        wakeUpText.setVisibility(View.VISIBLE);
        broken_controller.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        close.setBackground(null);
        broken_controller.setBackground(getResources().getDrawable(R.drawable.rounded_button));
        broken_controller.setTextColor(getResources().getColor(R.color.white));
        broken_controller.setAllCaps(false);
        broken_controller.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_detail_text_size));
        broken_controller.setVisibility(View.VISIBLE);
        close.setText(R.string.dismiss);
        close.setTextColor(getResources().getColor(R.color.main));
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Trash icon variant. The message is parsed from an HTML string resource. The unclaim button's
     * visibility is not changed here, and tapping it runs unclaim().
     */
    private void setUnclaimDevice() {
        imgheader.setVisibility(View.GONE);
        image.setImageResource(R.drawable.trash_icon_large);
        title.setText(R.string.unclaim_device);
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
        message.setText(Html.fromHtml(getString(R.string.unclaim_device_details)));
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        messageTitle.setVisibility(View.GONE);
        close.setBackground(null);
        close.setTextColor(getResources().getColor(R.color.main));
    }

    /**
     * Same texts as the battery-device unclaim, plus the device wake-up picture. close is shown
     * explicitly as a dismiss link.
     */
    private void setUnclaimSceneController() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(getString(R.string.wake_up_unclaim_sc_details));
        wakeUpText2Lines.setVisibility(View.GONE);
        broken_controller.setBackground(getResources().getDrawable(R.drawable.rounded_button));
        broken_controller.setTextColor(getResources().getColor(R.color.white));
        broken_controller.setAllCaps(false);
        broken_controller.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.overlay_detail_text_size));
        broken_controller.setVisibility(View.VISIBLE);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.wake_up_device));
        close.setText(R.string.dismiss);
        close.setTextColor(getResources().getColor(R.color.main));
        close.setBackground(null);
        close.setVisibility(View.VISIBLE);
    }

    /**
     * The message is an HTML string formatted with itemName.
     */
    private void setWakeUpForFinishOTA() {
        title.setText(R.string.wake_up_ota_finish);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_finish_details, itemName)));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * The title is drawn in red. Unlike the other over-the-air screens, this one does not change
     * wakeUpText's visibility.
     */
    private void setWakeUpForOtaLowBattery() {
        title.setText(R.string.wake_up_ota_low_battery);
        messageTitle.setVisibility(View.GONE);
        title.setTextColor(getResources().getColor(R.color.red));
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_low_battery_details, itemName)));
        image.setImageDrawable(getResources().getDrawable(R.drawable.low__batter__img));
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    private void setWakeUpForStartOTA() {
        title.setText(R.string.wake_up_ota_start);
        messageTitle.setVisibility(View.GONE);
        message.setText(Html.fromHtml(getString(R.string.wake_up_ota_start_details, itemName)));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.wake_up_device));
    }

    /**
     * Shows the unclaim wake-up texts with the single-line wake-up hint and no extra buttons.
     */
    private void setWakeUpWithDismiss() {
        title.setText(R.string.wake_up_unclaim);
        messageTitle.setVisibility(View.GONE);
        message.setText(getString(R.string.wake_up_unclaim_sc_details));
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Fills the bar from 0 to PROGRESS_MAX over PROGRESS_TOTAL_DURATION on a decelerating curve
     * that is not tied to any real work. The progress is reset first, so the animation always
     * starts from 0.
     */
    private void startMockAnimationFor(ProgressBar bar) {
        bar.setProgress(0);
        bar.setMax(PROGRESS_MAX);
        // Its start value is bar.getProgress(), which is 0 after the reset above.
        animator = ObjectAnimator.ofInt(bar, PROGRESS_PROPERTY_NAME, bar.getProgress(), PROGRESS_MAX);
        animator.setDuration(PROGRESS_TOTAL_DURATION);
        // The default DecelerateInterpolator follows 1-(1-t)^2: at t=0.5 the bar reads 750, and at
        // t=0.9 it reads 990.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    @AfterViews
    public void afterViews() {
        setupView();
    }

    /**
     * Bound by name to the broken_controller view.
     */
    @Click
    protected void broken_controller() {
        eventManager.post(new DeviceBrokenEvent());
    }

    /**
     * Handles the close button and is also the common exit path for dismiss_failed,
     * dismiss_overlay, onCancel and the claim dismiss buttons.
     */
    @Click
    public void close() {
        dismiss();
        // getActivity() returns null once the fragment is detached, so the keep-screen-on flag set
        // in onCreateDialog is cleared only while an activity is attached.
        if (getActivity() != null) {
            ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), false);
        }
        // Posted after dismissing, so listeners hear about it even though the dialog is already
        // gone.
        eventManager.post(new DismissOverlayEvent());
    }

    @Click
    public void closeFull() {
        if (getActivity() != null) {
            ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), false);
        }
        eventManager.post(new DismissOverlayEvent());
    }

    /**
     * Posts DiscardChangesEvent only. The dialog stays open.
     */
    @Click
    public void discard() {
        eventManager.post(new DiscardChangesEvent());
    }

    /**
     * Dismiss button inside the retry container. It behaves exactly like close().
     */
    @Click
    public void dismiss_failed() {
        close();
    }

    /**
     * Dismiss button shown by the saved and success states.
     */
    @Click
    public void dismiss_overlay() {
        close();
    }

    /**
     * Gives callers the animator from the latest timed fill, or null if none has started.
     */
    public ObjectAnimator getAnimator() {
        return animator;
    }

    /**
     * Sends an ACTION_VIEW intent for the support page, so whichever app handles web links opens
     * it.
     */
    public void getClaimHelp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://support.vendor.example/hc/en-us"));
        startActivity(intent);
    }

    /**
     * Returns the legacy bar while the legacy layout is visible. Once setMultipleClaim or
     * updateToFailClaimingDialog has hidden that layout, it returns the claim bar.
     */
    public ProgressBar getProgressBar() {
        if (legacyLayout.getVisibility() == View.VISIBLE) {
            return progress;
        } else {
            return progressClaim;
        }
    }

    /**
     * Cancelling by back press or an outside tap takes the same path as the close button, so
     * DismissOverlayEvent is posted in that case too.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        close();
    }

    /**
     * Uses a title-less full-screen dialog over a near-black background.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        dialog.getWindow().setBackgroundDrawableResource(R.color.black_92_opacity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Retaining the instance keeps this fragment object, with its fields and state, across
        // configuration changes.
        setRetainInstance(true);

        // Keeps the host activity's screen on while the overlay is up. close() and closeFull()
        // switch this off again.
        ScreenUtils.keepScreenON(TAG, getActivity().getWindow(), true);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void processCompleted(int numberOfErrors, String switchName) {
        itemName = switchName;
        processCompleted(numberOfErrors);
    }

    /**
     * Posted back to the main thread after 100 ms. With the null check in processCompleted, this
     * keeps retrying until the views are bound.
     */
    @UiThread(delay = 100)
    protected void processCompletedDelayed(final int numberOfErrors) {
        AviOnLogger.w(TAG, "processCompletedDelayed");
        processCompleted(numberOfErrors);
    }

    /**
     * RetryEvent carries overlayType so receivers can tell which overlay asked for the retry.
     */
    @Click
    public void retry() {
        eventManager.post(new RetryEvent(overlayType));
    }

    /**
     * Public so callers can switch an open overlay into the almost-done state.
     */
    public void setAlmostDone() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.claim_device_detail);
        message.setGravity(Gravity.LEFT);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
    }

    /**
     * Scene controller version of the almost-done state, with the two-line wake-up hint and the
     * scene controller picture.
     */
    public void setAlmostDoneSceneController() {
        title.setText(R.string.almost_done_title_step_1);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.claim_device_detail);
        message.setGravity(Gravity.LEFT);
        wakeUpText2Lines.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_scene_controller));
    }

    /**
     * Moves the claim bar and its counter text. For value 3 and total 5 the bar reads 3 of the
     * maximum and the text is formatted with (3, 5). The cancel button is hidden only when the
     * count reaches the total, as in 5 of 5.
     */
    public void setClaimProgressText(int value, int total) {
        // The animated setProgress overload exists only from API 24, so older devices jump
        // straight to the new value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressClaim.setProgress(value, true);
        } else {
            progressClaim.setProgress(value);
        }
        centerMessageClaimProgressText.setText(getResources().getString(R.string.claim_multi_claim_add_number, value, total));

        if (value == total) {
            cancelClaimProgressButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posted to the main thread, so it may be called from any thread.
     */
    @UiThread
    public void setImageOnLongClickListener(View.OnLongClickListener imageOnLongClickListener) {
        imgheader.setOnLongClickListener(imageOnLongClickListener);
    }

    /**
     * Takes the text as given. Null and empty strings are not filtered out here.
     */
    public void setMessage(String message) {
        this.message.setText(message);
    }

    /**
     * Second-step screen for scene controllers. Both close buttons are hidden, so no close button
     * remains on this screen.
     */
    public void setNewStepSceneController() {
        title.setText(R.string.almost_done);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.almost_done_message_step_1);
        message.setText(R.string.save_detail_step_2);
        message.setGravity(Gravity.LEFT);
        wakeUpText2Lines.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_scene_controller));
        close.setVisibility(View.GONE);
        closeFull.setVisibility(View.GONE);
    }

    /**
     * Error version of the scene controller step, with error texts and the same picture.
     */
    public void setRetryForWakeUpWithDismiss() {
        title.setText(R.string.save_title_step_error);
        messageTitle.setVisibility(View.GONE);
        message.setText(R.string.save_detail_step_error);
        message.setGravity(Gravity.LEFT);
        wakeUpText2Lines.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_scene_controller));
    }

    /**
     * Null or empty input leaves the saving label unchanged.
     */
    public void setSaving(String savingMessage) {
        if (savingMessage != null && !savingMessage.isEmpty()) {
            saving.setText(savingMessage);
        }
    }

    /**
     * Starts the behaviour save with the saving label and the timed fill on the legacy bar.
     */
    public void setSavingBehaviorsDialog() {
        prepareForBehaviors();

        saving.setText(R.string.saving_progress);
        progress.setVisibility(View.VISIBLE);
        saving.setVisibility(View.VISIBLE);

        startMockAnimationFor(progress);
    }

    /**
     * Like setMessage, it writes the text without checking it.
     */
    public void setTitle(String title) {
        this.title.setText(title);
    }

    /**
     * Switches the broken-controller unclaim screens into the in-progress state.
     */
    public void setUnclaiming() {
        close.setVisibility(View.GONE);
        broken_controller.setVisibility(View.GONE);
        unclaiming.setVisibility(View.VISIBLE);
    }

    /**
     * Motion-sensor wake-up screen. close is restyled as an uppercase cancel link.
     */
    public void setWakeUpForStandaloneConfig() {
        title.setText(R.string.almost_done_title_step_1);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.claim_device_detail);
        message.setGravity(Gravity.LEFT);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.product_motion_sensor_wake_up));
        image.setAdjustViewBounds(false);
        close.setBackground(null);
        close.setTextColor(getResources().getColor(R.color.main));
        close.setText(R.string.cancel);
        close.setAllCaps(true);
    }

    /**
     * Same as the standalone-config wake-up except for the detail message.
     */
    public void setWakeUpForTestMode() {
        title.setText(R.string.almost_done_title_step_1);
        messageTitle.setVisibility(View.VISIBLE);
        messageTitle.setText(R.string.claim_device_title);
        message.setText(R.string.wake_up_detail);
        message.setGravity(Gravity.LEFT);
        wakeUpText.setVisibility(View.VISIBLE);
        unclaim.setVisibility(View.GONE);
        configuring.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        discard.setVisibility(View.GONE);
        unclaiming.setVisibility(View.GONE);
        image.setImageDrawable(getResources().getDrawable(R.drawable.product_motion_sensor_wake_up));
        image.setAdjustViewBounds(false);
        close.setBackground(null);
        close.setTextColor(getResources().getColor(R.color.main));
        close.setText(R.string.cancel);
        close.setAllCaps(true);
    }

    /**
     * Builds the screen for overlayType. It can run more than once through setupViewDelayed, and
     * each run starts from the current field values and view state. RETRY_SCHEDULE and
     * TOOLBAR_HELP have no case here, so for them only the title, message and configuring
     * overrides below apply.
     */
    public void setupView() {
        // Cancelable is set first, from isCancelable, before any type-specific layout.
        setCancelable(isCancelable);
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);

        switch (overlayType) {
            case BATTERY:
                setClaimBatteryPowered();
                break;
            case UNCLAIM_BATTERY_DEVICE:
                setUnclaimBatteryDevice();
                break;
            case UNCLAIM_SCENE_CONTROLLER:
                setUnclaimSceneController();
                break;
            case UNCLAIM:
                setUnclaimDevice();
                break;
            case ALMOST_PROGRESS:
                setAlmostDoneWithProgress();
                break;
            case ALMOST_DONE:
                setAlmostDone();
                break;
            case ALMOST_DONE_SCENE_CONTROLLER:
                setAlmostDoneSceneController();
                break;
            case WAKEUP_DISMISS:
                setWakeUpWithDismiss();
                break;
            case WAKEUP_OTA_START:
                setWakeUpForStartOTA();
                break;
            case WAKEUP_OTA_FINISH:
                setWakeUpForFinishOTA();
                break;
            case OTA_LOW_BATTERY:
                setWakeUpForOtaLowBattery();
                break;
            case BLE_SAVING:
                setBleSaving();
                break;
            case GENERIC_SAVING:
                setGenericSaving();
                break;
            case GENERIC_SAVED:
                // Builds the saving layout and then switches straight to its finished state, so
                // the saved screen appears without an animation.
                prepareForGenericSaving();
                updateToGenericSaved(titleArg);
                break;
            case SCHEDULE_MIGRATION:
                setScheduleMigration();
                break;
            case SCHEDULE_CHECK_UP:
                setScheduleCheckUp();
                break;
            case SCHEDULE_APPLY:
            case SCHEDULE_EDITION:
                setScheduleEdition();
                break;
            case SCHEDULE_REMOVE:
                setScheduleRemove();
                break;
            case REMOVING:
                setRemoving();
                break;
            case DFU_RESTART:
                setDFURestart();
                break;
            case MULTIPLE_CLAIM:
                setMultipleClaim();
                break;
            case BEHAVIORS_SAVING:
                setSavingBehaviorsDialog();
                break;
            case RETRY_ASSOCIATION_SCENE_CONTROLLER:
                setRetryForWakeUpWithDismiss();
                break;
            case WAKE_UP_STANDALONE_CONFIG:
                setWakeUpForStandaloneConfig();
                break;
            case STANDALONE_CONFIG_SAVING:
                showSavingStandaloneConfig();
                break;
            case WAKE_UP_TEST_MODE:
                setWakeUpForTestMode();
                break;
        }

        // A non-empty titleArg or descriptionArg replaces whatever text the chosen setup set, so
        // arguments supplied by the caller always win.
        if (!StringUtils.isNullOrEmpty(titleArg)) {
            setTitle(titleArg);
        }
        if (!StringUtils.isNullOrEmpty(descriptionArg)) {
            setMessage(descriptionArg);
        }
        // The configuring text is refreshed on every run with itemName, even for types that keep
        // it hidden.
        configuring.setText(Html.fromHtml(getString(R.string.configuring_switch, itemName)));
    }

    /**
     * Rebuilds the screen on the main thread after 200 ms, using the current arguments.
     */
    @UiThread(delay = 200)
    public void setupViewDelayed() {
        setupView();
    }

    /**
     * Standalone-config saving: after the generic saving base, the message is replaced with the
     * stay-on-screen text and the timed fill starts.
     */
    public void showSavingStandaloneConfig() {
        // Assigned before prepareForGenericSaving reads it. Because it stays in the field, the
        // non-empty title override in setupView and any later setupView run reuse this text.
        titleArg = getString(R.string.saving_title);
        prepareForGenericSaving();
        messageTitle.setVisibility(View.VISIBLE);
        message.setText(R.string.stay_on_screen_for_a_few_moments);
        message.setGravity(Gravity.CENTER);
        startMockAnimationFor(progress);
    }

    /**
     * Guarded by isUnclaiming, so only the first tap posts UnclaimEvent and switches the buttons
     * to the unclaiming label.
     */
    @Click
    protected void unclaim() {
        if (!isUnclaiming) {
            isUnclaiming = true;
            eventManager.post(new UnclaimEvent());
            unclaim.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
            unclaiming.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the total stored in totalItems, so callers pass only the count done so far.
     */
    public void updateClaimProgress(int value) {
        setClaimProgressText(value, totalItems);
    }

    /**
     * Behaviour delete failure. It shows retry and dismiss and makes the dialog cancelable.
     */
    public void updateToDeleteErrorBehaviorsDialog() {
        prepareForBehaviors();

        retryContainer.setVisibility(View.VISIBLE);
        setTitle(getString(R.string.behavior_delete_title_fails));
        setMessage(getString(R.string.save_message_fails));

        // Once cancelable, a back press goes through onCancel to close(), so DismissOverlayEvent
        // is posted.
        setCancelable(true);
    }

    /**
     * Switches to the claim-progress layout and shows the failure texts, hiding the bar, the
     * counter and the cancel button.
     */
    public void updateToFailClaimingDialog(int numberOfErrors) {

        legacyLayout.setVisibility(View.GONE);
        overlayClaimProgress.setVisibility(View.VISIBLE);

        // A count of 0 or 1 selects the single-failure texts, and 2 or more selects the plural
        // ones.
        if (numberOfErrors <= 1) {
            titleClaimProgressText.setText(R.string.claim_fail_title);
            messageClaimProgressText.setText(R.string.claim_fail_message);
        } else {
            titleClaimProgressText.setText(R.string.claim_fail_title_multiple);
            messageClaimProgressText.setText(R.string.claim_fail_message_multiple);
        }

        centerMessageClaimProgressText.setVisibility(View.GONE);
        progressClaim.setVisibility(View.GONE);
        cancelClaimProgressButton.setVisibility(View.GONE);

        // Its listener is set here in code rather than by name binding, and it runs close().
        optionDismissClaimButton.setVisibility(View.VISIBLE);
        optionDismissClaimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * Keeps the layout as it is and adds error texts and the retry container, hiding the bar and
     * the saving label. It does not touch the animator.
     */
    public void updateToGenericSaveErrorDialog(String errorTitle, String errorMessage) {
        setTitle(errorTitle);
        setMessage(errorMessage);
        retryContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
    }

    /**
     * The saved text goes in the title, the message is hidden, and only the dismiss button
     * remains.
     */
    public void updateToGenericSaved(String savedMessage) {
        setTitle(savedMessage);
        dismissOverlay.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
    }

    /**
     * Returns the overlay to the saving state with a new title and restarts the timed fill from 0.
     */
    public void updateToGenericSavingDialog(String message) {
        // Assigned before prepareForGenericSaving, which copies titleArg into the title view.
        titleArg = message;
        prepareForGenericSaving();
        startMockAnimationFor(progress);
    }

    /**
     * Reports part of a multi-claim. For 2 successes out of 5 items the message is formatted with
     * (2, 5), and the dismiss button runs close().
     */
    public void updateToPartialSuccessMultipleClaimingDialog(int successes, int items) {
        titleClaimProgressText.setText(R.string.claim_multi_claim_added_partial);
        messageClaimProgressText.setText(getResources().getString(R.string.claim_multi_claim_add_number_added_partial, successes, items));

        centerMessageClaimProgressText.setVisibility(View.GONE);
        progressClaim.setVisibility(View.GONE);
        cancelClaimProgressButton.setVisibility(View.GONE);

        optionDismissClaimButton.setVisibility(View.VISIBLE);
        optionDismissClaimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * Behaviour save failure, built like the delete failure but with the save title.
     */
    public void updateToSaveErrorBehaviorsDialog() {
        prepareForBehaviors();

        retryContainer.setVisibility(View.VISIBLE);
        setTitle(getString(R.string.behavior_save_title_fails));
        setMessage(getString(R.string.save_message_fails));

        setCancelable(true);
    }

    /**
     * Success state for behaviours, where the dismiss button closes the overlay.
     */
    public void updateToSavedBehaviorsDialog() {
        prepareForBehaviors();

        dismissOverlay.setVisibility(View.VISIBLE);
        setTitle(getString(R.string.changes_applied_title));
        setMessage(getString(R.string.behavior_saved_changes_details));

        setCancelable(true);//Allow dismiss the overlay
    }

    /**
     * Standalone-config success: the title is set and only the dismiss button is shown.
     */
    public void updateToSavedStandaloneConfig() {
        setTitle(getString(R.string.changes_applied_title));
        dismissOverlay.setVisibility(View.VISIBLE);
        messageTitle.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        saving.setVisibility(View.GONE);
    }

    /**
     * Same steps as showSavingStandaloneConfig, with the title supplied by the caller.
     */
    public void updateToSavingStandaloneConfig(String title) {
        titleArg = title;
        prepareForGenericSaving();
        messageTitle.setVisibility(View.VISIBLE);
        message.setText(R.string.stay_on_screen_for_a_few_moments);
        message.setGravity(Gravity.CENTER);
        startMockAnimationFor(progress);
    }

    /**
     * Full multi-claim success. The message is formatted with totalItems, and the dismiss button
     * runs close().
     */
    public void updateToSuccessMultipleClaimingDialog() {
        titleClaimProgressText.setText(R.string.claim_multi_claim_added_ok);
        messageClaimProgressText.setText(getResources().getString(R.string.claim_multi_claim_add_number_added_ok, totalItems));
        centerMessageClaimProgressText.setVisibility(View.GONE);
        progressClaim.setVisibility(View.GONE);
        cancelClaimProgressButton.setVisibility(View.GONE);

        optionDismissClaimButton.setVisibility(View.VISIBLE);
        optionDismissClaimButton.setOnClickListener(v -> close());
    }

    /**
     * Runs on the main thread and may be called before the views exist. Apart from the null check,
     * it always hides the saving label and spinner and centres the message, but only the three
     * schedule types change their texts and buttons.
     */
    @UiThread
    public void processCompleted(int numberOfErrors) {
        AviOnLogger.i(TAG, "processCompleted");

        //Not ready yet, let try again...
        if (saving == null) {
            // The delayed call comes back here after 100 ms, so the result is shown once the
            // saving view is bound.
            processCompletedDelayed(numberOfErrors);
        } else {
            saving.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            message.setGravity(Gravity.CENTER);

            // Any non-zero count, negative ones included, counts as an error.
            boolean hasErrors = numberOfErrors != 0;

            switch (overlayType) {
                case SCHEDULE_CHECK_UP:

                    dismissOverlay.setVisibility(View.VISIBLE);

                    if (hasErrors) {
                        setTitle(getString(R.string.schedule_check_up_fail_title));
                        setMessage(getString(R.string.schedule_check_up_fail_message, itemName));

                    } else {
                        setTitle(getString(R.string.schedule_check_up_success));
                        message.setVisibility(View.GONE);
                    }
                    break;
                case SCHEDULE_APPLY:
                case SCHEDULE_EDITION:
                    if (hasErrors) {
                        setTitle(getString(R.string.schedule_update_title_fails));
                        // The succeeded count is totalItems minus errors. With totalItems 5 and 2
                        // errors, the message gets "3", "2" and itemName.
                        setMessage(getString(R.string.schedule_update_message_fails, String.valueOf(totalItems - numberOfErrors), String.valueOf(numberOfErrors), itemName));
                        retryContainer.setVisibility(View.VISIBLE);

                        retryButton.setVisibility(View.VISIBLE);
                        dismissButton.setVisibility(View.VISIBLE);

                    } else {
                        setTitle(getString(R.string.changes_applied_title));
                        setMessage(getString(R.string.schedule_changes_applied));
                        dismissOverlay.setVisibility(View.VISIBLE);
                    }
                    break;
                case SCHEDULE_REMOVE:
                    if (hasErrors) {
                        setTitle(getString(R.string.schedule_remove_title_fails));
                        setMessage(getString(R.string.schedule_remove_message_fails));
                        retryContainer.setVisibility(View.VISIBLE);

                        retryButton.setVisibility(View.VISIBLE);
                        dismissButton.setVisibility(View.VISIBLE);

                    } else {
                        setTitle(getString(R.string.changes_applied_title));
                        setMessage(getString(R.string.schedule_changes_applied));
                        dismissOverlay.setVisibility(View.VISIBLE);
                    }
                    break;
                // Types outside the schedule flows keep their texts, with only the saving label
                // and spinner hidden.
                default:
                    break;
            }
        }
    }
}
