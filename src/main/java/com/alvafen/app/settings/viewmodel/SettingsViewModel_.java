/*
 * Builds a SettingsViewModel by filling its inherited dependency fields from a Context, then runs
 * addFavorite and removeFavorite on a BackgroundExecutor thread instead of the caller's. Both
 * calls return before the inherited work completes, so any result shows up later. getInstance_
 * builds a new object per call, and rebind points the object at a new Context and refills all ten
 * fields.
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

public final class SettingsViewModel_
    extends SettingsViewModel {

  private Context appContext;

  /**
   * Private, so instances come only from getInstance_, which builds a new one on each call.
   */
  private SettingsViewModel_(Context context) {
    appContext = context;
    init_();
  }

  public static SettingsViewModel_ getInstance_(Context context) {
    return new SettingsViewModel_(context);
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
  }

  /**
   * Swaps in a new Context and re-runs init_, so every dependency field is replaced with one
   * obtained from that Context.
   */
  public void rebind(Context context) {
    appContext = context;
    init_();
  }

  @Override
  public void addFavorite() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          SettingsViewModel_.super.addFavorite();
        } catch (Throwable e) {
          // Catching Throwable and passing it to the default uncaught-exception handler keeps
          // background errors from vanishing inside the executor.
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
          SettingsViewModel_.super.removeFavorite();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

}
