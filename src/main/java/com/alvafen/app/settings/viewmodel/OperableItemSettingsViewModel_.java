/*
 * Builds an OperableItemSettingsViewModel by filling its inherited dependency fields from a
 * Context and then calling afterInject. It also moves addFavorite and removeFavorite onto a
 * BackgroundExecutor thread, so both return before the inherited work finishes. getInstance_
 * creates a new object on each call. rebind refills every field from a new Context and runs
 * afterInject again.
 */
package com.alvafen.app.settings.viewmodel;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.DiscoverHelper_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class OperableItemSettingsViewModel_
    extends OperableItemSettingsViewModel {

  private Context appContext;

  private OperableItemSettingsViewModel_(Context context) {
    appContext = context;
    init_();
  }

  public static OperableItemSettingsViewModel_ getInstance_(Context context) {
    return new OperableItemSettingsViewModel_(context);
  }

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
    discoverHelper = DiscoverHelper_.getInstance_(appContext);
    // Runs last so afterInject sees all eleven fields already set; because rebind also reaches
    // this line, afterInject runs again on every rebind.
    afterInject();
  }

  public void rebind(Context context) {
    appContext = context;
    init_();
  }

  @Override
  public void addFavorite() {
    // Zero-delay background task, so the inherited addFavorite runs off the calling thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          OperableItemSettingsViewModel_.super.addFavorite();
        } catch (Throwable e) {
          // Failures, Errors included, go to the process-wide default uncaught-exception handler
          // rather than being lost inside the executor task.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void removeFavorite() {
    // Same hand-off as addFavorite: the inherited removal runs on a background thread with zero
    // delay, and failures are reported the same way.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          OperableItemSettingsViewModel_.super.removeFavorite();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

}
