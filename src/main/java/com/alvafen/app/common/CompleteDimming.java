/*
 * A composite control that edits one value chosen by its DIM_MODE through a CustomSeekBar paired
 * with a numeric text field. The value is shown with a percent, degree or k suffix. Data arrives
 * through a LiveData of DimmingViewDataItem bound by observe. Each item's value is written into
 * the text field, and updateValues then parses that text and moves the bar. A touch on the bar, or
 * a typed value committed while updatingBox is set, is written back into the same LiveData item
 * and posted, which closes the loop. A second LiveData of color modes switches the bar between
 * active, inactive and disabled.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.settings.common.MultipleObjectObserver;
import com.alvafen.app.settings.model.CurrentColorModeItem;
import com.alvafen.app.settings.model.DimmingViewDataItem;
import com.alvafen.app.settings.model.PresetViewDataItem;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.CustomSeekBar;
import com.alvafen.util.CustomSeekBar.DIM_MODE;
import com.alvafen.utilities.ConversionUtils;
import com.alvafen.utilities.misc.ColorsUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the seek bar listener itself, so each bar callback both updates the text field and is
 * passed on to eventListener.
 */
public class CompleteDimming extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, MultipleObjectObserver<DimmingViewDataItem, CurrentColorModeItem> {
    /**
     * Hue values at or above this bound are not copied into the text field by updateViewWithItem.
     */
    private static final int HUE_VAL_MAX = 359;
    /**
     * Character limits for the text field: three digits for most modes, four for MODE_CCT.
     */
    private static final int NORMAL_LENGTH = 3;
    private static final int CCT_LENGTH = 4;
    private CustomSeekBar customDimming;
    /**
     * Optional outside listener; each seek bar callback reaches it before this view reacts.
     */
    private OnSeekBarChangeListener eventListener;
    private CustomSeekBar.DIM_MODE mode;
    private EditText value;
    private TextView customDimmingMinIndicator;
    private TextView customDimmingMaxIndicator;
    private TextView valueSymbol;
    private View valueConfigContainerClickable;
    private MutableLiveData<DimmingViewDataItem> dimmingDataObservable;
    private MutableLiveData<CurrentColorModeItem> currentColorModeDataObservable;
    /**
     * Last item delivered by the observer. Until the first one arrives, updateValues shows the
     * lowest value instead of parsing the text.
     */
    DimmingViewDataItem workingDimingItem;
    // Inflated from a layout, the control is enabled; the code constructor passes the capability.
    private boolean enableByCapability = true;
    /**
     * Range set by setMode(int, int), defaulting to 0 and 100. maxValue also clamps typed values
     * and labels the max indicator.
     */
    private int minValue;
    private int maxValue = 100;
    /**
     * Set only in MODE_DIM. It makes updateValues show the mixed state and 50 instead of the
     * computed progress.
     */
    private boolean isMixedGroup;
    /**
     * True while a typed value is being applied, so the progress change it causes is posted back
     * as a user edit. onProgressChanged clears it once posted.
     */
    private boolean updatingBox;

    protected PermissionsManager permissionsManager = new PermissionsManager();

    /**
     * Mode is stored before inflation, but the component is configured only when build or
     * setMode(DIM_MODE) runs initComponent.
     */
    public CompleteDimming(Context context, DIM_MODE mode, Boolean enableByCapability) {
        super(context);
        this.mode = mode;
        init(context);
        this.enableByCapability = enableByCapability;
    }

    /**
     * Layout constructors read the mode from XML attributes before inflating.
     */
    public CompleteDimming(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
        init(context);
    }

    public CompleteDimming(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        init(context);
    }

    /**
     * Converts an item's dimming value into the percentage the text field shows, via OperableItem.
     */
    private static int convertToPercentage(float value) {
        return OperableItem.getPercentDimFromFullValue(value);
    }

    /**
     * Inflates the layout into this view, caches the child views and wires the listeners; the bar
     * starts with maxValue as its maximum.
     */
    private void init(final Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.complete_dimming_component, this, true);
        value = view.findViewById(R.id.value);
        valueSymbol = view.findViewById(R.id.value_symbol);
        customDimming = view.findViewById(R.id.custom_item_dimming);
        valueConfigContainerClickable = view.findViewById(R.id.value_config_container_click);
        customDimmingMinIndicator = view.findViewById(R.id.dim_min_indicator);
        customDimmingMaxIndicator = view.findViewById(R.id.dim_max_indicator);
        customDimming.setOnSeekBarChangeListener(this);
        customDimming.setSelected(true);
        customDimming.setMax(maxValue);

