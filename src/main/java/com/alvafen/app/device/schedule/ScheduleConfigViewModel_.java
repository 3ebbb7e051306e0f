/*
 * Subclass that wires ScheduleConfigViewModel to Android. getInstance_ builds it for a Context,
 * and init_ fills the schedule string and the application, session, location, helper and
 * permission dependencies. createUpdateSchedule is overridden to run the parent's version on
 * BackgroundExecutor. Any Throwable from that task goes to the default uncaught-exception handler.
 * rebind swaps the Context and runs init_ again.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;
import android.content.res.Resources;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class ScheduleConfigViewModel_
  extends ScheduleConfigViewModel
{
  private Context context_;
  
  private ScheduleConfigViewModel_(Context context)
  {
    this.context_ = context;
    init_();
  }
  
  public static ScheduleConfigViewModel_ getInstance_(Context context)
  {
    return new ScheduleConfigViewModel_(context);
  }
  
  private void init_()
  {
    Resources resources_ = this.context_.getResources();
    this.scheduleString = resources_.getString(R.string.schedule);
    this.application = AviOnApplication_.getInstance();
    this.session = AviOnSession_.getInstance_(this.context_);
    this.locationService = LocationService_.getInstance_(this.context_);
    this.scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this.context_);
    this.permissionsManager = PermissionsManager_.getInstance_(this.context_);
  }
  
  public void createUpdateSchedule()
  {
    // Queued with no delay and empty id and serial strings.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          ScheduleConfigViewModel_.super.createUpdateSchedule();
        }
        catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
  
  public void rebind(Context context)
  {
    this.context_ = context;
    // Fetches the dependencies again for the new Context, replacing the earlier instances.
    init_();
  }
}
