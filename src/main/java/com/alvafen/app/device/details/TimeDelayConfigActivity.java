/*
 * Lets the user pick a delay on three number pickers, seeded from launch extras and clamped into
 * range, plus an optional full-night switch that disables the pickers while it is on. afterViews
 * sets each picker's range before its value, so the clamps read the right maximum. saveSelected
 * reads the pickers back, zeroes the hours when their row is hidden, posts one
 * TimeDelayConfiguredEvent tagged with configType, and finishes. The up button finishes without
 * posting anything.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.bus.TimeDelayConfiguredEvent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Picks a controller time delay (hours:minutes:seconds, or minutes:seconds) and, where the delay
 * supports it, the dusk-to-dawn ("full night") option. Saving posts a
 * {@link TimeDelayConfiguredEvent} for the screen that opened this one and closes.
 */
@EActivity(R.layout.activity_time_delay_config)
public class TimeDelayConfigActivity extends AuthorizedAviOnActivity {

    /**
     * Tags the posted event so its receiver can tell which of the two delays was edited; it is
     * TIME_DELAY_1 when the extra is absent.
     */
    public enum ConfigType {
        TIME_DELAY_1,
        TIME_DELAY_2
    }

    /** Minutes offered when the delay is shown as minutes:seconds (up to two hours). */
    public static final int MAX_MINUTES_WITHOUT_HOURS = 119;
    /**
     * Upper bound of the hour picker and of the clamp applied to hourSelected.
     */
    public static final int MAX_HOURS = 23;

    @Extra
    protected ConfigType configType = ConfigType.TIME_DELAY_1;

    @Extra
    protected String title;

    /**
     * Initial picker values. Out-of-range values are clamped in afterViews rather than rejected:
     * 75 minutes with useHourMinSecFormat true shows as 59.
     */
    @Extra
    protected int hourSelected;

    @Extra
    protected int minuteSelected;

    @Extra
    protected int secondSelected;

    /**
     * When false, the full-night row is hidden and the event never reports full night, whatever
     * fullNightSelected holds.
     */
    @Extra
    protected boolean hasDuskToDawn;

    /**
     * When false, the hour row is hidden, the minute picker runs to MAX_MINUTES_WITHOUT_HOURS and
     * the saved hour is 0.
     */
    @Extra
    protected boolean useHourMinSecFormat = true;

    @Extra
    protected boolean fullNightSelected;

    /**
     * True when the opening screen only keeps the value and saves it later with its own changes.
     */
    @Extra
    protected boolean isSavingDelayed;

    @ViewById(R.id.time_delay_title)
    protected TextView titleTv;

    @ViewById(R.id.hour_container)
    protected View hourContainer;

    @ViewById(R.id.hour_picker)
    protected NumberPicker hourPicker;

    @ViewById(R.id.minute_picker)
    protected NumberPicker minutePicker;

    @ViewById(R.id.second_picker)
    protected NumberPicker secondPicker;

    @ViewById(R.id.full_night_container)
    protected View fullNightContainer;

    @ViewById(R.id.full_night_switch)
    protected CompoundButton fullNightSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A null title leaves the existing activity title untouched.
        if (title != null) {
            setTitle(title);
        }
    }

    @AfterViews
    protected void afterViews() {
        // Guarded because the title view may not be found; a null title shows as empty text.
        if (titleTv != null) {
            titleTv.setText(title != null ? title : "");
        }
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(MAX_HOURS);
        // The minute clamp below reads getMaxValue, so this range, 59 or 119, must be set first.
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(useHourMinSecFormat ? 59 : MAX_MINUTES_WITHOUT_HOURS);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);

        hourContainer.setVisibility(useHourMinSecFormat ? View.VISIBLE : View.GONE);
        // clamp traces: an hourSelected of 30 gives min(23, 30) = 23, and -1 gives max(0, -1) = 0.
        // Without hours, a minuteSelected of 90 stays 90, within 0..119.
        hourPicker.setValue(clamp(hourSelected, 0, MAX_HOURS));
        minutePicker.setValue(clamp(minuteSelected, 0, minutePicker.getMaxValue()));
        secondPicker.setValue(clamp(secondSelected, 0, 59));

        fullNightContainer.setVisibility(hasDuskToDawn ? View.VISIBLE : View.GONE);
        // The switch starts on only if its row is shown and the extra asked for it.
        fullNightSwitch.setChecked(hasDuskToDawn && fullNightSelected);
        // While full night is on, the three delay pickers are disabled; turning it off enables
        // them again.
        fullNightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enablePickers(!isChecked);
            }
        });
        // setChecked above runs before the listener is attached, so the matching picker state is
        // applied here by hand.
        enablePickers(!fullNightSwitch.isChecked());
    }

    private void enablePickers(boolean enabled) {
        hourPicker.setEnabled(enabled);
        minutePicker.setEnabled(enabled);
        secondPicker.setEnabled(enabled);
    }

    /**
     * Bounds value to [min, max], e.g. clamp(75, 0, 59) = 59. If min were above max, min would be
     * returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save is always offered: the pickers always hold a delay to post.
     */
    @Override
    protected boolean canSave() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save posts and closes; up only closes, so the opening screen gets no event.
        if (id == R.id.menu_save) {
            saveSelected();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the chosen delay. Without hours in the format the minutes may exceed 59; the receivers
     * convert them.
     */
    protected void saveSelected() {
        // The hidden hour picker still holds a clamped value, so it is ignored rather than read.
        int hour = useHourMinSecFormat ? hourPicker.getValue() : 0;
        int minute = minutePicker.getValue();
        int second = secondPicker.getValue();
        // Re-checks hasDuskToDawn, so a hidden switch never reports full night.
        boolean fullNight = hasDuskToDawn && fullNightSwitch.isChecked();
        // The time values are posted even when full night is on, alongside the flag.
        eventManager.post(new TimeDelayConfiguredEvent(configType, hour, minute, second, fullNight));
        finish();
    }
}
