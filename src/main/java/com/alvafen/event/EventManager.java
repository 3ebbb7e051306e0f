package com.alvafen.event;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publish/subscribe bus of the app. Every instance is a handle on the same process-wide bus, so an
 * event posted through one instance reaches the subscribers registered through any other.
 * <p>
 * Handlers are public one-argument methods named {@code onEvent} (called on the posting thread) or
 * {@code onEventMainThread} (called on the main thread: at once when posting from it, queued to it
 * otherwise). A handler receives every event whose class is, extends or implements its parameter
 * type. Events posted from inside a handler are delivered after the current one is finished.
 * Sticky events: the last one posted of each class is kept and can be read back.
 */
public class EventManager {

    private static final String TAG = "EventManager";
    private static final String ON_EVENT = "onEvent";
    private static final String ON_EVENT_MAIN_THREAD = "onEventMainThread";

    /** Registered handlers, in order of registration. */
    private static final List<Subscription> SUBSCRIPTIONS = new CopyOnWriteArrayList<>();
    /** Handler methods found per subscriber class. */
    private static final Map<Class<?>, List<HandlerMethod>> METHOD_CACHE = new ConcurrentHashMap<>();
    /** Event types (class, superclasses, interfaces) per event class. */
    private static final Map<Class<?>, List<Class<?>>> EVENT_TYPES_CACHE = new ConcurrentHashMap<>();
    /** Last sticky event of each class. */
    private static final Map<Class<?>, Object> STICKY_EVENTS = new ConcurrentHashMap<>();

    private static final ThreadLocal<PostingState> POSTING_STATE = new ThreadLocal<PostingState>() {
        @Override
        protected PostingState initialValue() {
            return new PostingState();
        }
    };

    private static Handler mainHandler;

    public EventManager() {
    }

