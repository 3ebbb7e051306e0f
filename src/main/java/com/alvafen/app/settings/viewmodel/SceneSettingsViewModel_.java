/*
 * Builds a SceneSettingsViewModel whose inherited dependency fields are filled from a Context, and
 * makes addFavorite and removeFavorite run the inherited logic on a BackgroundExecutor thread.
 * Callers of those two get control back at once, and the work finishes later on another thread.
 * getInstance_ gives a new object each time, and rebind refills all ten fields from a new Context.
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

public final class SceneSettingsViewModel_
    extends SceneSettingsViewModel {

  private Context appContext;

  private SceneSettingsViewModel_(Context context) {
    appContext = context;
    init_();
  }

  public static SceneSettingsViewModel_ getInstance_(Context context) {
    return new SceneSettingsViewModel_(context);
  }

  /**
   * application is taken from AviOnApplication_ without the Context; the other nine come from
   * appContext, which the constructor and rebind set before calling this.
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
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          SceneSettingsViewModel_.super.addFavorite();
        } catch (Throwable e) {
          // Routes any Throwable to the process-wide default handler so that background failures
          // surface like uncaught crashes.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void removeFavorite() {
    // Zero-delay task; the inherited removal runs off the calling thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      @Override
      public void execute() {
        try {
          SceneSettingsViewModel_.super.removeFavorite();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

}
