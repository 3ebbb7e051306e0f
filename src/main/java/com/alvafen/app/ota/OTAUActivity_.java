/*
 * Adds the wiring that the annotations on OTAUActivity ask for. onCreate fills the injected beans
 * and the itemLocator extra before the parent onCreate runs, and every setContentView call binds
 * the six views and then runs afterViews. Each callback that the parent marks @UiThread, along
 * with several inherited ones, is overridden to post the parent method to the main thread through
 * UiThreadExecutor. Some other inherited checks run through BackgroundExecutor instead, two of
 * them only after 1000 ms and one on a named serial queue. IntentBuilder_ builds the intent that
 * opens this screen with an item locator, from a context or from either kind of fragment.
 */
package com.alvafen.app.ota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.ota.custom.CustomOTAUViewModel_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OTAUActivity_ extends OTAUActivity implements HasViews, OnViewChangedListener {

  /**
   * The same key OTAHelper uses for its extra, so an intent built by OTAHelper.startOTA fills
   * itemLocator here.
   */
  public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
  /**
   * Collects the listeners registered during init_ and tells them when the content view changes.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The shared notifier is swapped for this screen's own while init_ and the parent onCreate
    // run. That way the registration in init_ lands on this screen's notifier, and the previous
    // notifier is put back right after.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before the parent onCreate, so the beans and the extra exist before any parent
    // code uses them.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set only after the parent onCreate. This call goes through the override below,
    // which binds the views and runs afterViews, so afterViews sees the injected beans and
    // itemLocator.
    setContentView(R.layout.activity_otau);
  }

  private void init_(Bundle savedInstanceState) {
    // Registers this screen with the notifier that onCreate has just put in place, so
    // onViewChanged is called after each setContentView.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    aviOnApplication = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(this);
    permissionsHelper = PermissionsHelper_.getInstance_(this);
    permissionsManager = PermissionsManager_.getInstance_(this);
    trackEventExecutor = TrackEventExecutor_.getInstance_(this);
    scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
    appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    // Both view models are created for every screen even though afterViews will use only one of
    // them.
    otauViewModel = OTAUViewModel_.getInstance_(this);
    customOTAUViewModel = CustomOTAUViewModel_.getInstance_(this);
    // Extras are read last in init_, after all beans are set.
    injectExtras_();
  }

  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    // With no extras, or no item locator key, itemLocator keeps its current value. On first
    // creation that value is null, and afterViews then shows that no update is available.
    if (extras_ != null) {
      if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
        itemLocator = (ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // A new intent replaces itemLocator, but afterViews does not run again. A view model that was
    // already initialized keeps the locator it was given before.
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each setContentView variant notifies only after the parent has set the layout, so the
    // lookups in onViewChanged find the new views.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // findViewById returns null for an id missing from the layout, so a layout without one of
    // these views leaves its field null.
    title = ((TextView) hasViews.internalFindViewById(R.id.otau_title));
    status = ((TextView) hasViews.internalFindViewById(R.id.otau_status));
    progress = ((ProgressBar) hasViews.internalFindViewById(R.id.otau_progress));
    log = ((TextView) hasViews.internalFindViewById(R.id.otau_log));
    start = ((Button) hasViews.internalFindViewById(R.id.otau_start));
    retry = ((Button) hasViews.internalFindViewById(R.id.otau_retry));
    // afterViews runs on every content change, so a second setContentView would choose and
    // initialize a view model again.
    afterViews();
  }

  @Override
  protected void checkConnection() {
    // The parent method always runs on the main thread, whatever thread calls it.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // OTAUActivity_.super calls the parent method and not this override, so the posted task
        // does not post itself again. Every wrapper below relies on the same form.
        OTAUActivity_.super.checkConnection();
      }
    }, 0L);
  }

  @Override
  public void checkForLocationServiceOnRab() {
    // Tasks sharing the serial "checkLocation" run one after another. Throwables go to the default
    // uncaught handler instead of being lost inside the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
      @Override
      public void execute() {
        try {
          // The call is delayed until the queued task runs, so code that calls
          // checkForLocationServiceOnRab must not expect the check to be done when the call
          // returns.
          OTAUActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void checkStoragePermission() {
    // The work starts no sooner than 1000 ms after the call, on a background thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          // Runs the parent's storage permission check on a background thread. Any error goes to
          // the default uncaught handler, as in the other background wrappers.
          OTAUActivity_.super.checkStoragePermission();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // T is unchecked, so the caller's expected type decides it. A mismatch shows up as a
    // ClassCastException at the caller's assignment.
    return (T) findViewById(id);
  }

  @Override
  protected void migrateSchedules() {
    // No delay and an empty serial: the task starts at once on a background thread and is not
    // queued behind other tasks.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          // Like the other background wrappers, the Throwable is passed to the default uncaught
          // handler on the executor's thread, not thrown back to the caller.
          OTAUActivity_.super.migrateSchedules();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void openLogin() {
    // Posted to the main thread with no delay, whatever thread calls openLogin.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUActivity_.super.openLogin();
      }
    }, 0L);
  }

  @Override
  public void publishProgress(final int title, final int message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // title and message are resource ids, declared final so the anonymous Runnable can capture
        // them.
        OTAUActivity_.super.publishProgress(title, message);
      }
    }, 0L);
  }

  @Override
  protected void reEnableHelpDialog() {
    // Like checkStoragePermission, this starts no sooner than 1000 ms after the call and runs off
    // the main thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          OTAUActivity_.super.reEnableHelpDialog();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void showMessage(final int messageId) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // The parent's showMessage always runs on the main thread, with the message id captured
        // from the call.
        OTAUActivity_.super.showMessage(messageId);
      }
    }, 0L);
  }

  @Override
  protected void showProgressDialog(final Activity activity, final boolean show, final String title, final String msg) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // All four arguments are captured, so the dialog is shown or hidden with the values passed
        // in at the call.
        OTAUActivity_.super.showProgressDialog(activity, show, title, msg);
      }
    }, 0L);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // Posted like publishProgress, so a hide that is called after a show also reaches the main
        // thread after it.
        OTAUActivity_.super.unpublishProgress();
      }
    }, 0L);
  }

  @Override
  public void showMessageLog(final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // The parent only appends the message and a newline to the log view, which needs the main
        // thread.
        OTAUActivity_.super.showMessageLog(message);
      }
    }, 0L);
  }

  @Override
  public void step1() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // Each step and failure callback below wraps its parent method the same way, so a view
        // model may call them from any thread.
        OTAUActivity_.super.step1();
      }
    }, 0L);
  }

  @Override
  public void step1dfu() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // The parent then starts the boot-loader variant of step 1 on otauViewModel. That start
        // therefore also happens on the main thread, after this task runs.
        OTAUActivity_.super.step1dfu();
      }
    }, 0L);
  }

  @Override
  public void step2() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUActivity_.super.step2();
      }
    }, 0L);
  }

  @Override
  public void step3() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUActivity_.super.step3();
      }
    }, 0L);
  }

  @Override
  public void step4() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // The parent reads getCurrentStep when this task runs, not when step4 is called.
        OTAUActivity_.super.step4();
      }
    }, 0L);
  }

  @Override
  public void failStep1() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // The parent calls setProcessFail only when this task runs. Until then, code that reads
        // isProcessFail still sees false.
        OTAUActivity_.super.failStep1();
      }
    }, 0L);
  }

  @Override
  public void failStep2() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUActivity_.super.failStep2();
      }
    }, 0L);
  }

  @Override
  public void failStep3() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUActivity_.super.failStep3();
      }
    }, 0L);
  }

  @Override
  public void failStep4() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUActivity_.super.failStep4();
      }
    }, 0L);
  }

  @Override
  public void stepFinished() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // The parent forces the progress bar to 100 and shows the finish status.
        OTAUActivity_.super.stepFinished();
      }
    }, 0L);
  }

  @Override
  public void onOtaProgressUpdate(final int percent) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // percent is final so the Runnable can capture it; the parent passes it straight to the
        // progress bar.
        OTAUActivity_.super.onOtaProgressUpdate(percent);
      }
    }, 0L);
  }

  @Override
  public void waitingForMesh() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // The parent also enables the start button again, which is only safe on the main thread.
        OTAUActivity_.super.waitingForMesh();
      }
    }, 0L);
  }

  @Override
  public void wakeUpForStart() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUActivity_.super.wakeUpForStart();
      }
    }, 0L);
  }

  @Override
  public void cancelledProcess() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // The parent finishes the activity from the main thread, and onDestroy follows.
        OTAUActivity_.super.cancelledProcess();
      }
    }, 0L);
  }

  public static IntentBuilder_ intent(Context context) {
    // Each factory returns a builder that opens OTAUActivity_; add the locator with itemLocator
    // before starting.
    return new IntentBuilder_(context);
  }

  public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
    return new IntentBuilder_(supportFragment);
  }

  public static IntentBuilder_ intent(android.app.Fragment fragment) {
    return new IntentBuilder_(fragment);
  }

  public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

    private android.app.Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      // The target is OTAUActivity_, not OTAUActivity, so the injection and view binding above run
      // when the screen opens.
      super(context, OTAUActivity_.class);
    }

    public IntentBuilder_(android.app.Fragment fragment) {
      // getActivity() supplies the context, so the fragment must already be attached.
      super(fragment.getActivity(), OTAUActivity_.class);
      // Kept so that startForResult delivers the result to this fragment and not to its activity.
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), OTAUActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Callers are tried in this order: support fragment, platform fragment, Activity, then any
      // other context. lastOptions is not passed on the support fragment path.
      if (fragmentSupport_!= null) {
         fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          // The platform fragment path passes lastOptions along with the intent.
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          // A non-Activity context cannot receive a result, so requestCode is ignored here.
          if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            // ActivityCompat passes lastOptions on to the activity start.
            androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      // The returned starter holds the context that was used for the start.
      return new PostActivityStarter(context);
    }

    public IntentBuilder_ itemLocator(ItemLocator itemLocator) {
      // Stores the locator under ITEM_LOCATOR_EXTRA, the key injectExtras_ reads back.
      return (IntentBuilder_) super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
    }

  }

}
