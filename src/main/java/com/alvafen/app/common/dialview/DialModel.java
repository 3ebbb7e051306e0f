package com.alvafen.app.common.dialview;

import com.alvafen.domain.schedule.SunsetSunriseType;

/**
 * The model behind a DialView: the dial is divided into getSteps() positions, each standing for a
 * value (for a schedule, a time of day). The selection is an arc from one position to another; when
 * the user draws one, the listener hears its start and end values (and, for a position that stands
 * for sunrise or sunset, which one).
 */
public abstract class DialModel<T> {

    public interface DialSelectionListener<T> {
        void onDialSelection(T start, T end, SunsetSunriseType startType, SunsetSunriseType endType);
    }

    public static final int NO_POSITION = -1;

    protected int from = NO_POSITION;
    protected int to = NO_POSITION;
    private DialSelectionListener<T> onDialSelectionListener;
    private DialView view;

    /** Number of positions around the dial. */
    public abstract int getSteps();

    /** The value a position stands for. */
    public abstract T getValue(int position);

    /** Sunrise or sunset when the position stands for one of them, null otherwise. */
    public SunsetSunriseType getSunsetSunriseType(int position) {
        return null;
    }

    /** Colour of the selected arc at a position (ARGB). */
    public int getSelectionColor(int position) {
        return 0xFFFEBF22;
    }

    /** Text to draw at a position of the dial's scale, or null for none. */
    public String getLabel(int position) {
        return null;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public boolean hasSelection() {
        return from != NO_POSITION && to != NO_POSITION;
    }

    /** Sets the selected arc (positions are wrapped around the dial) and redraws. */
    public void setSelection(int from, int to) {
        int steps = getSteps();
        this.from = steps > 0 ? ((from % steps) + steps) % steps : from;
        this.to = steps > 0 ? ((to % steps) + steps) % steps : to;
        reDraw();
    }

    public void clearSelection() {
        from = NO_POSITION;
        to = NO_POSITION;
        reDraw();
    }

    /** The user drew an arc on the dial: it becomes the selection and the listener is told. */
    public void onUserSelection(int from, int to) {
        setSelection(from, to);
        if (onDialSelectionListener != null && hasSelection()) {
            onDialSelectionListener.onDialSelection(getValue(this.from), getValue(this.to),
                    getSunsetSunriseType(this.from), getSunsetSunriseType(this.to));
        }
    }

    public void setOnDialSelectionListener(DialSelectionListener<T> listener) {
        this.onDialSelectionListener = listener;
    }

    public DialSelectionListener<T> getOnDialSelectionListener() {
        return onDialSelectionListener;
    }

    /** Draws the dial again. */
    public void reDraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    protected DialView getView() {
        return view;
    }

    void attach(DialView view) {
        this.view = view;
    }
}
