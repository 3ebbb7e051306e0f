package com.alvafen.app.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.util.ViewUtils;

/**
 * The "current settings" row at the top of a colour item's settings: a title, a swatch of the
 * item's current colour and its dim level in percent.
 */
public class CurrentSettingsComponent extends LinearLayout {

    private final View swatch;
    private final TextView levelView;
    private final GradientDrawable swatchShape = new GradientDrawable();

    public CurrentSettingsComponent(Context context) {
        this(context, null);
    }

    public CurrentSettingsComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setId(R.id.current_settings_component);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = ViewUtils.dpToPixels(context, 16);
        setPadding(padding, padding / 2, padding, padding / 2);

        TextView title = new TextView(context);
        title.setText(R.string.current_settings);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        levelView = new TextView(context);
        levelView.setPadding(0, 0, padding / 2, 0);
        addView(levelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        swatch = new View(context);
        swatchShape.setShape(GradientDrawable.OVAL);
        swatchShape.setStroke(ViewUtils.dpToPixels(context, 1), Color.GRAY);
        swatchShape.setColor(Color.WHITE);
        swatch.setBackground(swatchShape);
        int size = ViewUtils.dpToPixels(context, 24);
        addView(swatch, new LayoutParams(size, size));
    }

    /** The colour shown in the swatch (ARGB). */
    public void setCurrentColor(int color) {
        swatchShape.setColor(color);
        swatch.invalidate();
    }

    /** The dim level (0-255) shown as a percentage. */
    public void setDimming(int dimming) {
        levelView.setText(Math.round(dimming * 100f / 255f) + "%");
    }
}
