// Stand-in for datewheel.SingleDateAndTimePicker (a small wheel-picker library, not
// published/served): picks the days (Week), hour, minute and AM/PM of a behavior's time with four
// wheels. Each change the user makes calls the listener with the text shown for the choice
// (getCurrentDateAndTimeDisplay).
package datewheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.alvafen.domain.Week;
import com.alvafen.domain.schedule.Time;

import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateAndTimeChangedListener {
        void onDateAndTimeChanged(String displayValue);
    }

    private static final String[] AM_PM = {"AM", "PM"};

    private final NumberPicker weekPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker amPmPicker;
    private OnDateAndTimeChangedListener listener;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        Week[] weeks = Week.values();
        String[] weekLabels = new String[weeks.length];
        for (int i = 0; i < weeks.length; i++) {
            weekLabels[i] = weeks[i].getDescription();
        }
        weekPicker = wheel(0, weeks.length - 1, weekLabels);
        String[] hours = new String[12];
        for (int i = 0; i < 12; i++) {
            hours[i] = String.valueOf(i + 1);
        }
        hourPicker = wheel(1, 12, hours);
        String[] minutes = new String[60];
        for (int i = 0; i < 60; i++) {
            minutes[i] = String.format(Locale.US, "%02d", i);
        }
        minutePicker = wheel(0, 59, minutes);
        amPmPicker = wheel(0, 1, AM_PM);
    }

    private NumberPicker wheel(int min, int max, String[] labels) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDisplayedValues(labels);
        picker.setOnValueChangedListener((p, oldVal, newVal) -> {
            if (listener != null) {
                listener.onDateAndTimeChanged(getCurrentDateAndTimeDisplay());
            }
        });
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /**
     * Selects the days (a Week description), the hour (1-12), the minute and AM or PM; values that
     * cannot be read keep the current selection.
     */
    public void setDateAndTime(String week, String hour, String minute, Object amPm) {
        weekPicker.setValue(Week.fromDescription(week).ordinal());
        try {
            hourPicker.setValue(Math.max(1, Math.min(12, Integer.parseInt(hour.trim()))));
        } catch (RuntimeException e) {
            // keeps the current hour
        }
        try {
            minutePicker.setValue(Math.max(0, Math.min(59, Integer.parseInt(minute.trim()))));
        } catch (RuntimeException e) {
            // keeps the current minute
        }
        String text = amPm == null ? "" : amPm.toString().trim().toUpperCase(Locale.US);
        amPmPicker.setValue(text.startsWith("P") ? 1 : 0);
    }

    public void setOnDateAndTimeChangedListener(OnDateAndTimeChangedListener listener) {
        this.listener = listener;
    }

    public Week getCurrentWeek() {
        return Week.values()[weekPicker.getValue()];
    }

    /** The selected time of day (24-hour). */
    public Time getCurrentStartHourMinute() {
        int hour12 = hourPicker.getValue() % 12;
        int hour24 = amPmPicker.getValue() == 1 ? hour12 + 12 : hour12;
        return new Time(hour24, minutePicker.getValue());
    }

    /** The choice as shown to the user, e.g. "Weekdays 7:05 PM". */
    public String getCurrentDateAndTimeDisplay() {
        return String.format(Locale.US, "%s %d:%02d %s", getCurrentWeek().getDescription(),
                hourPicker.getValue(), minutePicker.getValue(), AM_PM[amPmPicker.getValue()]);
    }
}
