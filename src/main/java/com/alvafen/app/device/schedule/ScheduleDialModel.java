package com.alvafen.app.device.schedule;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.alvafen.app.common.dialview.DialModel;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;

/**
 * Dial of the schedule screen: 24 hours in steps of 15 minutes. Sunrise and sunset stand at the
 * positions of Time.SUNRISE and Time.SUNSET; an arc that starts or ends there makes the schedule
 * follow the sun at that end. The listener receives the start and end times and how sunrise and
 * sunset are used (START, END or NONE).
 */
public class ScheduleDialModel extends DialModel<Time> {

    public static final int STEPS_PER_HOUR = 4;
    public static final int STEPS = 24 * STEPS_PER_HOUR;
    private static final int MINUTES_PER_STEP = 60 / STEPS_PER_HOUR;
    private static final long ANIMATION_MS = 300;

    private SunsetSunriseType sunrise = SunsetSunriseType.NONE;
    private SunsetSunriseType sunset = SunsetSunriseType.NONE;
    private Schedule.OnOffMode onOffMode = Schedule.OnOffMode.ONOFF;

    public ScheduleDialModel() {
    }

    @Override
    public int getSteps() {
        return STEPS;
    }

    @Override
    public Time getValue(int position) {
        if (position == getSunrisePosition()) {
            return new Time(Time.SUNRISE);
        }
        if (position == getSunsetPosition()) {
            return new Time(Time.SUNSET);
        }
        int minutes = position * MINUTES_PER_STEP;
        return new Time(minutes / 60, minutes % 60);
    }

    public static int positionOf(Time time) {
        int minutes = time.getHour() * 60 + time.getMinute();
        int position = Math.round(minutes / (float) MINUTES_PER_STEP);
        return ((position % STEPS) + STEPS) % STEPS;
    }

    public int getSunrisePosition() {
        return positionOf(Time.SUNRISE);
    }

    public int getSunsetPosition() {
        return positionOf(Time.SUNSET);
    }

    @Override
    public SunsetSunriseType getSunsetSunriseType(int position) {
        if (position == getSunrisePosition()) {
            return position == from ? SunsetSunriseType.START : SunsetSunriseType.END;
        }
        if (position == getSunsetPosition()) {
            return position == from ? SunsetSunriseType.START : SunsetSunriseType.END;
        }
        return null;
    }

    @Override
    public int getSelectionColor(int position) {
        switch (onOffMode) {
            case OFF:
                return 0xFF8A8A8A;
            case ON:
                return 0xFF4CAF50;
            default:
                return super.getSelectionColor(position);
        }
    }

    @Override
    public String getLabel(int position) {
        if (position == getSunrisePosition()) {
            return "SR";
        }
        if (position == getSunsetPosition()) {
            return "SS";
        }
        if (position % (6 * STEPS_PER_HOUR) == 0) {
            return String.valueOf(position / STEPS_PER_HOUR);
        }
        return null;
    }

    /**
     * The user drew an arc: the listener gets the times and how sunrise and sunset are used by it.
     */
    @Override
    public void onUserSelection(int from, int to) {
        setSelection(from, to);
        if (!hasSelection()) {
            return;
        }
        sunrise = sunTypeAt(getSunrisePosition());
        sunset = sunTypeAt(getSunsetPosition());
        DialSelectionListener<Time> listener = getOnDialSelectionListener();
        if (listener != null) {
            listener.onDialSelection(getValue(this.from), getValue(this.to), sunrise, sunset);
        }
    }

    private SunsetSunriseType sunTypeAt(int position) {
        if (position == from) {
            return SunsetSunriseType.START;
        }
        if (position == to) {
            return SunsetSunriseType.END;
        }
        return SunsetSunriseType.NONE;
    }

    public void setSunrise(SunsetSunriseType sunrise) {
        this.sunrise = sunrise == null ? SunsetSunriseType.NONE : sunrise;
    }

    public void setSunset(SunsetSunriseType sunset) {
        this.sunset = sunset == null ? SunsetSunriseType.NONE : sunset;
    }

    public void setOnOffMode(Schedule.OnOffMode onOffMode) {
        this.onOffMode = onOffMode;
        reDraw();
    }

    /**
     * Selects the arc of a schedule: from its start to its end, at the sun's positions where the
     * schedule follows sunrise or sunset.
     */
    public void initSelection(Time start, Time end) {
        if (start == null || end == null) {
            clearSelection();
            return;
        }
        int fromPosition = positionOf(start);
        int toPosition = positionOf(end);
        if (sunrise == SunsetSunriseType.START) {
            fromPosition = getSunrisePosition();
        } else if (sunset == SunsetSunriseType.START) {
            fromPosition = getSunsetPosition();
        }
        if (sunrise == SunsetSunriseType.END) {
            toPosition = getSunrisePosition();
        } else if (sunset == SunsetSunriseType.END) {
            toPosition = getSunsetPosition();
        }
        setSelection(fromPosition, toPosition);
    }

    /**
     * For ON or OFF only schedules (a single time): the selection is cleared so that a new time
     * is drawn.
     */
    public void clearSelectionForOnOff() {
        clearSelection();
    }

    /**
     * Animates the dial from the selection it had ([to], [from], as read before the change) to
     * the current one. The caller sets the animation listener; it is told the end once the dial
     * has been redrawn (at once when the dial is not on screen).
     */
    public Animation randomAnimation(int to, int from) {
        final DialAnimation animation = new DialAnimation();
        animation.setDuration(ANIMATION_MS);
        final View view = getView();
        if (view != null && view.isAttachedToWindow()) {
            view.startAnimation(animation);
        } else {
            new Handler(Looper.getMainLooper()).post(animation::finishWithoutView);
        }
        reDraw();
        return animation;
    }

    /** A short fade of the dial; keeps its listener so it can be ended when no view runs it. */
    private static class DialAnimation extends AlphaAnimation {
        private AnimationListener listener;

        DialAnimation() {
            super(0.4f, 1f);
        }

        @Override
        public void setAnimationListener(AnimationListener listener) {
            super.setAnimationListener(listener);
            this.listener = listener;
        }

        void finishWithoutView() {
            if (listener != null) {
                listener.onAnimationStart(this);
                listener.onAnimationEnd(this);
            }
        }
    }
}
