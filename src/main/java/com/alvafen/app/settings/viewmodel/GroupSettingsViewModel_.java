/*
 * Builds a GroupSettingsViewModel by filling its inherited dependency fields from a Context, then
 * moves three inherited methods onto other threads. addFavorite and removeFavorite run on a
 * BackgroundExecutor thread, so they return before the work is done. removedGroup is posted to the
 * UI thread. getInstance_ makes a new object on every call, and rebind repeats the field setup
 * with a new Context.
 */
package com.alvafen.app.settings.viewmodel;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class GroupSettingsViewModel_
    extends GroupSettingsViewModel {

  private Context appContext;

  private GroupSettingsViewModel_(Context context) {
    appContext = context;
    init_();
  }

  public static GroupSettingsViewModel_ getInstance_(Context context) {
    return new GroupSettingsViewModel_(context);
  }

  /**
   * application comes from AviOnApplication_ without the Context; the other nine fields are looked
   * up with appContext, so the constructor and rebind set it before calling this.
   */
  private void init_() {
    application = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(appContext);
    locationService = LocationService_.getInstance_(appContext);
    favoriteManager = FavoriteManager_.getInstance_(appContext);
    permissionsManager = PermissionsManager_.getInstance_(appContext);
    firmwareManager = FirmwareManager_.getInstance_(appContext);
    hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(appContext);
    unClaimProcess = UnClaimProcess_.getInstance_(appContext);
    aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(appContext);
    scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(appContext);
  }

  public void rebind(Context context) {
    appContext = context;
    init_();
  }

  @Override
  public void addFavorite() {
    // Zero-delay task, so the inherited addFavorite runs off the caller's thread and the caller
    // cannot rely on the favorite being stored when this returns.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          GroupSettingsViewModel_.super.addFavorite();
        } catch (Throwable e) {
          // Any failure, Errors included, goes to the process-wide default uncaught-exception
          // handler so it is reported like a crash instead of being dropped inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void removeFavorite() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          GroupSettingsViewModel_.super.removeFavorite();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void removedGroup() {
    // Posted to the UI thread with no delay, so the inherited removedGroup runs there even when
    // this is called from a background thread.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        GroupSettingsViewModel_.super.removedGroup();
      }
    }, 0L);
  }

}
