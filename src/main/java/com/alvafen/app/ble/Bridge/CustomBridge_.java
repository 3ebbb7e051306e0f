/*
 * Builds a CustomBridge and routes its connection, scan and message-handling methods onto
 * AndroidAnnotations' BackgroundExecutor, so each call returns at once and the base method runs on
 * a worker thread. Construction injects the collaborators and then runs afterInject. Tasks sharing
 * a serial run one after another: connects queue on BLE_CONNECTION, state changes on
 * changeConnectionState and scan starts on startConnectionScan. Tasks with an empty serial run as
 * soon as a thread is free, and connectWithDelay waits one second first. A throwable from any task
 * is passed to the thread's default uncaught exception handler instead of being lost inside the
 * executor.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.response.dimming.BLEPushMessageResponseListener_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class CustomBridge_ extends CustomBridge {
    private Context context_;

    private CustomBridge_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * A new bridge on each call (default scope).
     */
    public static CustomBridge_ getInstance_(Context context) {
        return new CustomBridge_(context);
    }

    private void init_() {
        aviOnApplication = AviOnApplication_.getInstance();
        // Process-wide singleton, so every bridge reaches the same solver and the same remembered
        // bridge address.
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        permissionsHelper = PermissionsHelper_.getInstance_(context_);
        // Two separate resolvers, because one resolver runs only one scan at a time. This lets the
        // bridge scan and the sniffer scan run together.
        bleApiResolver = BLEApiResolver_.getInstance_(context_);
        bleApiResolverForSniffer = BLEApiResolver_.getInstance_(context_);
        // A fresh selector for each bridge, so found devices and retry counts are not shared
        // across bridges.
        deviceSelector = BluetoothLeDeviceSelector_.getInstance_(context_);
        pushMessageResponseListener = BLEPushMessageResponseListener_.getInstance_(context_);
        session = AviOnSession_.getInstance_(context_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        // Runs after every field above is set.
        afterInject();
    }

    /**
     * Re-running init_ replaces both resolvers and the selector with new instances, which drops
     * found devices and the scanning flags they held, and it calls afterInject again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void disconnect() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The qualified super call reaches the base body; calling disconnect() here
                    // would only post this task again.
                    CustomBridge_.super.disconnect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void changeConnectionState(final ConnectionState newConnectionState) {
        // The changeConnectionState serial applies state changes in the order they were posted.
        // Because this overrides the base method, calls made from inside the base class are queued
        // as well.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "changeConnectionState") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.changeConnectionState(newConnectionState);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onConnected() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.onConnected();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void checkScan(final byte[] scanBytes, final String hexArray) {
        // No serial, so scan packets may be checked in parallel and not in arrival order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.checkScan(scanBytes, hexArray);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void decryptMessages(final byte[] scanBytes, final byte[] origin, final String hexArray) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.decryptMessages(scanBytes, origin, hexArray);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void connect() {
        // BackgroundExecutor serials are process-wide, so connects posted on BLE_CONNECTION by any
        // bridge run one at a time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "BLE_CONNECTION") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.connect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void connectWithDelay() {
        // Delayed by 1000 ms and not on the BLE_CONNECTION serial, so it does not wait behind a
        // connect that is already running.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.connectWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void startScan() {
        // Scan starts share the startConnectionScan serial and run one at a time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "startConnectionScan") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.startScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void stopScan() {
        // No serial, so a stop is not queued behind pending scan starts and may run before them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomBridge_.super.stopScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
