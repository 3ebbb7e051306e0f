/*
 * Concrete subclass of OldOperableItemDetailsViewModel that supplies its dependencies and runs its
 * @Background methods off the calling thread. getInstance_ creates an instance bound to a Context,
 * and init fills each injected field from the matching getInstance_ factory; rebind repeats that
 * for a new Context. Each overridden method queues the base implementation on BackgroundExecutor
 * and returns at once, so callers get no result. Exceptions are passed to the default
 * uncaught-exception handler.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.device.details.OperableItemDetailsView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.domain.OperableItem;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class OldOperableItemDetailsViewModel_<T extends OperableItem, V extends OperableItemDetailsView>
        extends OldOperableItemDetailsViewModel<T, V> {


    /**
     * The Context that every dependency lookup in init resolves against; rebind replaces it.
     */
    private Context context_;

    private OldOperableItemDetailsViewModel_(Context context) {
        context_ = context;
        init();
    }

    @SuppressWarnings("all")
    public static <T extends OperableItem, V extends OperableItemDetailsView> OldOperableItemDetailsViewModel_<T, V> getInstance_(Context context) {
        return new OldOperableItemDetailsViewModel_<T, V>(context);
    }

    private void init() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        favoriteManager = FavoriteManager_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init();
    }

    public void addFavorite() {
        // The base body runs on the executor thread. A Throwable is handed to the default
        // uncaught-exception handler instead of escaping the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OldOperableItemDetailsViewModel_.super.addFavorite();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void removeFavorite() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OldOperableItemDetailsViewModel_.super.removeFavorite();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void removeScene() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OldOperableItemDetailsViewModel_.super.removeScene();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * removeFromGateway is final so the anonymous task can capture it.
     */
    public void removeGroup(final boolean removeFromGateway) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OldOperableItemDetailsViewModel_.super.removeGroup(removeFromGateway);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
