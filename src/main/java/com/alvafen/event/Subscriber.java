package com.alvafen.event;

/**
 * Marks a class whose instances register with an {@link EventManager}. Handlers are found by name:
 * public methods called {@code onEvent} (run on the posting thread) or {@code onEventMainThread}
 * (run on the main thread), each taking the event as its only parameter.
 */
public interface Subscriber {
}
