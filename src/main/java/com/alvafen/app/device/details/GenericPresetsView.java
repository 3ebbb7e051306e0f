/*
 * A horizontal LinearLayout that builds one equal-width button per Preset and keeps their look in
 * step with a WhiteSeekBar. init copies the presets, discards any earlier buttons and creates new
 * ones, each carrying its Preset as its tag. init, presetSelected and disablePresetWithKelvins all
 * end by calling setPresetValues, which redraws every button's background from the slider's
 * current temperature. presetSelected moves the slider before that redraw, which is what makes the
 * tapped preset show as selected.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.app.common.OldOperableItemDetailsViewModel;
import com.alvafen.app.common.PresetType;
import com.alvafen.domain.Preset;
import com.alvafen.util.CustomSeekBar;
import com.alvafen.util.WhiteSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of preset buttons under a white (colour temperature) slider. Tapping a preset moves the
 * slider to it and sends the white value to the item; the preset that matches the slider is shown
 * as selected.
 */
public class GenericPresetsView extends LinearLayout {

    /**
     * Matched exactly against Preset.getKelvins by the disable helpers; a preset at any other
     * temperature, for example 2750, is not affected.
     */
    public static final int KELVIN_2700 = 2700;
    public static final int KELVIN_5000 = 5000;

    protected WhiteSeekBar whiteSeekBar;
    protected SeekBar colorSeekBar;
    protected OldOperableItemDetailsViewModel viewModel;
    /**
     * Picks white mode (kelvin labels, colour derived from temperature, selection by slider
     * temperature) or colour mode (name labels, the preset's own colour, selection by a passed
     * colour).
     */
    protected boolean isWhite = true;
    protected PresetType presetType;
    /**
     * Owned by this view: init copies the caller's entries into it, so later changes to the
     * caller's list do not reach the buttons.
     */
    protected final List<Preset> presets = new ArrayList<>();
    protected final List<TextView> buttons = new ArrayList<>();

    public GenericPresetsView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public GenericPresetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public GenericPresetsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public void init(WhiteSeekBar whiteSeekBar, SeekBar colorSeekBar, OldOperableItemDetailsViewModel viewModel, boolean isWhite,
                     List<Preset> presets, PresetType presetType) {
        this.whiteSeekBar = whiteSeekBar;
        this.colorSeekBar = colorSeekBar;
        this.viewModel = viewModel;
        this.isWhite = isWhite;
        this.presetType = presetType;
        // Clearing first lets init be called again. A null list produces an empty row rather than
        // an error.
        this.presets.clear();
        if (presets != null) {
            this.presets.addAll(presets);
        }
        // Old children and the button list are both reset, so each entry in buttons matches a
        // child whose tag is the Preset that setPresetValues reads back.
        removeAllViews();
        buttons.clear();
        for (final Preset preset : this.presets) {
            TextView button = new TextView(getContext());
            // A zero width with weight 1 splits the row evenly; with three presets, each button
            // takes a third of the width left after margins.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            // 4dp in pixels, truncated by the int cast; at density 2.0 this gives an 8px margin on
            // every side.
            int margin = (int) (4 * getResources().getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin);
            button.setLayoutParams(params);
            button.setGravity(Gravity.CENTER);
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            button.setPadding(padding, padding, padding, padding);
            // In white mode a preset with kelvins 2700 is labelled "2700K".
            button.setText(isWhite ? preset.getKelvins() + "K" : preset.getName());
            button.setTag(preset);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    presetSelected(preset);
                }
            });
            buttons.add(button);
            addView(button);
        }
        // Transparent means no colour preset counts as selected; in white mode the slider
        // temperature alone decides.
        setPresetValues(colorSeekBar, whiteSeekBar, Color.TRANSPARENT);
    }

    protected int colorOf(Preset preset) {
        if (isWhite) {
            // The swatch colour is derived from the temperature as a colour string from
            // CustomSeekBar, which is then parsed into an Android colour int.
            return Color.parseColor(CustomSeekBar.getColorWhite(preset.getKelvins()));
        }
        return preset.getColor();
    }

    protected void presetSelected(Preset preset) {
        // In colour mode, or without a slider, a tap only restyles the buttons. With a slider but
        // no viewModel, the slider moves but no white value is sent.
        if (isWhite && whiteSeekBar != null) {
            whiteSeekBar.setTemperatureValue(preset.getKelvins());
            if (viewModel != null) {
                viewModel.setWhite(preset.getKelvins());
            }
        }
        setPresetValues(colorSeekBar, whiteSeekBar, Color.TRANSPARENT);
    }

    /**
     * Marks the preset that matches the slider (white presets: same temperature) as selected.
     */
    public void setPresetValues(SeekBar colorSeekBar, WhiteSeekBar whiteSeekBar, int color) {
        // Without a slider the temperature is -1, so no white preset is selected unless its
        // kelvins is -1.
        int temperature = whiteSeekBar != null ? whiteSeekBar.getTemperatureValue() : -1;
        for (TextView button : buttons) {
            Preset preset = (Preset) button.getTag();
            // Example: with the slider at 5000, only the 5000K preset is selected. In colour mode
            // a match needs a non-transparent colour equal to the preset's.
            boolean selected = isWhite ? preset.getKelvins() == temperature : (color != Color.TRANSPARENT && preset.getColor() == color);
            // Each pass builds a new drawable. Disabled buttons are filled light grey instead of
            // the preset colour, and selected ones get a 6px dark grey stroke instead of a 1px
            // grey one.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
            background.setColor(button.isEnabled() ? colorOf(preset) : Color.LTGRAY);
            background.setStroke(selected ? 6 : 1, selected ? Color.DKGRAY : Color.GRAY);
            button.setBackground(background);
            button.setTextColor(Color.BLACK);
            button.setSelected(selected);
        }
    }

    public void disablePreset2700() {
        disablePresetWithKelvins(KELVIN_2700);
    }

    public void disablePreset5000() {
        disablePresetWithKelvins(KELVIN_5000);
    }

    /**
     * Disables and dims every button whose preset has exactly these kelvins, then redraws all
     * backgrounds so the disabled ones turn grey; if nothing matches, only the redraw happens.
     */
    protected void disablePresetWithKelvins(int kelvins) {
        for (TextView button : buttons) {
            Preset preset = (Preset) button.getTag();
            if (preset.getKelvins() == kelvins) {
                button.setEnabled(false);
                button.setAlpha(0.4f);
            }
        }
        setPresetValues(colorSeekBar, whiteSeekBar, Color.TRANSPARENT);
    }
}
