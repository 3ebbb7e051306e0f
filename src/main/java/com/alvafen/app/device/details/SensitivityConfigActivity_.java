/*
 * Subclasses the sensitivity screen to supply its dependencies, extras and view bindings, and to
 * move several inherited calls onto the right thread. onCreate fills the collaborators and the
 * configuredSensitivity extra before the parent onCreate runs, then sets the layout. Each
 * setContentView variant notifies onViewChanged, which looks up the views, attaches click
 * listeners and finally calls afterViews. UI-facing methods are re-posted to the main thread with
 * no delay, while the storage, location, schedule-migration and help-dialog calls run as
 * background tasks, some delayed by 1000 ms. IntentBuilder_ builds the launching intent and picks
 * how to start it.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SensitivityConfigActivity_ extends SensitivityConfigActivity implements HasViews, OnViewChangedListener {

  /**
   * This key must match the one the builder's configuredSensitivity method writes, or the extra is
   * never read back.
   */
  public final static String CONFIGURED_SENSITIVITY_EXTRA = "configuredSensitivity";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This instance's notifier is swapped in while init_ and the parent onCreate run, so listener
    // registrations land on it. The previous notifier is restored afterward.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // This runs before super.onCreate, so the injected fields and the extra are already set when
    // the parent's setup uses them.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set last, which triggers onViewChanged, so view binding and afterViews run
    // after the action bar setup in the parent onCreate.
    setContentView(R.layout.activity_sensitivity);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    aviOnApplication = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(this);
    permissionsHelper = PermissionsHelper_.getInstance_(this);
    permissionsManager = PermissionsManager_.getInstance_(this);
    trackEventExecutor = TrackEventExecutor_.getInstance_(this);
    scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
    appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    saveCancelHelper = SaveCancelHelper_.getInstance_(this);
    injectExtras_();
  }

  private void injectExtras_() {
    // With no extras or no matching key, configuredSensitivity keeps its previous value, which is
    // 0 on a fresh instance.
    Bundle extras_ = getIntent().getExtras();
    if (extras_ != null) {
      if (extras_.containsKey(CONFIGURED_SENSITIVITY_EXTRA)) {
        configuredSensitivity = extras_.getInt(CONFIGURED_SENSITIVITY_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reading the extras only updates the field. No button is reselected here.
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every setContentView overload sends the notification, so view binding and afterViews happen
    // whichever form is used.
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
    userMessage = (UserMessage) hasViews.internalFindViewById(R.id.userMessage);
    connectionMessage = (ConnectionMessage) hasViews.internalFindViewById(R.id.connectionMessage);
    sesitivityTitle = (TextView) hasViews.internalFindViewById(R.id.level_type_name);
    sesitivityLow = (Button) hasViews.internalFindViewById(R.id.sensitivity_low);
    sesitivityMedium = (Button) hasViews.internalFindViewById(R.id.sensitivity_medium);
    sesitivityHigh = (Button) hasViews.internalFindViewById(R.id.sensitivity_high);
    // The null checks let a layout without one of these buttons skip that listener instead of
    // throwing.
    if (sesitivityLow != null) {
      sesitivityLow.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          sensitivityLow();
        }
      });
    }
    if (sesitivityMedium != null) {
      sesitivityMedium.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          sensitivityMedium();
        }
      });
    }
    if (sesitivityHigh != null) {
      sesitivityHigh.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          sensitivityHigh();
        }
      });
    }
    // afterViews is called last, so the title and buttons are bound before it reads them and
    // setInitialValues selects one.
    afterViews();
  }

  @Override
  protected void checkConnection() {
    // The parent implementation is posted to the main thread with zero delay, so callers on any
    // thread can use it.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SensitivityConfigActivity_.super.checkConnection();
      }
    }, 0L);
  }

  @Override
  public void checkForLocationServiceOnRab() {
    // The task runs on a background thread under the serial key checkLocation, so overlapping
    // requests run one after another.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
      @Override
      public void execute() {
        try {
          SensitivityConfigActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable e) {
          // Failures go to the default uncaught-exception handler instead of being lost inside the
          // executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void checkStoragePermission() {
    // The background task waits 1000 ms before calling the parent implementation.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          SensitivityConfigActivity_.super.checkStoragePermission();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked: the caller's expected type decides it, and a mismatch fails at the
    // caller's assignment.
    return (T) findViewById(id);
  }

  @Override
  protected void migrateSchedules() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          SensitivityConfigActivity_.super.migrateSchedules();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void openLogin() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SensitivityConfigActivity_.super.openLogin();
      }
    }, 0L);
  }

  @Override
  public void publishProgress(final int title, final int message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SensitivityConfigActivity_.super.publishProgress(title, message);
      }
    }, 0L);
  }

  @Override
  protected void reEnableHelpDialog() {
    // Like the storage check, this waits 1000 ms and then runs the parent implementation off the
    // main thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          SensitivityConfigActivity_.super.reEnableHelpDialog();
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
        SensitivityConfigActivity_.super.showMessage(messageId);
      }
    }, 0L);
  }

  @Override
  protected void showProgressDialog(final Activity activity, final boolean show, final String title, final String msg) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SensitivityConfigActivity_.super.showProgressDialog(activity, show, title, msg);
      }
    }, 0L);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        SensitivityConfigActivity_.super.unpublishProgress();
      }
    }, 0L);
  }

  public static IntentBuilder_ intent(Context context) {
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
      super(context, SensitivityConfigActivity_.class);
    }

    public IntentBuilder_(android.app.Fragment fragment) {
      super(fragment.getActivity(), SensitivityConfigActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), SensitivityConfigActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A support fragment takes priority, then a platform fragment, then an Activity context. A
      // plain Context cannot receive results, so it falls back to startActivity and the request
      // code is dropped. The support fragment path does not pass lastOptions.
      if (fragmentSupport_!= null) {
         fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Send the configured sensitivity
     */
    public IntentBuilder_ configuredSensitivity(int configuredSensitivity) {
      // The value is stored under the same key that injectExtras_ reads. Values outside 1 to 3 end
      // up selecting high on the screen.
      return (IntentBuilder_) super.extra("configuredSensitivity", configuredSensitivity);
    }

  }

}
