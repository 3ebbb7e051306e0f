/*
 * Turns each device-layer event into a local broadcast and lets components subscribe to one event
 * at a time. send builds an Intent from getAction, attaches optional extras and hands it to
 * LocalBroadcastManager. register filters on that same action string, so senders and receivers
 * meet only through getAction. unregister removes the receiver from every filter it was registered
 * with.
 */
package com.alvafen.app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;

/**
 * Events of the device layer, sent as local broadcasts inside the app. Senders run on any thread
 * and have no Context at hand, so the application is used.
 */
public enum BluetoothLeServiceAction {
    ON_CLAIMED,
    ON_CONNECTION_STATE_CHANGED,
    ON_DEVICE_DISCOVERED,
    ON_GROUP_REMOVED,
    ON_GROUP_UPDATED,
    ON_MESSAGE_NOT_SENT,
    ON_POWER_STATE,
    ON_SCENE_REMOVED,
    ON_SCENE_UPDATED,
    ON_TIMEOUT;

    private static final String PREFIX = "com.alvafen.app.ble.action.";

    public String getAction() {
        // The action is the prefix followed by the constant's name, so ON_TIMEOUT yields PREFIX +
        // "ON_TIMEOUT". Renaming a constant changes the string that receivers filter on.
        return PREFIX + name();
    }

    public void send() {
        send(null);
    }

    public void send(Bundle extras) {
        final Context context = AviOnApplication.getInstance();
        // Before the application instance exists, the event is dropped rather than queued.
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(getAction());
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void register(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(getAction()));
    }

    public void unregister(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
