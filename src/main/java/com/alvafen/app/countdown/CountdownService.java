package com.alvafen.app.countdown;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Countdown;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

/**
 * Keeps the countdowns of the current location's items: one timer per item, ended when the
 * countdown runs out (the device itself switches; the model follows: the item's countdown is no
 * longer active). Registers itself with the application when started.
 */
@EService
public class CountdownService extends Service {
    private static final String TAG = CountdownService.class.getSimpleName();

    public class LocalBinder extends Binder {
        public CountdownService getCountdownServiceInstance() {
            return CountdownService.this;
        }
    }

    @Bean
    protected AviOnSession session;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Long, Runnable> timers = new HashMap<>();
    private final Map<Long, Long> endTimes = new HashMap<>();
    private final EventManager eventManager = new EventManager();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AviOnLogger.i(TAG, "onStartCommand: set CountdownService on app.");
        AviOnApplication.getInstance().setCountdownService(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        synchronized (timers) {
            for (Runnable timer : timers.values()) {
                handler.removeCallbacks(timer);
            }
            timers.clear();
            endTimes.clear();
        }
        super.onDestroy();
    }

    /**
     * Starts (or restarts) the item's countdown with this many seconds left.
     */
    public void startNewCountdown(final OperableItem item, int remaining) {
        stopTimer(item);
        if (remaining <= 0) {
            finishCountdown(item);
            return;
        }
        final long aviId = item.getAviId();
        final Runnable timer = () -> finishCountdown(item);
        synchronized (timers) {
            timers.put(aviId, timer);
            endTimes.put(aviId, System.currentTimeMillis() + remaining * 1000L);
        }
        handler.postDelayed(timer, remaining * 1000L);
        AviOnLogger.i(TAG, "Countdown of " + remaining + " s started on " + aviId);
    }

    public void stopTimer(OperableItem item) {
        if (item == null) {
            return;
        }
        final Runnable timer;
        synchronized (timers) {
            timer = timers.remove(item.getAviId());
            endTimes.remove(item.getAviId());
        }
        if (timer != null) {
            handler.removeCallbacks(timer);
        }
    }

    /**
     * @return the seconds left on the item's countdown, 0 when none runs
     */
    public int getRemainingSeconds(OperableItem item) {
        final Long end;
        synchronized (timers) {
            end = endTimes.get(item.getAviId());
        }
        if (end == null) {
            return 0;
        }
        return (int) Math.max(0, (end - System.currentTimeMillis() + 999) / 1000);
    }

    /**
     * Back in the foreground: the countdowns of the current location's items are timed again from
     * their start time (the app may have been stopped meanwhile); those that ran out end.
     */
    public void checkCountdownForeground() {
        final Location location = session != null ? session.getCurrentLocation() : null;
        if (location == null) {
            return;
        }
        for (OperableItem item : location.getOperableItems()) {
            final Countdown countdown = item.getCountdown();
            if (item.isActiveCountdown() && countdown != null) {
                final long elapsed = (System.currentTimeMillis() - countdown.getStimer()) / 1000L;
                startNewCountdown(item, (int) (countdown.getRemaining() - elapsed));
            }
        }
    }

    private void finishCountdown(OperableItem item) {
        synchronized (timers) {
            timers.remove(item.getAviId());
            endTimes.remove(item.getAviId());
        }
        AviOnLogger.i(TAG, "Countdown ended on " + item.getAviId());
        // A sync meanwhile may have put a newer copy of the item in the model: that one ends too.
        final Location location = session != null ? session.getCurrentLocation() : null;
        final Optional<OperableItem> current = location != null ? location.findOperableItem(item.getAviId()) : Optional.absent();
        if (current.isPresent() && current.get() != item) {
            current.get().setActiveCountdown(false);
            current.get().setCountdown(new Countdown());
        }
        item.setActiveCountdown(false);
        item.setCountdown(new Countdown());
        final OperableItem target = current.isPresent() ? current.get() : item;
        switchItem(target, item.getCountdownAction());
        eventManager.post(new UpdatedModelEvent<>(target));
    }

    /**
     * What the countdown was for: switch the item off (or on) when it ends.
     */
    private void switchItem(OperableItem item, BluetoothLeService.CountdownAction action) {
        if (action == null || action == BluetoothLeService.CountdownAction.FLASH) {
            return;
        }
        final boolean on = action == BluetoothLeService.CountdownAction.ON;
        item.dim(on ? OperableItem.DIM_MAX : 0);
        final BluetoothLeService bleService = AviOnApplication.getInstance().getBLEService();
        if (bleService != null) {
            bleService.power(item.getAviId(), on);
        }
    }
}