    /**
     * Registers every onEvent/onEventMainThread method of the subscriber. Registering the same
     * object twice has no further effect; an object without handlers is accepted.
     */
    public void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (SUBSCRIPTIONS) {
            if (isRegistered(subscriber)) {
                return;
            }
            for (HandlerMethod method : findHandlerMethods(subscriber.getClass())) {
                SUBSCRIPTIONS.add(new Subscription(subscriber, method));
            }
        }
    }

    /**
     * Removes every handler of the subscriber; it receives no further event.
     */
    public void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        synchronized (SUBSCRIPTIONS) {
            List<Subscription> toRemove = new ArrayList<>();
            for (Subscription subscription : SUBSCRIPTIONS) {
                if (subscription.subscriber == subscriber) {
                    subscription.active = false;
                    toRemove.add(subscription);
                }
            }
            SUBSCRIPTIONS.removeAll(toRemove);
        }
    }

    public boolean isRegistered(Object subscriber) {
        for (Subscription subscription : SUBSCRIPTIONS) {
            if (subscription.subscriber == subscriber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delivers the event to the handlers of every registered subscriber.
     */
    public void post(Object event) {
        if (event == null) {
            return;
        }
        PostingState state = POSTING_STATE.get();
        state.queue.add(event);
        if (state.isPosting) {
            return;
        }
        state.isPosting = true;
        state.isMainThread = Looper.getMainLooper() == Looper.myLooper();
        try {
            while (!state.queue.isEmpty()) {
                postSingleEvent(state.queue.remove(0), state);
            }
        } finally {
            state.isPosting = false;
            state.isMainThread = false;
        }
    }

    /**
     * Keeps the event as the sticky one of its class, then posts it.
     */
    public void postSticky(Object event) {
        if (event == null) {
            return;
        }
        STICKY_EVENTS.put(event.getClass(), event);
        post(event);
    }

    /**
     * Returns the last sticky event of the class of the given event (the argument only names the
     * class), or null when none was posted since the last clean.
     */
    public Object getSticky(Object event) {
        if (event == null) {
            return null;
        }
        Class<?> eventClass = event instanceof Class ? (Class<?>) event : event.getClass();
        return STICKY_EVENTS.get(eventClass);
    }

    /**
     * Forgets all sticky events.
     */
    public void cleanSticky() {
        STICKY_EVENTS.clear();
    }

    /**
     * Called from inside an onEvent handler: the event being delivered reaches no further
     * handler.
     */
    public void cancelEvent(Object event) {
        PostingState state = POSTING_STATE.get();
        if (!state.isPosting) {
            throw new IllegalStateException("This method may only be called from inside event handling methods on the posting thread");
        } else if (event == null) {
            throw new IllegalArgumentException("Event may not be null");
        } else if (state.event != event) {
            throw new IllegalArgumentException("Only the currently handled event may be aborted");
        } else if (state.subscription != null && state.subscription.method.mainThread) {
            throw new IllegalArgumentException("Event handlers may only abort the incoming event from onEvent");
        }
        state.canceled = true;
    }

    private void postSingleEvent(Object event, PostingState state) {
        List<Class<?>> eventTypes = lookupEventTypes(event.getClass());
        boolean found = false;
        state.event = event;
        state.canceled = false;
        try {
            for (Class<?> eventType : eventTypes) {
                for (Subscription subscription : SUBSCRIPTIONS) {
                    if (subscription.method.eventType != eventType || !subscription.active) {
                        continue;
                    }
                    found = true;
                    state.subscription = subscription;
                    deliver(subscription, event, state.isMainThread);
                    if (state.canceled) {
                        return;
                    }
                }
            }
        } finally {
            state.event = null;
            state.subscription = null;
            state.canceled = false;
        }
        if (!found) {
            Log.d(TAG, "No subscribers registered for event " + event.getClass());
        }
    }

    private void deliver(final Subscription subscription, final Object event, boolean isMainThread) {
        if (!subscription.method.mainThread || isMainThread) {
            invoke(subscription, event);
        } else {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (subscription.active) {
                        invoke(subscription, event);
                    }
                }
            });
        }
    }

    private static void invoke(Subscription subscription, Object event) {
        try {
            subscription.method.method.invoke(subscription.subscriber, event);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Could not dispatch event: " + event.getClass() + " to subscribing class "
                    + subscription.subscriber.getClass(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unexpected exception", e);
        }
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static List<HandlerMethod> findHandlerMethods(Class<?> subscriberClass) {
        List<HandlerMethod> cached = METHOD_CACHE.get(subscriberClass);
        if (cached != null) {
            return cached;
        }
        List<HandlerMethod> methods = new ArrayList<>();
        Set<String> signatures = new LinkedHashSet<>();
        for (Method method : subscriberClass.getMethods()) {
            String name = method.getName();
            if (!ON_EVENT.equals(name) && !ON_EVENT_MAIN_THREAD.equals(name)) {
                continue;
            }
            int modifiers = method.getModifiers();
            if ((modifiers & Modifier.STATIC) != 0 || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != 1) {
                continue;
            }
            Class<?> eventType = parameterTypes[0];
            if (eventType.isPrimitive()) {
                continue;
            }
            if (signatures.add(name + '>' + eventType.getName())) {
                try {
                    method.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // A public method of a public class needs no access change.
                }
                methods.add(new HandlerMethod(method, eventType, ON_EVENT_MAIN_THREAD.equals(name)));
            }
        }
        METHOD_CACHE.put(subscriberClass, methods);
        return methods;
    }

    private static List<Class<?>> lookupEventTypes(Class<?> eventClass) {
        List<Class<?>> eventTypes = EVENT_TYPES_CACHE.get(eventClass);
        if (eventTypes == null) {
            Set<Class<?>> types = new LinkedHashSet<>();
            Class<?> clazz = eventClass;
            while (clazz != null) {
                types.add(clazz);
                addInterfaces(types, clazz.getInterfaces());
                clazz = clazz.getSuperclass();
            }
            eventTypes = new ArrayList<>(types);
            EVENT_TYPES_CACHE.put(eventClass, eventTypes);
        }
        return eventTypes;
    }

    private static void addInterfaces(Set<Class<?>> types, Class<?>[] interfaces) {
        for (Class<?> anInterface : interfaces) {
            if (types.add(anInterface)) {
                addInterfaces(types, anInterface.getInterfaces());
            }
        }
    }

    private static final class HandlerMethod {
        final Method method;
        final Class<?> eventType;
        final boolean mainThread;

        HandlerMethod(Method method, Class<?> eventType, boolean mainThread) {
            this.method = method;
            this.eventType = eventType;
            this.mainThread = mainThread;
        }
    }

    private static final class Subscription {
        final Object subscriber;
        final HandlerMethod method;
        volatile boolean active = true;

        Subscription(Object subscriber, HandlerMethod method) {
            this.subscriber = subscriber;
            this.method = method;
        }
    }

    private static final class PostingState {
        final List<Object> queue = new ArrayList<>();
        boolean isPosting;
        boolean isMainThread;
        boolean canceled;
        Object event;
        Subscription subscription;
    }
}
