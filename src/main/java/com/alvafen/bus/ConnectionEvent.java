/*
 * Carries one of three mesh connection states. The state is private and built only by the three
 * factory methods, so callers test it through the is methods, of which exactly one is true.
 */
package com.alvafen.bus;

/**
 * Posted when the state of the connection to the mesh changed.
 */
public class ConnectionEvent {

    private enum State {
        CONNECTED, CONNECTING, DISCONNECTED
    }

    private final State state;

    private ConnectionEvent(State state) {
        this.state = state;
    }

    public static ConnectionEvent connected() {
        return new ConnectionEvent(State.CONNECTED);
    }

    public static ConnectionEvent connecting() {
        return new ConnectionEvent(State.CONNECTING);
    }

    public static ConnectionEvent disconnected() {
        return new ConnectionEvent(State.DISCONNECTED);
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    public boolean isConnecting() {
        return state == State.CONNECTING;
    }

    public boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    @Override
    public String toString() {
        // Prints the state name, for example ConnectionEvent{CONNECTED}.
        return "ConnectionEvent{" + state + '}';
    }
}