        value.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // Losing focus applies the typed value. The flag makes the resulting progress
                // change count as a user edit; an unchanged value fires no change, so it is
                // cleared here too.
                updatingBox = true;
                updateValues();
                updatingBox = false;
            }
            value.setCursorVisible(hasFocus);
        });

        // Done with non-empty text commits it as losing focus does; any other action, or Done on
        // empty text, keeps the cursor visible. Returning false leaves the action unconsumed, so
        // the platform's default handling still runs.
        value.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && !value.getText().toString().isEmpty()) {
                updatingBox = true;
                updateValues();
                updatingBox = false;
                value.setCursorVisible(false);
            } else {
                value.setCursorVisible(true);
            }
            return false;
        });

        // Tapping the surrounding area moves the cursor to the end of the text, focuses the field
        // and opens the keyboard.
        valueConfigContainerClickable.setOnClickListener(v -> {
            value.setSelected(true);
            value.setSelection(value.length());
            value.requestFocus();
            KeyboardUtils.showKeyboard(getContext(), value);
        });
    }

    /**
     * Reads the mode description at styleable index 1. If reading or matching throws, mode keeps
     * its previous value, null for a new view, so initComponent does nothing until
     * setMode(DIM_MODE) supplies one. The TypedArray is recycled in every case.
     */
    private void initAttributes(final Context context, final AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompleteDimming, 0, 0);
        try {
            mode = DIM_MODE.fromDescription(a.getString(1));
        } catch (Exception e) {
            //not found
        } finally {
            a.recycle();
        }
    }

    /**
     * Applies the current mode to the bar and field: a digit limit, the indicator labels and the
     * enabled state. observe must have run first, since dimmingDataObservable is read without a
     * null check. The labels use minValue and maxValue, so setMode(int, int) must come earlier for
     * them to match.
     */
    private void initComponent() {
        if (mode != null) {
            customDimming.setMode(mode);
            value.setSelection(value.length());
            customDimmingMinIndicator.setVisibility(VISIBLE);
            customDimmingMaxIndicator.setVisibility(VISIBLE);
            // Dim and saturation hide the indicators, and the other listed modes label them with
            // minValue and maxValue. CCT first bounds the bar by its own white limits.
            switch (mode) {
                case MODE_DIM:
                    value.setFilters(new InputFilter[]{new LengthFilter(NORMAL_LENGTH)});
                    customDimmingMinIndicator.setVisibility(INVISIBLE);
                    customDimmingMaxIndicator.setVisibility(INVISIBLE);
                    break;
                case MODE_SATURATION:
                    value.setFilters(new InputFilter[]{new LengthFilter(NORMAL_LENGTH)});
                    customDimmingMinIndicator.setVisibility(INVISIBLE);
                    customDimmingMaxIndicator.setVisibility(INVISIBLE);
                    break;
                case MODE_CCT:
                    customDimming.setTemperatureBounds(customDimming.getMinWhiteValue(), customDimming.getMaxWhiteValue());
                    value.setFilters(new InputFilter[]{new LengthFilter(CCT_LENGTH)});
                    customDimmingMinIndicator.setText(String.valueOf(minValue));
                    customDimmingMaxIndicator.setText(String.valueOf(maxValue));
                    break;
                case MODE_HUE:
                    value.setFilters(new InputFilter[]{new LengthFilter(NORMAL_LENGTH)});
                    customDimmingMinIndicator.setText(String.valueOf(minValue));
                    customDimmingMaxIndicator.setText(String.valueOf(maxValue));
                    break;
                case MODE_R_VALUE:
                case MODE_G_VALUE:
                case MODE_B_VALUE:
                case MODE_W_VALUE:
                    customDimmingMinIndicator.setText(String.valueOf(minValue));
                    customDimmingMaxIndicator.setText(String.valueOf(maxValue));
                    value.setFilters(new InputFilter[]{new LengthFilter(NORMAL_LENGTH)});
                    break;
            }
            // The view is enabled only when the current item reports power on and the capability
            // allows it; with no item yet, the state is left unchanged.
            if (dimmingDataObservable.getValue() != null) {
                setEnabled(dimmingDataObservable.getValue().getPowerOnOff() && enableByCapability);
            }

            // Thumb and background are set up after the next layout pass. The listener removes
            // itself, so it runs once per initComponent call.
            customDimming.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    customDimming.initThumbAndBackground();
                    customDimming.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Drives the bar from the text field. The text is parsed as an integer, with empty meaning 0,
     * then clamped and mapped per mode. Depending on the mode and on updatingBox, either the typed
     * value or workingDimingItem's dimming is used.
     */
    private void updateValues() {
        final int val;
        if (workingDimingItem != null) {
            val = Integer.parseInt(!value.getText().toString().isEmpty() ? value.getText().toString() : "0");
            // Reapplies maxValue as the bar maximum whenever the bar's maximum differs from
            // maxValue minus the minimum white value.
            if (maxValue - getMinWhiteValue() != customDimming.getMax()) {
                customDimming.setMax(maxValue);
            }
            switch (mode) {
                case MODE_DIM:
                    // Integer arithmetic runs before the float conversion: with setMode(255, 0)
                    // and 40 typed, 255 * 40 / 100 = 10200 / 100 = 102. A typed value of 100 or
                    // more reaches maxValue, which is then clamped and converted back to a
                    // percentage.
                    float maxBrigthness = maxValue * val / 100;
                    int percentage = val;
                    if (maxBrigthness >= maxValue) {
                        maxBrigthness = maxValue;
                        percentage = convertToPercentage(maxBrigthness);
                    }
                    // A mixed group that is not being typed into shows the mixed state, with 50 in
                    // the field.
                    if (isMixedGroup && !updatingBox) {
                        customDimming.setMixedValuesState(true);
                        value.setText(String.valueOf(50));
                    } else {
                        customDimming.setMixedValuesState(false);
                        customDimming.setProgress(Math.round(maxBrigthness));
                        value.setText(String.valueOf(percentage));
                    }
                    break;
                case MODE_HUE:
                    // Hue progress is the typed degree value itself, clamped to maxValue.
                    int temp = val > maxValue ? maxValue : val;
                    customDimming.setProgress(temp);
                    break;
                case MODE_SATURATION:
                    if (val > maxValue) {
                        temp = maxValue;
                    } else {
                        temp = val;
                    }
                    // A typed saturation is scaled by 255 over 100, with integer division before
                    // rounding: 50 gives 12750 / 100 = 127. Otherwise the item's value drives the
                    // bar and the field shows its percentage.
                    if (updatingBox) {
                        customDimming.setProgress(Math.round((temp * 255) / 100));
                    } else {
                        customDimming.setProgress(workingDimingItem.getDimming());
                        value.setText(String.valueOf(convertToPercentage(workingDimingItem.getDimming())));
                    }
                    break;
                case MODE_CCT:
                    // Values at or below the bar's minimum white value show that minimum and put
                    // the bar at 0. Above it, progress is the offset from the minimum: with a
                    // minimum of 2700, maxValue 6500 and 4000 typed, progress is 1300 and the
                    // field keeps 4000. Values above maxValue show maxValue and set progress to
                    // maxValue.
                    if (val <= getMinWhiteValue()) {
                        int setVal = val <= customDimming.getMinWhiteValue() ? customDimming.getMinWhiteValue() : val;
                        value.setText(String.valueOf(setVal));
                        customDimming.setProgress(0);
                    } else {
                        int setVal = val <= maxValue ? val - customDimming.getMinWhiteValue() : maxValue;
                        if (val <= maxValue) {
                            value.setText(String.valueOf(val - customDimming.getMinWhiteValue() > maxValue ? customDimming.getMaxWhiteValue() : val));
                        } else {
                            value.setText(String.valueOf(maxValue));
                        }
                        customDimming.setProgress(setVal);
                    }
                    break;
                case MODE_R_VALUE:
                case MODE_G_VALUE:
                case MODE_B_VALUE:
                case MODE_W_VALUE:
                    if (val > maxValue) {
                        temp = maxValue;
                    } else {
                        temp = val;
                    }
                    // Channel values are used as typed, clamped to maxValue; otherwise the item's
                    // value sets both bar and field.
                    if (updatingBox) {
                        customDimming.setProgress(temp);
                    } else {
                        customDimming.setProgress(workingDimingItem.getDimming());
                        value.setText(String.valueOf(workingDimingItem.getDimming()));
                    }
                    break;
            }
        } else {
            // With no item yet, the field and bar show the lowest value: the minimum white value
            // for CCT, the bar minimum otherwise.
            if (mode == DIM_MODE.MODE_CCT) {
                value.setText(String.valueOf(customDimming.getMinWhiteValue()));
                customDimming.setProgress(0);
            } else {
                int min = customDimming.getMin();
                value.setText(String.valueOf(min));
                customDimming.setProgress(min);
            }
        }
    }

    /**
     * Stores the item and enables the view by capability alone. It then writes the mode's text
     * form of the item's dimming and lets updateValues move the bar from that text. With no mode
     * set, the item is only stored.
     */
    private void updateViewWithItem(final DimmingViewDataItem item) {
        if (item != null) {
            workingDimingItem = item;
            setEnabled(enableByCapability);
            if (mode != null) {
                switch (mode) {
                    case MODE_DIM:
                        value.setText(String.valueOf(convertToPercentage(item.getDimming())));
                        // Mixed only for an item that did not come from a user edit; posted user
                        // edits therefore always clear it.
                        isMixedGroup = !item.getFromUser() && item.getDimmingGroupIsMixed();
                        break;
                    case MODE_SATURATION:
                        value.setText(String.valueOf(convertToPercentage(item.getDimming())));
                        break;
                    case MODE_HUE:
                        // Hue text is updated only below HUE_VAL_MAX. Positive values are shown as
                        // they are, and others go through ColorsUtils.hueFromColor. Larger values
                        // leave the previous text for updateValues to parse.
                        if (item.getDimming() < HUE_VAL_MAX) {
                            if (item.getDimming() > 0) {
                                value.setText(Integer.toString(item.getDimming()));
                            } else {
                                value.setText(String.valueOf(ColorsUtils.hueFromColor(item.getDimming())));
                            }
                        }
                        break;
                    case MODE_CCT:
                    case MODE_R_VALUE:
                    case MODE_G_VALUE:
                    case MODE_B_VALUE:
                    case MODE_W_VALUE:
                        value.setText(String.valueOf(item.getDimming()));
                        break;
                }
                updateValues();
            }
        }
    }

    public View build() {
        initComponent();
        return this;
    }

    public int getMinWhiteValue() {
        return customDimming.getMinWhiteValue();
    }

    public CustomSeekBar getSeekbar() {
        return customDimming;
    }

    public int getTemperatureValue() {
        return customDimming.getTemperatureValue();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
        if (eventListener != null) {
            eventListener.onProgressChanged(seekBar, progress, fromUser);
        }
        if (mode != null) {
            switch (mode) {
                case MODE_DIM:
                case MODE_SATURATION:
                    // The percentage is for display only; the item below receives the raw
                    // progress.
                    value.setText(String.valueOf(ConversionUtils.convertValueFrom0to255toPercentage(progress)));
                    valueSymbol.setText("%");
                    break;
                case MODE_HUE:
                    value.setText(String.valueOf(progress));
                    valueSymbol.setText("\u02da");
                    break;
                case MODE_CCT:
                    progress += getMinWhiteValue();
                    value.setText(String.valueOf(progress));
                    valueSymbol.setText("k");
                    break;
                case MODE_R_VALUE:
                case MODE_G_VALUE:
                case MODE_B_VALUE:
                case MODE_W_VALUE:
                    value.setText(String.valueOf(progress));
                    break;
            }
            // Only touches and committed typed values are written back. The LiveData's current
            // item is changed in place, marked as a non-mixed user edit and posted. Once the post
            // is dispatched to the main thread, the observer feeds it through updateViewWithItem
            // again.
            if (fromUser || updatingBox) {
                if (dimmingDataObservable != null) {
                    DimmingViewDataItem dimmingViewDataItem = dimmingDataObservable.getValue();
                    if (dimmingViewDataItem != null) {
                        dimmingViewDataItem.setDimming(progress);
                        dimmingViewDataItem.setDimmingGroupIsMixed(false);
                        dimmingViewDataItem.setFromUser(fromUser || updatingBox);
                        dimmingDataObservable.postValue(dimmingViewDataItem);
                    }
                }
                // Clearing here ends a typed commit after its first progress change.
                updatingBox = false;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        if (eventListener != null) {
            eventListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        if (eventListener != null) {
            eventListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Passing true marks the bar inactive and disables the bar and the tap area, if the capability
     * allows. Passing false re-enables them only when the capability allows. Without the
     * capability everything stays disabled and is not marked inactive.
     */
    public void setDisabledState(boolean activate) {
        setInactiveState(activate && enableByCapability);
        customDimming.setEnabled(!activate && enableByCapability);
        valueConfigContainerClickable.setEnabled(!activate && enableByCapability);
    }

    /**
     * Keeps the bar's enabled state in step with this container's.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        customDimming.setEnabled(enabled);
    }

    public void setInactiveState(boolean enabled) {
        customDimming.setInactiveState(enabled);
    }

    /**
     * Sets the range used for clamping, the indicator labels and the bar's maximum and temperature
     * bounds. Labels are written by initComponent, so this call must come before build or
     * setMode(DIM_MODE).
     */
    public CompleteDimming setMode(int max, int min) {
        maxValue = max;
        minValue = min;
        customDimming.setMax(max);
        getSeekbar().setTemperatureBounds(min, max);
        return this;
    }

    /**
     * Switching mode re-runs initComponent, which needs observe to have been called.
     */
    public CompleteDimming setMode(final DIM_MODE mode) {
        this.mode = mode;
        initComponent();
        return this;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        eventListener = listener;
    }

    /**
     * Ties the main data stream to the hosting activity's lifecycle, so the context must be an
     * AppCompatActivity. Negative dimming values are converted by ColorsUtils.hueFromColor and
     * stored back into the item before it is shown.
     */
    @NotNull
    @Override
    public CompleteDimming observe(@NotNull MutableLiveData<DimmingViewDataItem> dimmingDataObservable) {
        this.dimmingDataObservable = dimmingDataObservable;
        dimmingDataObservable.observe(((AppCompatActivity) getContext()), dimmingViewDataItem -> {
            if (dimmingViewDataItem.getDimming() < 0) {
                dimmingViewDataItem.setDimming(ColorsUtils.hueFromColor(dimmingViewDataItem.getDimming()));
            }
            updateViewWithItem(dimmingViewDataItem);
        });
        return this;
    }

    /**
     * Only observe and observeColorMode bind data in this view; this and the other observe
     * variants register nothing.
     */
    @NotNull
    @Override
    public View observeSaturation(@NotNull MutableLiveData<DimmingViewDataItem> saturationDataObservable) {
        return null;
    }

    @NotNull
    @Override
    public View observeCCT(@NotNull MutableLiveData<DimmingViewDataItem> cctDataObservable) {
        return null;
    }

    @NotNull
    @Override
    public View observeDimming(@NotNull MutableLiveData<DimmingViewDataItem> dimmingDataObservable) {
        return null;
    }

    /**
     * Each color mode update recomputes the inactive and disabled state; null items are ignored.
     */
    @NotNull
    @Override
    public CompleteDimming observeColorMode(@NotNull MutableLiveData<CurrentColorModeItem> colorModeDataObservable) {
        this.currentColorModeDataObservable = colorModeDataObservable;
        colorModeDataObservable.observe(((AppCompatActivity) getContext()), currentColorModeItem -> {
            if (currentColorModeItem != null) {
                checkInactiveStateView(currentColorModeItem.getColorModeItem(), currentColorModeItem.isCandlelightActive());
            }
        });
        return this;
    }

    @NotNull
    @Override
    public View observePreset(@NotNull MutableLiveData<PresetViewDataItem> presetDataObservable) {
        return null;
    }

    /**
     * Disables the view only for white mode with candlelight active; any other combination
     * re-enables it, subject to capability.
     */
    private void setInactiveState(ColorMode colorMode, boolean candlelightIsActive) {

        boolean whiteSelectedAndCandlelightIsActive = (colorMode == ColorMode.WHITE && candlelightIsActive);

        setDisabledState(whiteSelectedAndCandlelightIsActive);
    }

    /**
     * Order matters: the general disabled state is set first, and the mode-specific inactive state
     * applied after it overrides the bar's inactive flag. For example, WHITE without candlelight
     * in MODE_R_VALUE first enables the bar and clears inactive, then marks it inactive while it
     * stays enabled.
     */
    private void checkInactiveStateView(ColorMode colorMode, boolean candlelightIsActive) {

        setInactiveState(colorMode, candlelightIsActive);

        setExclusiveRGBCCTInactiveState(colorMode, candlelightIsActive);
    }

    /**
     * Acts only for the RGBW, RGB and WHITE color modes. CCT and white sliders go inactive under
     * RGB or RGBW, or when candlelight is active. RGBW and R, G, B sliders go inactive under
     * WHITE. Other slider modes keep the state set before.
     */
    private void setExclusiveRGBCCTInactiveState(ColorMode colorMode, boolean candlelightIsActive) {

        boolean isRgbw = colorMode == ColorMode.RGBW ? true : false;
        boolean isRgb = colorMode == ColorMode.RGB ? true : false;
        boolean isWhite = colorMode == ColorMode.WHITE ? true : false;

        if (isRgbw || isRgb || isWhite) {
            switch (mode) {
                case MODE_CCT:
                case MODE_WHITE:
                    setInactiveState(isRgb || isRgbw || candlelightIsActive);
                    break;
                case MODE_RGBW:
                case MODE_R_VALUE:
                case MODE_G_VALUE:
                case MODE_B_VALUE:
                    setInactiveState(isWhite);
                    break;
            }
        }
    }
}
