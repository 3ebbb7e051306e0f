/*
 * Sets up the dependencies of ChangesService when the service is created and moves its operations
 * off the caller's thread: each overridden operation other than onCreate passes its arguments
 * unchanged to the ChangesService version inside a BackgroundExecutor task and returns at once.
 * Tasks carry either the id "CANCELABLE" or no id; only the first kind can be cancelled as a group
 * by that id through BackgroundExecutor. No task has a delay or a serial key, so queued tasks may
 * run side by side and finish in any order. A Throwable inside a task goes to the default
 * uncaught-exception handler.
 */
package com.alvafen.app.changes;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.dimming.RemoteResponseListener_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager_;

import java.util.List;
import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class ChangesService_
    extends ChangesService
{

    /**
     * init_ runs before super.onCreate so that every dependency is already set when the service's
     * own start-up code uses it.
     */
    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    /**
     * changesExecutor is the single process-wide ChangesExecutor_, so this service shares that
     * instance with every other caller of ChangesExecutor_.getInstance_; the service itself is
     * passed as the context for each lookup.
     */
    private void init_() {
        changesExecutor = ChangesExecutor_.getInstance_(this);
        locationsManager = LocationsManager_.getInstance_(this);
        productsManager = ProductsManager_.getInstance_(this);
        session = AviOnSession_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        listener = RemoteResponseListener_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    }

    /**
     * The builder's target class is ChangesService_, not ChangesService, so a service started from
     * it is this subclass and gets its dependencies from init_.
     */
    public static ChangesService_.IntentBuilder_ intent(Context context) {
        return new ChangesService_.IntentBuilder_(context);
    }

    /**
     * Uses the fragment's activity as the context, so the fragment must be attached to an activity
     * when this is called.
     */
    public static ChangesService_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ChangesService_.IntentBuilder_(fragment.getActivity());
    }

    /**
     * Same as the variant above, for support-library fragments.
     */
    public static ChangesService_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ChangesService_.IntentBuilder_(supportFragment.getActivity());
    }

    /**
     * Returns before any work is done; the schedule and both sets are handed over by reference,
     * not copied, so edits to them before the task runs are what gets applied.
     */
    @Override
    public void associateScheduleToItems(final Schedule schedule, final Set<OperableItem> toAdd, final Set<OperableItem> toRemove) {
        // The "CANCELABLE" id is what a group cancel matches; a task already running when
        // cancelled is stopped only if the cancel allows interrupting it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    // The super call is needed: calling associateScheduleToItems on this object
                    // would reach this override again and queue a new task each time without ever
                    // doing the work.
                    ChangesService_.super.associateScheduleToItems(schedule, toAdd, toRemove);
                } catch (final Throwable e) {
                    // Any Throwable, errors included, goes to the default handler as if it were
                    // uncaught on the pool thread that ran the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Schedule links carry the "CANCELABLE" id like the other schedule tasks; applyToAll is a
     * primitive and is fixed at its value at the call.
     */
    @Override
    public void associateSchedules(final OperableItem operableItem, final Set<OperableItem> newSchedules, final Set<OperableItem> oldSchedules, final boolean applyToAll) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.associateSchedules(operableItem, newSchedules, oldSchedules, applyToAll);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Queued without an id, so a cancel by the "CANCELABLE" id leaves it running;
     * candlelightParams is the caller's list itself, read only when the task runs.
     */
    @Override
    public void candlelight(final OperableItem item, final List<Integer> candlelightParams) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.candlelight(item, candlelightParams);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The hex string and the hsl list both go through unchanged; no delay is set, so the task
     * starts as soon as the executor gives it a thread.
     */
    @Override
    public void colorOperableItem(final OperableItem item, final String hex, final List<Integer> hsl) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.colorOperableItem(item, hex, hsl);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Countdown create and delete are both cancellable; with no serial key, a create and a delete
     * queued close together may overlap, so their order is not guaranteed.
     */
    @Override
    public void countdownCreate(final OperableItem item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.countdownCreate(item);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void countdownDelete(final OperableItem item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.countdownDelete(item);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Each call queues its own task, so quick successive dim values are not merged: each one
     * reaches ChangesService, in no set order, since tasks may overlap.
     */
    @Override
    public void dimOperableItem(final OperableItem item, final int value) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // Forwards the item and level unchanged; no range check of value is done here.
                    ChangesService_.super.dimOperableItem(item, value);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Protected, unlike the other operations; the download runs in the background and cannot be
     * cancelled by id.
     */
    @Override
    protected void downloadPictures() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.downloadPictures();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The pull of changes carries the "CANCELABLE" id, so it can be cancelled together with the
     * other tagged tasks.
     */
    @Override
    public void getChanges() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.getChanges();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Item create, delete and update have no id, so once queued they cannot be cancelled by id and
     * each still reaches ChangesService.
     */
    @Override
    public void itemCreated(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemCreated(item);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Runs apart from itemCreated with no ordering between them: a delete queued right after a
     * create for the same item may finish before it.
     */
    @Override
    public void itemDeleted(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemDeleted(item);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The item is the caller's object, read when the task runs; edits made to it before then are
     * part of what ChangesService sees.
     */
    @Override
    public void itemUpdated(final Item item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemUpdated(item);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Version updates are queued with no id and so cannot be cancelled by id.
     */
    @Override
    public void itemVersionUpdated(final HardwareDescriptorable hardwareDescriptorable) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.itemVersionUpdated(hardwareDescriptorable);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Location edits are queued with no id; the Location is passed by reference like the items.
     */
    @Override
    public void locationUpdated(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.locationUpdated(location);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The schedule migration for a location runs as its own task, unordered with respect to a
     * locationUpdated call for the same location.
     */
    @Override
    public void migrateScheduleLocationUpdateChange(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.migrateScheduleLocationUpdateChange(location);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Local notification create, update and delete all carry the "CANCELABLE" id.
     */
    @Override
    public void notificationCreate(final AviOnLocalNotification notification) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.notificationCreate(notification);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void notificationDelete(final AviOnLocalNotification notification) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.notificationDelete(notification);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void notificationUpdate(final AviOnLocalNotification notification) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.notificationUpdate(notification);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * isOn is fixed at its value at the call, while the item itself is read only when the task
     * runs.
     */
    @Override
    public void powerOperableItem(final OperableItem item, final boolean isOn) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.powerOperableItem(item, isOn);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Purging a location is cancellable by the "CANCELABLE" id, so it may not run at all if that
     * id is cancelled before the task starts.
     */
    @Override
    public void purgeLocation(final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.purgeLocation(location);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The scene action is forwarded without an id, so it cannot be cancelled by id once queued.
     */
    @Override
    public void sceneChangeAction(final OperableItem item, final BluetoothLeService.SceneAction action) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.sceneChangeAction(item, action);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Schedule create, update and delete are cancellable; scheduleDelete also passes a Location
     * along with the schedule.
     */
    @Override
    public void scheduleCreate(final Schedule item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleCreate(item);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Both the schedule and the location are captured as given; nothing is checked here, so a null
     * goes straight on to ChangesService.
     */
    @Override
    public void scheduleDelete(final Schedule item, final Location location) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleDelete(item, location);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void scheduleUpdate(final Schedule item) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.scheduleUpdate(item);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Sending the log data is cancellable, as is sending the radar data below.
     */
    @Override
    public void sendLogData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.sendLogData();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Radar data goes in its own task, so it may overlap with a log upload queued at the same
     * time.
     */
    @Override
    public void sendRadarData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.sendRadarData();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * startSync has no id, unlike getChanges and updateChanges, so a cancel by the "CANCELABLE" id
     * does not stop it.
     */
    @Override
    public void startSync() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.startSync();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Two updateChanges calls in a row queue two separate tasks, which may run at the same time
     * since no serial key keeps them apart.
     */
    @Override
    public void updateChanges() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateChanges();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The favorites list is handed over by reference, so changes to it before the task runs are
     * seen by ChangesService.
     */
    @Override
    public void updateFavorites(final List<OperableItem> favorites) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateFavorites(favorites);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The TTL value is fixed at the call; this update carries the "CANCELABLE" id.
     */
    @Override
    public void updateTTL(final int TTL) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("CANCELABLE", 0L, "") {

            @Override
            public void execute() {
                try {
                    ChangesService_.super.updateTTL(TTL);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds intents whose component is ChangesService_; starting or sending them is left to the
     * inherited ServiceIntentBuilder methods.
     */
    public static class IntentBuilder_
        extends ServiceIntentBuilder<ChangesService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, ChangesService_.class);
        }

    }

}
