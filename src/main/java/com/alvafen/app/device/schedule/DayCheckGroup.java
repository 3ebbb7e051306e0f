package com.alvafen.app.device.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.alvafen.app.common.CheckGroup;
import com.alvafen.domain.schedule.Day;

/**
 * The row of day buttons of the schedule screen: one toggle per day, labelled with the day's
 * abbreviation; the checked ones are the days the schedule runs on.
 */
public class DayCheckGroup extends CheckGroup<Day, CompoundButton> {

    public DayCheckGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CompoundButton buildView(Day day) {
        ToggleButton button = new ToggleButton(getContext());
        String label = day.getAbbreviation();
        button.setText(label);
        button.setTextOn(label);
        button.setTextOff(label);
        button.setGravity(Gravity.CENTER);
        button.setTag(day);
        return button;
    }
}
