package com.alvafen.app.changes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.Product;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.PushChanges;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.rits.cloning.Cloner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Watches the items of the model for local edits. {@link #register} keeps a copy of an item as it
 * was last synced (its original); {@link #notifyChanges} compares the item with that copy
 * ({@link ChangesObservable#getChanges}) and, when something changed, queues the item's update
 * with the user's pending changes, which ChangesService pushes on its next tick. The item then
 * becomes the new original.
 */
public class ChangesListener {

    private static final String TAG = ChangesListener.class.getSimpleName();

    private static ChangesListener instance;

    private final Map<String, Item> originals = Maps.newHashMap();

    public static synchronized ChangesListener getInstance() {
        if (instance == null) {
            instance = new ChangesListener();
        }
        return instance;
    }

    private static String keyOf(Item item) {
        return item.getTypeTag() + ":" + item.getAviId();
    }

    /**
     * A copy of the item for comparing later: the item's own fields are copied, while its
     * location, the other items it points to, its product, its state observers and event plumbing
     * are not.
     */
    private static Item copyOf(Item item) {
        try {
            Cloner cloner = new Cloner();
            cloner.dontCloneInstanceOf(Location.class, Product.class, Context.class, View.class, EventManager.class,
                    Handler.class, Looper.class, Thread.class, Executor.class);
            cloner.nullInsteadOfClone(SparseArray.class);
            List<Object> shared = Lists.newArrayList();
            if (item.getLocation() != null) {
                for (Item other : item.getLocation().getItems()) {
                    if (other != item) {
                        shared.add(other);
                    }
                }
            }
            return cloner.deepCloneDontCloneInstances(item, shared.toArray());
        } catch (Throwable e) {
            AviOnLogger.w(TAG, "cannot copy " + keyOf(item) + ": " + e);
            return null;
        }
    }

    public synchronized void register(Item item) {
        if (item == null) return;
        Item copy = copyOf(item);
        if (copy != null) {
            originals.put(keyOf(item), copy);
        } else {
            originals.remove(keyOf(item));
        }
    }

    public synchronized void unregister(Item item) {
        if (item == null) return;
        originals.remove(keyOf(item));
    }

    /**
     * The item as it was last synced, or null when it was never registered.
     */
    public synchronized Item getOriginal(Item item) {
        return item != null ? originals.get(keyOf(item)) : null;
    }

    public synchronized void clear() {
        originals.clear();
    }

    /**
     * Queues the edits of the item since it was registered (an item never registered is sent
     * whole) and registers its current state.
     */
    public void notifyChanges(Item item) {
        if (item == null) return;
        Item original = getOriginal(item);
        Map<String, Object> changes = original != null ? item.getChanges(original) : null;
        if (original != null && (changes == null || changes.isEmpty())) {
            register(item);
            return;
        }
        if (!User.isAuthenticated()) {
            register(item);
            return;
        }
        // createPushChanges registers the item's current state as its new original.
        PushChanges pushChanges = PushChanges.createPushChanges(PushChanges.ChangesAction.UPDATE, item, false);
        User.getInstance().getChanges().addPendingChanges(pushChanges.getChanges());
        UserManager.saveCurrentUser();
        AviOnLogger.d(TAG, "queued changes of " + keyOf(item) + ": " + (changes != null ? changes.keySet() : "all"));
    }
}
