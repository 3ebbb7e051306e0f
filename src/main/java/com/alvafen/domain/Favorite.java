package com.alvafen.domain;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * An item marked as favorite in a location, at a position of the favorites list. Two favorites
 * are equal when they refer to the same item.
 */
public class Favorite implements Serializable {

    public static final int NO_POSITION = -1;

    @Expose
    private int position;
    @Expose
    private long aviId;

    public Favorite(long aviId) {
        this(NO_POSITION, aviId);
    }

    public Favorite(int position, long aviId) {
        this.position = position;
        this.aviId = aviId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getAviId() {
        return aviId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Favorite)) return false;
        return aviId == ((Favorite) o).aviId;
    }

    @Override
    public int hashCode() {
        return (int) (aviId ^ (aviId >>> 32));
    }

    @Override
    public String toString() {
        return "Favorite{position=" + position + ", aviId=" + aviId + '}';
    }
}
