/*
 * Keeps at most one overlay progress dialog and moves it through show, update and hide steps for
 * save, delete, claim, schedule and configuration flows. Most show methods dismiss and replace the
 * held dialog; the behavior and schedule variants instead reuse a held one and only refresh its
 * view. Update methods forward to the held dialog only when it is visible, and some only when it
 * is also resumed, so calls made with nothing on screen do nothing. Hiding goes through
 * hideDialogWithTime and notifyFinish, which dismiss the dialog, clear the single shared reference
 * and run the caller's callback after a delay. Most entry points are moved to the main thread by
 * AndroidAnnotations, some with extra delays.
 */
package com.alvafen.app.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alvafen.R;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class OverlayDialogHelper implements Subscriber
{
    private static String TAG = OverlayDialogHelper.class.getSimpleName();

    /**
     * The only dialog the helper tracks; null means none is held. Show methods assign it, and
     * notifyFinish and hideGenericDialogImmediate set it back to null. dismissHeldDialog dismisses
     * without clearing it because its callers overwrite it right after.
     */
    private OverlayDialog overlayDialog;

    /**
     * Default title for the no-argument saving show and for both saving updates, injected from
     * resources by AndroidAnnotations.
     */
    @StringRes(R.string.saving_title)
    protected String savingTitle;

    @StringRes(R.string.changes_applied_title)
    protected String savedTitle;

    /**
     * Used together with saveErrorMessage by the no-argument updateToGenericSaveErrorDialog.
     */
    @StringRes(R.string.changes_applied_error_title)
    protected String saveErrorTitle;

    @StringRes(R.string.save_message_fails)
    protected String saveErrorMessage;

    /**
     * Runs when a hide finishes. callCallback runs it on a background thread, so implementations
     * that touch views have to post back to the main thread themselves.
     */
    public abstract static class DialogCallback
    {
        public abstract void onFinish();
    }

    /**
     * Dismisses with state loss allowed, so a hide that arrives after the host saved its state
     * does not throw. The callback runs 500 ms later on a background thread. The reference is
     * cleared at once on the calling thread.
     */
    final void notifyFinish(DialogCallback cb)
    {
        AviOnLogger.d(TAG, "notifyFinish: overlayDialog null: " + (overlayDialog == null));

        // A null reference still reaches callCallback, so the caller's callback runs even when no
        // dialog is held, for example after an earlier hide already cleared it.
        if (overlayDialog != null)
        {
            overlayDialog.dismissAllowingStateLoss();
            callCallback(cb);
            clearReference();
        } else
        {
            callCallback(cb);
        }
    }

    /**
     * The delay and thread switch come from the AndroidAnnotations generated subclass. A null
     * callback, as passed by hideDialog(), is skipped.
     */
    @Background(delay = 500)
    protected void callCallback(final DialogCallback finishCallback)
    {
        if (finishCallback != null)
        {
            AviOnLogger.d(TAG, "callCallback");
            finishCallback.onFinish();
        }
    }

    protected void clearReference()
    {
        overlayDialog = null;
    }


    /**
     * Dismisses without clearing the field. The show methods that call it assign a new dialog
     * right after, so the old one leaves the screen before the new one is shown under the same
     * tag.
     */
    private void dismissHeldDialog()
    {
        if (overlayDialog != null)
        {
            overlayDialog.dismissAllowingStateLoss();
        }
    }

    public void hideDialog(final DialogCallback callback)
    {
        // A zero wait means a visible dialog is finished at once, or after its progress bar has
        // been filled.
        hideDialogWithTime(callback, 0);
    }

    /**
     * Adds a 500 ms hold before finishing. With the 500 ms delays on hideDialogWithTime and
     * callCallback, a visible dialog's callback runs about 1500 ms after this call.
     */
    public void hideDialogSafeMode(final DialogCallback callback)
    {
        hideDialogWithTime(callback, 500);
    }

    /**
     * Runs on the main thread 500 ms after the call. A positive wait posts notifyFinish after that
     * many milliseconds. A zero wait with a running progress animator fills the bar first;
     * otherwise notifyFinish runs at once. A dialog that is held but not visible is still
     * dismissed and cleared through the outer else branch.
     */
    @UiThread(delay = 500)
    public void hideDialogWithTime(final DialogCallback callback, int finishBlockingTimeMs)
    {
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            AviOnLogger.d(TAG, "hideDialogWithTime: overlayDialog visible...");

            if (finishBlockingTimeMs > 0)
            {
                // The no-argument Handler binds to the current thread's Looper, which is the main
                // thread here because the annotation runs the method there.
                Handler handler = new Handler();
                handler.postDelayed(() -> notifyFinish(callback), finishBlockingTimeMs);
            } else
            {
                ObjectAnimator anim = overlayDialog.getAnimator();
                if (anim != null && anim.isRunning())
                {
                    // Fast-forward the running progress to the end before dismissing
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Example: with progress at 400, the old animator is cancelled after 100 ms
                    // and the bar animates from 400 to 1000 over 1000 ms. The callback then runs
                    // about 500 + 100 + 1000 + 500 = 2100 ms after hideDialog was called.
                    handler.postDelayed(() -> {

                        // Cancelling the dialog's own animator first keeps two animators from
                        // writing the same progress property at once.
                        anim.cancel();
                        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(overlayDialog.getProgressBar(), "progress", overlayDialog.getProgressBar().getProgress(), 1000);
                        objectAnimator.setDuration(1000);
                        objectAnimator.addListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                // Both the end and the cancel paths finish the hide, so a fill
                                // animation stopped early still dismisses the dialog and reaches
                                // the callback.
                                notifyFinish(callback);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {
                                notifyFinish(callback);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {

                            }

                        });
                        objectAnimator.start();

                    }, 100);

                } else
                {
                    notifyFinish(callback);
                }
            }
        } else
        {
            notifyFinish(callback);
        }
    }

    /**
     * Waits 500 ms on the main thread before forwarding, while the overload with a message
     * forwards at once. Both do nothing when no dialog is held.
     */
    @UiThread(delay = 500)
    public void processCompleted(int timeMsToFinish)
    {
        if (overlayDialog != null)
        {
            overlayDialog.processCompleted(timeMsToFinish);
        }
    }

    @UiThread
    public void processCompleted(int timeMsToFinish, String message)
    {
        if (overlayDialog != null)
        {
            overlayDialog.processCompleted(timeMsToFinish, message);
        }
    }

    /**
     * Builds a dialog only when none is held. When one is held, the type, texts and cancelable
     * flag passed here are ignored and the existing dialog only re-runs its view setup. That
     * happens at once if the dialog is already added to its fragment manager, and through
     * setupViewDelayed if it is not.
     */
    @UiThread
    public void showBehaviorDialog(FragmentManager fragmentManager, OverlayDialog.OverlayType overlayType, String title, String description, boolean cancelable)
    {
        if (overlayDialog == null)
        {
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(overlayType)
                    .isCancelable(cancelable)
                    .titleArg(title)
                    .descriptionArg(description)
                    .build();

            // show commits a fragment transaction, so the dialog is not added, and isVisible
            // reports false, until that transaction has run.
            overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        } else
        {
            if (overlayDialog.isAdded())
            {
                overlayDialog.setupView();
            }
            else
            {
                overlayDialog.setupViewDelayed();
            }
        }
    }

    /**
     * Same as showBehaviorDialog, but run on the main thread 1000 ms after the call.
     */
    @UiThread(delay = 1000)
    public void showBehaviorDialogWithDelay(FragmentManager fragmentManager, OverlayDialog.OverlayType overlayType, String title, String description, boolean cancelable)
    {
        showBehaviorDialog(fragmentManager, overlayType, title, description, cancelable);
    }

    @UiThread
    public void showDeleteDialog(FragmentManager fragmentManager, String itemName)
    {
        // Dismisses a dialog that is already held before replacing the reference. All show
        // methods use the same fragment tag.
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.REMOVING)
                .itemName(itemName)
                .isCancelable(false)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showGenericSavedDialog(FragmentManager fragmentManager, String message)
    {
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.GENERIC_SAVED)
                .titleArg(message)
                .isCancelable(true)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showGenericSavingDialog(FragmentManager fragmentManager, String title, String message, String actionProgress, boolean cancelable)
    {
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.GENERIC_SAVING)
                .titleArg(title)
                .messageArg(message)
                .actionProgressArg(actionProgress)
                .isCancelable(cancelable)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showGenericSavingDialog(FragmentManager fragmentManager, String title, boolean cancelable)
    {
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.GENERIC_SAVING)
                .titleArg(title)
                .isCancelable(cancelable)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showGenericSavingDialog(FragmentManager fragmentManager)
    {
        // Uses the resource saving title and a non-cancelable dialog.
        showGenericSavingDialog(fragmentManager, savingTitle, false);
    }

    @UiThread
    public void showMultipleClaimingDialog(FragmentManager fragmentManager, int totalSegments)
    {
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.MULTIPLE_CLAIM)
                .totalItems(totalSegments)
                .isCancelable(false)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showSavingDialog(FragmentManager fragmentManager, String text)
    {
        // Passes false for both flags, the same as showSavingDialogNonCancelable.
        showSavingDialog(fragmentManager, text, false, false);
    }

    @UiThread
    public void showSavingDialog(FragmentManager fragmentManager, String text, boolean pleaseTurnOnScreen, boolean cancelable)
    {
        dismissHeldDialog();
        // The text goes into the item name argument, not the title, and pleaseTurnOnScreen becomes
        // the bleSavingPleaseWait argument.
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.BLE_SAVING)
                .itemName(text)
                .bleSavingPleaseWait(pleaseTurnOnScreen)
                .isCancelable(cancelable)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    @UiThread
    public void showSavingDialogNonCancelable(FragmentManager fragmentManager, String text)
    {
        showSavingDialog(fragmentManager, text, false, false);
    }

    @UiThread
    public void showSavingStandaloneDialog(FragmentManager fragmentManager)
    {
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.STANDALONE_CONFIG_SAVING)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    /**
     * Reuses a held dialog the same way showBehaviorDialog does and ignores the new count; a fresh
     * dialog is built only when none is held. The whole call runs 200 ms late.
     */
    @UiThread(delay = 200)
    public void showScheduleApplyDialog(FragmentManager fragmentManager, int totalSchedules)
    {
        if (overlayDialog == null)
        {
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(OverlayDialog.OverlayType.SCHEDULE_APPLY)
                    .totalItems(totalSchedules)
                    .isCancelable(false)
                    .build();

            overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        } else
        {
            if (overlayDialog.isAdded())
            {
                overlayDialog.setupView();
            }
            else
            {
                overlayDialog.setupViewDelayed();
            }
        }
    }

    /**
     * Same reuse rule as showScheduleApplyDialog, without the delay.
     */
    @UiThread
    public void showScheduleEditDialog(FragmentManager fragmentManager, int totalSchedules)
    {
        if (overlayDialog == null)
        {
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(OverlayDialog.OverlayType.SCHEDULE_EDITION)
                    .totalItems(totalSchedules)
                    .isCancelable(false)
                    .build();

            overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        } else
        {
            if (overlayDialog.isAdded())
            {
                overlayDialog.setupView();
            }
            else
            {
                overlayDialog.setupViewDelayed();
            }
        }
    }

    /**
     * Same reuse rule as showScheduleApplyDialog, without the delay.
     */
    @UiThread
    public void showScheduleRemoveDialog(FragmentManager fragmentManager, int totalSchedules)
    {
        if (overlayDialog == null)
        {
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(OverlayDialog.OverlayType.SCHEDULE_REMOVE)
                    .totalItems(totalSchedules)
                    .isCancelable(false)
                    .build();

            overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        } else
        {
            if (overlayDialog.isAdded())
            {
                overlayDialog.setupView();
            }
            else
            {
                overlayDialog.setupViewDelayed();
            }
        }
    }

    @UiThread
    public void showScheduleRepairDialog(FragmentManager fragmentManager)
    {
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.SCHEDULE_CHECK_UP)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
    }

    /**
     * Replaces any held dialog and hands the long-click listener to the new instance once show has
     * been requested.
     */
    @UiThread
    public void showWakeUpForStandaloneConfigDialog(FragmentManager fragmentManager, View.OnLongClickListener onLongClickListener)
    {
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.WAKE_UP_STANDALONE_CONFIG)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        overlayDialog.setImageOnLongClickListener(onLongClickListener);
    }

    @UiThread
    public void showWakeUpForTestModeDialog(FragmentManager fragmentManager, View.OnLongClickListener onLongClickListener)
    {
        dismissHeldDialog();
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.WAKE_UP_TEST_MODE)
                .build();

        overlayDialog.show(fragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID");
        overlayDialog.setImageOnLongClickListener(onLongClickListener);
    }

    @UiThread
    public void updateClaimingDialogToFail(int numberOfErrors)
    {
        // Needs the held dialog to be visible. Otherwise the call is dropped and nothing is queued
        // for later.
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            overlayDialog.updateToFailClaimingDialog(numberOfErrors);
        }
    }

    @UiThread
    public void updateMultipleClaimingDialogToPartialSuccess(int totalSegmentsClaimed, int numberOfErrors)
    {
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            overlayDialog.updateToPartialSuccessMultipleClaimingDialog(totalSegmentsClaimed, numberOfErrors);
        }
    }

    @UiThread
    public void updateMultipleClaimingDialogToSuccess()
    {
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            overlayDialog.updateToSuccessMultipleClaimingDialog();
        }
    }

    @UiThread
    public void updateProgressText(int numberOfSegmentsClaimed)
    {
        // Also needs the dialog to be resumed, a stricter gate than the claiming result updates
        // above use.
        if (overlayDialog != null && overlayDialog.isVisible() && overlayDialog.isResumed())
        {
            overlayDialog.updateClaimProgress(numberOfSegmentsClaimed);
        }
    }

    @UiThread
    public void updateToBehaviorDeleteErrorDialog()
    {
        // Same visible-and-resumed gate as updateProgressText, which applies to all three behavior
        // result updates.
        if (overlayDialog != null && overlayDialog.isVisible() && overlayDialog.isResumed())
        {
            overlayDialog.updateToDeleteErrorBehaviorsDialog();
        }
    }

    @UiThread
    public void updateToBehaviorSaveErrorDialog()
    {
        if (overlayDialog != null && overlayDialog.isVisible() && overlayDialog.isResumed())
        {
            overlayDialog.updateToSaveErrorBehaviorsDialog();
        }
    }

    @UiThread
    public void updateToBehaviorSavedDialog()
    {
        if (overlayDialog != null && overlayDialog.isVisible() && overlayDialog.isResumed())
        {
            overlayDialog.updateToSavedBehaviorsDialog();
        }
    }

    @UiThread
    public void updateToGenericSavedDialog(String message)
    {
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            overlayDialog.updateToGenericSaved(message);
        }
    }

    /**
     * Forwards after 1000 ms on the main thread, so the visibility check happens at that later
     * moment rather than at call time.
     */
    @UiThread(delay = 1000)
    public void updateToGenericSavedDialogWithDelay(String message)
    {
        updateToGenericSavedDialog(message);
    }

    @UiThread
    public void updateToGenericSavedDialog()
    {
        // Uses the resource saved title as the message.
        updateToGenericSavedDialog(savedTitle);
    }

    @UiThread
    public void updateToGenericSavingDialog()
    {
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            overlayDialog.updateToGenericSavingDialog(savingTitle);
        }
    }

    @UiThread
    public void updateToSavedStandaloneDialog(FragmentManager fragmentManager)
    {
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            overlayDialog.updateToSavedStandaloneConfig();
        }
    }

    @UiThread
    public void updateToSavingStandaloneDialog(FragmentManager fragmentManager)
    {
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            overlayDialog.updateToSavingStandaloneConfig(savingTitle);
        }
    }

    /**
     * Fills in the resource error title and message.
     */
    @UiThread
    public void updateToGenericSaveErrorDialog()
    {
        updateToGenericSaveErrorDialog(saveErrorTitle, saveErrorMessage);
    }

    @UiThread
    public void updateToGenericSaveErrorDialog(String title, String message)
    {
        if (overlayDialog != null)
        {
            // Logs the dialog's state whenever one is held, which shows why an update was skipped;
            // the update itself needs visibility only.
            AviOnLogger.d(TAG, "updateToGenericSaveErrorDialog isVisible " + overlayDialog.isVisible() + " isResumed " + overlayDialog.isResumed());

            if (overlayDialog.isVisible())
            {
                overlayDialog.updateToGenericSaveErrorDialog(title, message);
            }
        }
    }

    /**
     * Runs on the calling thread with no delay and no callback. It uses plain dismiss, so unlike
     * notifyFinish it throws if the host has already saved its state. The reference is cleared
     * only when the dialog was visible.
     */
    public void hideGenericDialogImmediate()
    {
        if (overlayDialog != null && overlayDialog.isVisible())
        {
            overlayDialog.dismiss();
            overlayDialog = null;
        }
    }

    public void hideDialog()
    {
        // Hides without a callback; the null passes through to callCallback, which skips it.
        hideDialog(null);
    }

    /**
     * Returns false as soon as the dialog is dismissed.
     */
    public boolean isShowingDialog()
    {
        // A dialog whose show transaction has not run yet also reports false, since it is not yet
        // visible.
        return overlayDialog != null && overlayDialog.isVisible();
    }

}
