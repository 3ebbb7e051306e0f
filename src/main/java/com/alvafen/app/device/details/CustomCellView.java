/*
 * A settings row view whose optional parts (arrow, switch, check mark, colour swatch and divider)
 * are shown or hidden by layout attributes and setters. The constructors read attributes into
 * plain fields before any child view exists. configure then applies those fields once the child
 * views are bound. The label, value and arrow setters store their value and touch the child view
 * only if it is already bound, so values set before binding still take effect when configure runs.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * A settings row: a label, a value on the right, and optionally an arrow, an on/off switch, a
 * check mark (for rows that act as options) and a colour swatch. The layout attributes
 * (app:ccvLabel, app:ccvValue, app:ccvHasArrow, app:ccvHasToggle, app:ccvCheckable,
 * app:ccvHasDivider) choose what the row shows.
 */
@EViewGroup(R.layout.custom_cell_view)
public class CustomCellView extends LinearLayout {

    @ViewById(R.id.cell_label)
    protected TextView labelTv;

    @ViewById(R.id.cell_value)
    protected TextView valueTv;

    @ViewById(R.id.cell_arrow)
    protected ImageView arrowImage;

    @ViewById(R.id.cell_toggle)
    protected CompoundButton toggleSwitch;

    @ViewById(R.id.cell_check)
    protected ImageView checkImage;

    @ViewById(R.id.cell_color_selected)
    protected View colorSelectedView;

    @ViewById(R.id.cell_divider)
    protected View dividerView;

    /**
     * Defaults used when an attribute is absent: an arrow and a divider, but no switch and no
     * check mark.
     */
    private String label = "";
    private String value = "";
    private boolean hasArrow = true;
    private boolean hasToggle = false;
    private boolean checkable = false;
    private boolean hasDivider = true;
    private boolean checked = false;

    /**
     * With no attribute set, every field keeps its default.
     */
    public CustomCellView(Context context) {
        super(context);
    }

    public CustomCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CustomCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * A null attribute set, as from code, leaves the defaults as they are. An absent string
     * attribute also keeps the empty default rather than becoming null.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomCellView);
        try {
            String labelAttr = array.getString(R.styleable.CustomCellView_ccvLabel);
            if (labelAttr != null) {
                label = labelAttr;
            }
            String valueAttr = array.getString(R.styleable.CustomCellView_ccvValue);
            if (valueAttr != null) {
                value = valueAttr;
            }
            hasArrow = array.getBoolean(R.styleable.CustomCellView_ccvHasArrow, true);
            hasToggle = array.getBoolean(R.styleable.CustomCellView_ccvHasToggle, false);
            checkable = array.getBoolean(R.styleable.CustomCellView_ccvCheckable, false);
            hasDivider = array.getBoolean(R.styleable.CustomCellView_ccvHasDivider, true);
        } finally {
            // Recycled in finally, so the styled attributes are released even if one of the reads
            // throws.
            array.recycle();
        }
    }

    /**
     * Applies the stored fields to the bound child views. Because it reads the fields, anything
     * set before binding shows up here. The colour swatch always starts hidden.
     */
    @AfterViews
    protected void configure() {
        setOrientation(VERTICAL);
        labelTv.setText(label);
        valueTv.setText(value);
        toggleSwitch.setVisibility(hasToggle ? VISIBLE : GONE);
        // A row with a switch or a check mark has no arrow.
        arrowImage.setVisibility(hasArrow && !hasToggle && !checkable ? VISIBLE : GONE);
        // A checkable row keeps the mark's space in the layout when unchecked (INVISIBLE), while a
        // row that is not checkable drops it (GONE). For example, checkable=true with
        // checked=false gives INVISIBLE, and checkable=false gives GONE.
        checkImage.setVisibility(checkable && checked ? VISIBLE : (checkable ? INVISIBLE : GONE));
        colorSelectedView.setVisibility(GONE);
        dividerView.setVisibility(hasDivider ? VISIBLE : GONE);
    }

    public String getValue() {
        return value;
    }

    /**
     * Null becomes an empty string, so getValue never returns null.
     */
    public void setValue(String value) {
        this.value = value == null ? "" : value;
        if (valueTv != null) {
            valueTv.setText(this.value);
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Same rule as setValue: null is stored as an empty string, and the text view is updated only
     * once it exists.
     */
    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        if (labelTv != null) {
            labelTv.setText(this.label);
        }
    }

    public TextView getLabelTv() {
        return labelTv;
    }

    public TextView getValueTv() {
        return valueTv;
    }

    public CompoundButton getToggleSwitch() {
        return toggleSwitch;
    }

    /**
     * The status is not stored, so a call made before the switch is bound is lost.
     */
    public void setToggleStatus(boolean status) {
        if (toggleSwitch != null) {
            toggleSwitch.setChecked(status);
        }
    }

    public View getColorSelectedView() {
        return colorSelectedView;
    }

    public View getDividerView() {
        return dividerView;
    }

    public void setValueColor(int color) {
        if (valueTv != null) {
            valueTv.setTextColor(color);
        }
    }

    /**
     * SRC_IN keeps the arrow icon's shape but replaces its colour with black.
     */
    public void useBlackArrow() {
        if (arrowImage != null) {
            arrowImage.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        }
    }

    public void hideArrow() {
        setHasArrow(false);
    }

    /**
     * Visibility here follows hasArrow alone and does not consider the switch or the check mark
     * the way configure does.
     */
    public void setHasArrow(boolean hasArrow) {
        this.hasArrow = hasArrow;
        if (arrowImage != null) {
            arrowImage.setVisibility(hasArrow ? VISIBLE : GONE);
        }
    }

    /**
     * The check mark of an option row.
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Here a checked row shows the mark even if it is not checkable. An unchecked row follows the
     * same INVISIBLE/GONE rule as configure.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checkImage != null) {
            checkImage.setVisibility(checked ? VISIBLE : (checkable ? INVISIBLE : GONE));
        }
    }

    /**
     * The check mark state before a tap is handled.
     */
    public boolean getCheckboxStatus() {
        // Returns the same field as isChecked.
        return checked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Half opacity marks a disabled row. The switch is disabled as well, so it cannot be
        // flipped while the row is off.
        setAlpha(enabled ? 1f : 0.5f);
        if (toggleSwitch != null) {
            toggleSwitch.setEnabled(enabled);
        }
    }
}
