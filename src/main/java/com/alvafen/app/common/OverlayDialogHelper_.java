/*
 * OverlayDialogHelper_ subclasses OverlayDialogHelper and wraps each inherited dialog method in a
 * task that calls the same method on the superclass, passing the same arguments. Instances are
 * made through getInstance_, which loads four localized strings from the given context into
 * inherited fields before any dialog call. rebind later swaps the context and reloads them. The
 * delays differ per method: 200 ms for showScheduleApplyDialog, 500 ms for hideDialogWithTime and
 * the one-argument processCompleted, 1000 ms for the two WithDelay methods, and none for the rest.
 * So tasks can run in a different order from the calls that queued them.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alvafen.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Each overridden call returns at once and runs the inherited behaviour later. Dialog calls are
 * posted to the main thread, with a fixed delay per method. callCallback instead runs on a
 * background worker after 500 ms. Callers must not expect the dialog state to have changed when
 * a call returns.
 */
public final class OverlayDialogHelper_ extends OverlayDialogHelper {

	/**
	 * Read only by init, to reach resources; replaced by rebind, so it holds whichever context was
	 * bound last.
	 */
	private Context context;

	/**
	 * Private, so construction goes through getInstance_; init runs here so the four inherited
	 * string fields are filled before any dialog method can be queued.
	 */
	private OverlayDialogHelper_(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Builds a new instance on every call with no caching, so two callers never share the dialog
	 * state kept in the inherited fields.
	 */
	public static OverlayDialogHelper_ getInstance_(Context context) {
		return new OverlayDialogHelper_(context);
	}

	/**
	 * Overwrites the inherited title and message fields with strings resolved against the current
	 * context, so their language and configuration follow whichever context was passed last.
	 * Calling it again simply replaces the previous values.
	 */
	private void init() {
		Resources resources = context.getResources();
		savingTitle = resources.getString(R.string.saving_title);
		savedTitle = resources.getString(R.string.changes_applied_title);
		saveErrorTitle = resources.getString(R.string.changes_applied_error_title);
		saveErrorMessage = resources.getString(R.string.save_message_fails);
	}

	@Override
	protected void callCallback(final DialogCallback dialogCallback) {
		// The work is queued with a 500 ms wait and runs off the main thread, so the callback
		// starts at least half a second after this call returns and not on the UI thread.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    OverlayDialogHelper_.super.callCallback(dialogCallback);
                } catch (Throwable e) {
                    // A failure inside the inherited callback is handed to the process-wide
                    // default handler with the worker thread, so it is reported like any uncaught
                    // exception instead of being lost inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
	}

	/**
	 * The 500 ms wait here comes before the inherited method starts, so any timing the inherited
	 * method drives from hideDelayNoAnimation is counted from that later point.
	 */
	@Override
	public void hideDialogWithTime(final DialogCallback dialogCallback, final int hideDelayNoAnimation) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.hideDialogWithTime(dialogCallback, hideDelayNoAnimation);
            }
        }, 500L);
	}

	/**
	 * This two-argument overload runs with no added delay, while the one-argument overload further
	 * down waits 500 ms; switching between them changes when completion is shown.
	 */
	@Override
	public void processCompleted(final int fails, final String affectedItem) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.processCompleted(fails, affectedItem);
            }
        }, 0L);
	}

	/**
	 * Unlike every other public method here, this runs at once on the calling thread. Tasks
	 * already queued read the inherited fields only when they run, so they pick up the rebound
	 * strings if they run after this call.
	 */
	public void rebind(Context context) {
		this.context = context;
		init();
	}

	/**
	 * The arguments are captured as finals and handed over when the task runs. The FragmentManager
	 * is therefore used at run time, not at call time.
	 */
	@Override
	public void showBehaviorDialog(final FragmentManager fragmentManager, final OverlayDialog.OverlayType overlayType, final String title, final String echoItemName, final boolean isCancelable) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showBehaviorDialog(fragmentManager, overlayType, title, echoItemName, isCancelable);
            }
        }, 0L);
	}

	/**
	 * Runs about one second after the call. If this is followed at once by a zero-delay update
	 * such as updateToBehaviorSavedDialog, the update runs roughly 1000 ms before the dialog is
	 * shown.
	 */
	@Override
	public void showBehaviorDialogWithDelay(final FragmentManager fragmentManager, final OverlayDialog.OverlayType overlayType, final String title, final String echoItemName, final boolean isCancelable) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showBehaviorDialogWithDelay(fragmentManager, overlayType, title, echoItemName, isCancelable);
            }
        }, 1000L);
	}

	/**
	 * Zero-delay calls still go through the main-thread queue; made in sequence, they run in the
	 * order they were called.
	 */
	@Override
	public void showDeleteDialog(final FragmentManager fragmentManager, final String echoName) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showDeleteDialog(fragmentManager, echoName);
            }
        }, 0L);
	}

	@Override
	public void showGenericSavedDialog(final FragmentManager fragmentManager, final String title) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showGenericSavedDialog(fragmentManager, title);
            }
        }, 0L);
	}

	@Override
	public void showGenericSavingDialog(final FragmentManager fragmentManager) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showGenericSavingDialog(fragmentManager);
            }
        }, 0L);
	}

	@Override
	public void showMultipleClaimingDialog(final FragmentManager fragmentManager, final int total) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showMultipleClaimingDialog(fragmentManager, total);
            }
        }, 0L);
	}

	@Override
	public void showSavingDialog(final FragmentManager fragmentManager, final String title) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showSavingDialog(fragmentManager, title);
            }
        }, 0L);
	}

	@Override
	public void showSavingDialogNonCancelable(final FragmentManager fragmentManager, final String title) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showSavingDialogNonCancelable(fragmentManager, title);
            }
        }, 0L);
	}

	@Override
	public void showSavingStandaloneDialog(final FragmentManager supportFragmentManager) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showSavingStandaloneDialog(supportFragmentManager);
            }
        }, 0L);
	}

	/**
	 * The only method with a 200 ms wait. A zero-delay call made straight after this one, such as
	 * showScheduleEditDialog, will run first.
	 */
	@Override
	public void showScheduleApplyDialog(final FragmentManager supportFragmentManager, final int count) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showScheduleApplyDialog(supportFragmentManager, count);
            }
        }, 200L);
	}

	@Override
	public void showScheduleEditDialog(final FragmentManager supportFragmentManager, final int count) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showScheduleEditDialog(supportFragmentManager, count);
            }
        }, 0L);
	}

	@Override
	public void showScheduleRemoveDialog(final FragmentManager supportFragmentManager, final int count) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showScheduleRemoveDialog(supportFragmentManager, count);
            }
        }, 0L);
	}

	@Override
	public void showScheduleRepairDialog(final FragmentManager supportFragmentManager) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showScheduleRepairDialog(supportFragmentManager);
            }
        }, 0L);
	}

	@Override
	public void showWakeUpForStandaloneConfigDialog(final FragmentManager supportFragmentManager, final View.OnLongClickListener onLongClickListener) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showWakeUpForStandaloneConfigDialog(supportFragmentManager, onLongClickListener);
            }
        }, 0L);
	}

	@Override
	public void showWakeUpForTestModeDialog(final FragmentManager supportFragmentManager, final View.OnLongClickListener onLongClickListener) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showWakeUpForTestModeDialog(supportFragmentManager, onLongClickListener);
            }
        }, 0L);
	}

	/**
	 * Like the other update methods, this changes the dialog only once the queued task runs, so an
	 * update queued before its show call has run can reach the superclass before the dialog
	 * exists.
	 */
	@Override
	public void updateClaimingDialogToFail(final int total) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateClaimingDialogToFail(total);
            }
        }, 0L);
	}

	@Override
	public void updateMultipleClaimingDialogToPartialSuccess(final int okProcess, final int failProcess) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateMultipleClaimingDialogToPartialSuccess(okProcess, failProcess);
            }
        }, 0L);
	}

	@Override
	public void updateMultipleClaimingDialogToSuccess() {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateMultipleClaimingDialogToSuccess();
            }
        }, 0L);
	}

	/**
	 * Each progress value is queued as its own task with no delay, so rapid calls arrive at the
	 * superclass one by one, in call order.
	 */
	@Override
	public void updateProgressText(final int current) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateProgressText(current);
            }
        }, 0L);
	}

	@Override
	public void updateToBehaviorDeleteErrorDialog() {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToBehaviorDeleteErrorDialog();
            }
        }, 0L);
	}

	@Override
	public void updateToBehaviorSaveErrorDialog() {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToBehaviorSaveErrorDialog();
            }
        }, 0L);
	}

	@Override
	public void updateToBehaviorSavedDialog() {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToBehaviorSavedDialog();
            }
        }, 0L);
	}

	@Override
	public void updateToGenericSaveErrorDialog() {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToGenericSaveErrorDialog();
            }
        }, 0L);
	}

	@Override
	public void updateToGenericSavedDialog() {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToGenericSavedDialog();
            }
        }, 0L);
	}

	/**
	 * Shares the one-second wait with showBehaviorDialogWithDelay. Both are queued relative to
	 * their own call time, so two calls made close together run in call order about a second
	 * later.
	 */
	@Override
	public void updateToGenericSavedDialogWithDelay(final String title) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToGenericSavedDialogWithDelay(title);
            }
        }, 1000L);
	}

	@Override
	public void updateToGenericSavingDialog() {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToGenericSavingDialog();
            }
        }, 0L);
	}

	@Override
	public void updateToSavedStandaloneDialog(final FragmentManager supportFragmentManager) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToSavedStandaloneDialog(supportFragmentManager);
            }
        }, 0L);
	}

	@Override
	public void updateToSavingStandaloneDialog(final FragmentManager supportFragmentManager) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToSavingStandaloneDialog(supportFragmentManager);
            }
        }, 0L);
	}

	/**
	 * The 500 ms wait puts this after any zero-delay updates made up to half a second after the
	 * call, e.g. a progress update sent right after it still arrives first.
	 */
	@Override
	public void processCompleted(final int fails) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.processCompleted(fails);
            }
        }, 500L);
	}

	/**
	 * The overloads of showGenericSavingDialog all use zero delay, so the choice of overload
	 * changes only the arguments passed up, not the timing.
	 */
	@Override
	public void showGenericSavingDialog(final FragmentManager fragmentManager, final String title, final boolean showClaimingPleaseWaitText) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showGenericSavingDialog(fragmentManager, title, showClaimingPleaseWaitText);
            }
        }, 0L);
	}

	/**
	 * Both boolean flags are captured at call time and passed unchanged to the inherited
	 * four-argument method when the task runs.
	 */
	@Override
	public void showSavingDialog(final FragmentManager fragmentManager, final String title, final boolean bleSavingPleaseWait, final boolean cancelable) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showSavingDialog(fragmentManager, title, bleSavingPleaseWait, cancelable);
            }
        }, 0L);
	}

	/**
	 * The caller's title and message go straight to the inherited method. The saveErrorTitle and
	 * saveErrorMessage fields loaded by init are not used in this class.
	 */
	@Override
	public void updateToGenericSaveErrorDialog(final String title, final String message) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToGenericSaveErrorDialog(title, message);
            }
        }, 0L);
	}

	@Override
	public void updateToGenericSavedDialog(final String title) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.updateToGenericSavedDialog(title);
            }
        }, 0L);
	}

	/**
	 * The five-argument overload follows the same zero-delay pattern. Its title, message,
	 * noticeType and flag are captured at call time and passed unchanged to the inherited method.
	 */
	@Override
	public void showGenericSavingDialog(final FragmentManager fragmentManager, final String title, final String message, final String noticeType, final boolean showClaimingPleaseWaitText) {
		UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlayDialogHelper_.super.showGenericSavingDialog(fragmentManager, title, message, noticeType, showClaimingPleaseWaitText);
            }
        }, 0L);
	}

}
