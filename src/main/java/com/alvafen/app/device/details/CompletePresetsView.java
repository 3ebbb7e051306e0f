/*
 * Shows a row of preset buttons for one light device or a group of them, rebuilt whenever the
 * color mode changes. Callers call one of the init methods, bind slider LiveData through the
 * observe methods, then call changeMode (single device) or changeGroupMode (group) to fill
 * presetContainer. A preset click highlights its button and writes its values back into the bound
 * LiveData. Changes to that LiveData come back through updateViewWithItem or the preset observer
 * and highlight the button whose color matches. Custom presets get a delete button and live in the
 * operable item's custom list. The fields mode, whiteMin/whiteMax, isEnabled and cctOffset are
 * shared by every path and decide which presets show and respond.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import androidx.core.graphics.ColorUtils;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.common.HardwareDescriptorUtils;
import com.alvafen.app.common.PresetManager;
import com.alvafen.app.common.PresetType;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.settings.common.MultipleObjectObserver;
import com.alvafen.app.settings.common.PresetButton;
import com.alvafen.app.settings.model.ActionLiveData;
import com.alvafen.app.settings.model.CurrentColorModeItem;
import com.alvafen.app.settings.model.DimmingViewDataItem;
import com.alvafen.app.settings.model.PresetAction;
import com.alvafen.app.settings.model.PresetViewDataItem;
import com.alvafen.bus.OnNewPresetCreatedEvent;
import com.alvafen.bus.OnPresetSelectedEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Preset;
import com.alvafen.domain.Product;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.CustomSeekBar;
import com.alvafen.utilities.misc.ColorsUtils;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.jetbrains.annotations.NotNull;

/**
 * AndroidAnnotations generates a subclass of this view that inflates the layout and fills the
 * ViewById and Bean fields. presetContainer, permissionsManager and presetManager are set only in
 * that generated subclass, so an instance built directly from this class leaves them null.
 */
@EViewGroup(R.layout.complete_presets_view)
public class CompletePresetsView extends LinearLayout implements Subscriber, MultipleObjectObserver<DimmingViewDataItem, CurrentColorModeItem> {

    public static final int PRESET_RGB_TOLERANCE = 10;
    public static final int PRESET_CCT_TOLERANCE = 100;

    /**
     * Every child is either a PresetButton or a RelativeLayout whose first child is a PresetButton
     * (custom presets with a remove button). updateStateView, hidePresetSelected,
     * selectCurrentPreset and setPresetSelected all cast on that rule.
     */
    @ViewById(R.id.presets_container)
    protected LinearLayout presetContainer;
    @Bean
    protected PermissionsManager permissionsManager;
    @Bean
    protected PresetManager presetManager;

    /**
     * Either a single device or a group; createPresetForGroups and hasAnyHSLCCT cast it to Group.
     */
    private OperableItem operableItem;
    /**
     * Set only by the five-argument init; setPresetColorForMode asks presetManager for this
     * product's presets, and the other init reads its CCT range when it is already set.
     */
    private Product product;

    /**
     * Registered in each init and unregistered in onDetachedFromWindow; it delivers bus events to
     * the two onEvent methods.
     */
    private EventManager eventManager = new EventManager();
    /**
     * Single-value slider: kelvins in WHITE mode, color or hue in COLOR and HUE, and hue in
     * HSLCCT.
     */
    private MutableLiveData<DimmingViewDataItem> observable;
    /**
     * Holds the last applied preset and mode; its observer highlights the button matching that
     * preset's color.
     */
    private MutableLiveData<PresetViewDataItem> observablePreset;
    /**
     * Brightness slider, read only by the HSLCCT click paths.
     */
    private MutableLiveData<DimmingViewDataItem> observableDimming;

    /**
     * Per-channel sliders for RGB and RGBW modes; the white one may stay null when only RGB is
     * bound.
     */
    private MutableLiveData<DimmingViewDataItem> observableR;
    private MutableLiveData<DimmingViewDataItem> observableG;
    private MutableLiveData<DimmingViewDataItem> observableB;
    private MutableLiveData<DimmingViewDataItem> observableW;
    /**
     * Saturation and color-temperature sliders used together with observable to build the HSLCCT
     * blend.
     */
    private MutableLiveData<DimmingViewDataItem> satObservable;
    private MutableLiveData<DimmingViewDataItem> cctObservable;
    private MutableLiveData<CurrentColorModeItem> currentColorModeDataObservable;

    public ActionLiveData<PresetAction> menuAction = new ActionLiveData<>();

    public enum COLOR_MODE {
        WHITE("white"),
        COLOR("color"),
        HSLCCT("hsl_cct"),
        HUE("hue"),
        RGB("rgb"),
        RGBW("rgbw"),
        NOTHING("nothing");

        String description;

        COLOR_MODE(String description) {
            this.description = description;
        }

        /**
         * Matches ignoring case and returns null when no constant matches, e.g. "RGBW" gives RGBW
         * and "Rgb" gives RGB, while an unknown text gives null.
         */
        public static COLOR_MODE fromDescription(String description) {
            return FluentIterable.from(Arrays.asList(COLOR_MODE.values()))
                    .firstMatch(mode -> mode.description.equalsIgnoreCase(description))
                    .orNull();
        }
    }

    /**
     * Starts as WHITE and is replaced by changeMode or changeGroupMode; click handling, filtering
     * by kelvin range and highlight color all branch on it.
     */
    private COLOR_MODE mode = COLOR_MODE.WHITE;
    /**
     * Kelvin range for WHITE mode; presets outside it are neither added nor enabled. With the
     * defaults, a 2700 K preset shows and a 6500 K preset is skipped.
     */
    int whiteMin = 1800;
    int whiteMax = 5000;
    /**
     * False until init runs updateStateView; the color mode observer clears it while candlelight
     * is active, and clicks are ignored while it is false.
     */
    private boolean isEnabled;
    /**
     * Added to the kelvins before converting them to a white tint in every HSLCCT blend. Only the
     * nine-argument addPreset changes it, and the value stays in effect for later blends.
     */
    private int cctOffset = 0;
    /**
     * Marks the first qualifying device in createPresetForGroups, whose list is taken as is
     * instead of being intersected.
     */
    private Boolean firstRun = true;
    /**
     * Built-in presets from the last rebuild, returned by getConfiguredPresets; custom presets are
     * not in it.
     */
    private List<Preset> addedPresets = new ArrayList<>();

    public CompletePresetsView(Context context) {
        super(context);
    }

    public CompletePresetsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompletePresetsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores the item and enable state, then picks the kelvin range. The product's CCT range wins
     * over the arguments only when a product was already set, since this overload never assigns
     * one. With an empty container, updateStateView only records the flag.
     */
    public void init(OperableItem operableItem, int whiteMin, int whiteMax, boolean isEnabled) {
        this.operableItem = operableItem;
        updateStateView(isEnabled);
        // A product configured for CCT range replaces the passed bounds; e.g. a product range of
        // 2700–6500 overrides arguments 1800–5000.
        if (product != null && product.hasConfiguration(Product.Configuration.CCT_RANGE_KEY)) {
            whiteMin = product.getMinCCTRange();
            whiteMax = product.getMaxCCTRange();
        }
        this.whiteMin = whiteMin;
        this.whiteMax = whiteMax;
        eventManager.register(this);
    }

    /**
     * Unlike the four-argument init, this one keeps the passed kelvin bounds as given and does not
     * consult the product's CCT range. The product stored here is what setPresetColorForMode later
     * queries.
     */
    public void init(OperableItem operableItem, Product product, int whiteMin, int whiteMax, boolean isEnabled) {
        this.product = product;
        this.operableItem = operableItem;
        updateStateView(isEnabled);
        this.whiteMin = whiteMin;
        this.whiteMax = whiteMax;
        eventManager.register(this);
    }

    /**
     * Builds a Preset and the value shown on its button from the mode. COLOR, HUE, RGB and RGBW
     * show the given color and put the hue into the slot where createPreset puts the color. WHITE
     * shows the kelvin number itself. HSLCCT shows and stores a blended color. All variants pass
     * brightness through and then delegate to addPreset(int, Preset).
     */
    public void addPreset(int color, String title, COLOR_MODE type, boolean customPreset, int hue, int kelvins, int saturation, int brightness) {
        int presetValue = 0;
        Preset newPreset;
        switch (type) {
            case COLOR:
                presetValue = color;
                newPreset = new Preset(customPreset, 0, title, hue, 0, 0, 0, brightness, hue);
                break;
            case WHITE:
                // The kelvin count, e.g. 2700, becomes the button's color value unchanged.
                presetValue = kelvins;
                newPreset = new Preset(customPreset, 0, title, 0, kelvins, 0, 0, brightness, 0);
                break;
            // Blends the white tint for kelvins plus cctOffset toward the pure hue color by
            // saturation/100. Saturation 0 gives the white tint, 100 gives the hue color, and 50
            // lands halfway. The same value is stored as the preset color so highlighting can
            // match it.
            case HSLCCT:
                presetValue =
                        ColorUtils.blendARGB(Color.parseColor(CustomSeekBar.getColorWhite(kelvins + cctOffset)),
                        ColorsUtils.colorFromHue(hue), saturation / 100f);
                newPreset = new Preset(customPreset, 0, title, presetValue, kelvins, 0, saturation, brightness, hue);
                break;
            case HUE:
                newPreset = new Preset(customPreset, 0, title, hue, 0, 0, 0, brightness, hue);
                presetValue = color;
                break;
            case RGB:
                newPreset = new Preset(customPreset, 0, title, hue, 0, 0, 0, brightness, hue);
                presetValue = color;
                break;
            case RGBW:
                newPreset = new Preset(customPreset, 0, title, hue, 0, 0, 0, brightness, hue);
                presetValue = color;
                break;
            // Reached only for NOTHING: the shown value stays 0 and every color field except
            // brightness is 0.
            default:
                newPreset = new Preset(customPreset, 0, title, 0, 0, 0, 0, brightness, 0);
        }
        addPreset(presetValue, newPreset);
    }

    /**
     * Stores the offset before delegating so the HSLCCT blend above uses it; the offset then stays
     * for later blends in updateViewWithItem and createPreset.
     */
    public void addPreset(int color, String title, COLOR_MODE type, boolean customPreset, int hue, int kelvins, int saturation, int offset, int brightness) {
        cctOffset = offset;
        addPreset(color, title, type, customPreset, hue, kelvins, saturation, brightness);
    }

    /**
     * Creates the button and enables it only when permissionsManager allows control of the item. A
     * click listener is attached only in that case. Custom presets are wrapped with a delete
     * button and become the selected one. Every button is inserted at index 0, so each new one
     * appears before the ones added earlier.
     */
    public void addPreset(int color, Preset preset) {
        PresetButton presetBtn = PresetButton.Companion.getNewPreset(this.getContext(), color, preset);
        presetBtn.setEnabled(permissionsManager.isControlAvailable(operableItem));
        ((LinearLayout.LayoutParams) presetBtn.getLayoutParams()).leftMargin = 10;
        // Large and extra-large screens get double width, e.g. 60 becomes 120.
        if (isTablet(getContext())) {
            ((LinearLayout.LayoutParams) presetBtn.getLayoutParams()).width = ((LinearLayout.LayoutParams) presetBtn.getLayoutParams()).width * 2;
        }
        if (permissionsManager.isControlAvailable(operableItem)) {
            presetBtn.getPresetBtnContainer().setOnClickListener(view -> {
                // Outside WHITE mode every preset passes. In WHITE mode the view must be enabled
                // and the kelvins must be nonzero and inside the range. With 1800–5000, a 2700
                // preset passes, while a 6500 or 0 preset does nothing.
                Boolean isWhiteAllowed = !mode.equals(COLOR_MODE.WHITE) || (isEnabled && presetBtn.getPreset() != null && presetBtn.getPreset().getKelvins() != 0 && presetBtn.getPreset().getKelvins() >= whiteMin && presetBtn.getPreset().getKelvins() <= whiteMax);

                if (isEnabled && isWhiteAllowed) {
                    // Highlights this button before any LiveData is touched.
                    setPreset(presetBtn);
                    if (observable != null || observableR != null || observableG != null || observableB != null || observableW != null) {
                        // Needs observableDimming, observable, cctObservable, satObservable and
                        // observablePreset all bound, because they are read without checks. Each
                        // value is written with fromUser false, so updateViewWithItem reselects by
                        // the item's color instead of recomputing it from the sliders.
                        if (mode.equals(COLOR_MODE.HSLCCT)) {
                            DimmingViewDataItem newDim = observableDimming.getValue();
                            DimmingViewDataItem newHue = observable.getValue();
                            DimmingViewDataItem newCct = cctObservable.getValue();
                            DimmingViewDataItem newSat = satObservable.getValue();
                            if(newDim != null && presetBtn.getPreset() != null) {
                                newDim.setDimming(presetBtn.getPreset().getDimming());
                                newDim.setFromUser(false);
                                // setValue dispatches to active observers at once on the main
                                // thread, so each of these writes already runs updateViewWithItem
                                // before the next line.
                                observableDimming.setValue(newDim);
                            }
                            if (newHue != null && presetBtn.getPreset() != null) {
                                newHue.setDimming(presetBtn.getPreset().getHue());
                                newHue.setFromUser(false);
                                observable.setValue(newHue);
                            }

                            if (newCct != null && presetBtn.getPreset() != null) {
                                newCct.setDimming(presetBtn.getPreset().getKelvins());
                                newCct.setFromUser(false);
                                cctObservable.setValue(newCct);
                            }

                            if (newSat != null && presetBtn.getPreset() != null) {
                                newSat.setDimming(presetBtn.getPreset().getSaturation());
                                newSat.setFromUser(false);
                                satObservable.setValue(newSat);
                            }

                            // Reuses the held item when there is one and sets it again so
                            // observers fire; its observer then highlights by the preset's color.
                            if (observablePreset.getValue() == null) {
                                observablePreset.setValue(new PresetViewDataItem(presetBtn.getPreset(), mode));
                            } else {
                                PresetViewDataItem newInstance = observablePreset.getValue();
                                newInstance.setPreset(presetBtn.getPreset());
                                newInstance.setMode(mode);
                                observablePreset.setValue(newInstance);
                            }
                        } else if (mode.equals(COLOR_MODE.RGB)) {
                            // A missing color value becomes 0, which yields channels 0, 0, 0.
                            int colorValuePreset = presetBtn.getColorValuePreset() != null ? presetBtn.getColorValuePreset() : 0;
                            DimmingViewDataItem newInstanceR = observableR.getValue();
                            if (newInstanceR != null) {
                                newInstanceR.setDimming(Color.red(colorValuePreset));
                                newInstanceR.setFromUser(false);
                                observableR.postValue(newInstanceR);
                            }
                            newInstanceR = observableG.getValue();
                            if (newInstanceR != null) {
                                newInstanceR.setDimming(Color.green(colorValuePreset));
                                newInstanceR.setFromUser(false);
                                observableG.postValue(newInstanceR);
                            }
                            newInstanceR = observableB.getValue();
                            if (newInstanceR != null) {
                                newInstanceR.setDimming(Color.blue(colorValuePreset));
                                newInstanceR.setFromUser(false);
                                observableB.postValue(newInstanceR);
                            }
                            if (observablePreset.getValue() == null) {
                                observablePreset.setValue(new PresetViewDataItem(presetBtn.getPreset(), mode));
                            } else {
                                PresetViewDataItem newInstance = observablePreset.getValue();
                                newInstance.setPreset(presetBtn.getPreset());
                                newInstance.setMode(mode);
                                observablePreset.setValue(newInstance);
                            }
                        } else if (mode.equals(COLOR_MODE.RGBW)) {
                            int colorValuePreset = presetBtn.getColorValuePreset() != null ? presetBtn.getColorValuePreset() : 0;
                            DimmingViewDataItem newInstanceR = observableR.getValue();
                            if (newInstanceR != null) {
                                newInstanceR.setDimming(Color.red(colorValuePreset));
                                newInstanceR.setFromUser(false);
                                observableR.postValue(newInstanceR);
                            }
                            newInstanceR = observableG.getValue();
                            if (newInstanceR != null) {
                                newInstanceR.setDimming(Color.green(colorValuePreset));
                                newInstanceR.setFromUser(false);
                                observableG.postValue(newInstanceR);
                            }
                            newInstanceR = observableB.getValue();
                            if (newInstanceR != null) {
                                newInstanceR.setDimming(Color.blue(colorValuePreset));
                                newInstanceR.setFromUser(false);
                                observableB.postValue(newInstanceR);
                            }
                            newInstanceR = observableW.getValue();
                            if (newInstanceR != null) {
                                newInstanceR.setDimming(presetBtn.getWhiteValuePreset());
                                newInstanceR.setFromUser(false);
                                observableW.postValue(newInstanceR);
                            }
                            if (observablePreset.getValue() == null) {
                                observablePreset.setValue(new PresetViewDataItem(presetBtn.getPreset(), mode));
                            } else {
                                PresetViewDataItem newInstance = observablePreset.getValue();
                                newInstance.setPreset(presetBtn.getPreset());
                                newInstance.setMode(mode);
                                observablePreset.setValue(newInstance);
                            }
                        } else {
                            // WHITE sends the kelvins; COLOR, HUE and NOTHING send the color
                            // value. An opaque ARGB int is negative because its alpha sets the
                            // sign bit, so a negative value is treated as a packed color and
                            // turned into a hue. A value such as 200 passes through unchanged.
                            int value = mode.equals(COLOR_MODE.WHITE) ? presetBtn.getCctValuePreset() : (presetBtn.getColorValuePreset() != null ? presetBtn.getColorValuePreset() : 0);
                            DimmingViewDataItem newInstance = observable.getValue();
                            if (value < 0) {
                                value = ColorsUtils.hueFromColor(value);
                            }
                            if (newInstance != null) {
                                newInstance.setDimming(value);
                                // Marked as user-made, so updateViewWithItem recomputes the
                                // highlight from this value; this branch leaves observablePreset
                                // untouched.
                                newInstance.setFromUser(true);
                                observable.postValue(newInstance);
                            }
                        }
                    }
                }
            });
        }

        if (preset.isCustomPreset()) {
            // The wrapper keeps the button at child index 0, which the container loops rely on.
            RelativeLayout deletable = new RelativeLayout(getContext());
            deletable.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            presetBtn.setRemoveVisible();
            presetBtn.getRemoveButton().setOnClickListener(view -> {
                // Only the positive button acts: it removes the wrapper from the row and the
                // preset from the item's custom list. Cancel leaves both.
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        presetContainer.removeView(deletable);
                        operableItem.getCustomPresetList().remove(preset);
                    }
                };

                PromptDialog dialog = new PromptDialog();
                dialog.configurePositiveNegative(dialogClickListener, preset.getName(),
                        R.string.delete_preset, R.string.delete, R.string.cancel);
                // The context must be an AppCompatActivity for the dialog's fragment manager.
                dialog.show(((AppCompatActivity) this.getContext()).getSupportFragmentManager(), "TAG");
            });

            // A newly added custom preset becomes the only highlighted one. During full rebuilds
            // the caller clears and reselects afterwards.
            hidePresetSelected();
            presetBtn.setPresetSelected(true);
            deletable.addView(presetBtn);
            presetContainer.addView(deletable, 0);
        } else {
            presetContainer.addView(presetBtn, 0);
        }
        invalidate();
    }

    @NotNull
    @Override
    public CompletePresetsView observe(@NotNull MutableLiveData<DimmingViewDataItem> mutableLiveData) {
        this.observable = mutableLiveData;
        mutableLiveData.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        return this;
    }

    @NotNull
    public CompletePresetsView observe(@NotNull MutableLiveData<DimmingViewDataItem> r, @NotNull MutableLiveData<DimmingViewDataItem> g, @NotNull MutableLiveData<DimmingViewDataItem> b,
                              MutableLiveData<DimmingViewDataItem> white, MutableLiveData<PresetViewDataItem> mLivePresetData) {
        this.observableR = r;
        this.observableG = g;
        this.observableB = b;
        this.observableW = white;
        this.observablePreset = mLivePresetData;
        r.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        g.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        b.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        if (white != null) {
            white.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        }
        if (observablePreset != null) {
            // A null preset inside the item is skipped; the item itself is read without a check.
            observablePreset.observe((AppCompatActivity) getContext(), item -> {
                if (item.getPreset() != null) {
                    setPresetSelected(item.getPreset().getColor());
                }
            });
        }
        return this;
    }


    @NotNull
    @Override
    public View observePreset(@NotNull MutableLiveData<PresetViewDataItem> mutableLiveData) {
        this.observablePreset = mutableLiveData;
        mutableLiveData.observe((AppCompatActivity) getContext(), item -> {
            if (item.getPreset() != null) {
                setPresetSelected(item.getPreset().getColor());
            }
        });
        return this;
    }

    @NotNull
    @Override
    public CompletePresetsView observeDimming(@NotNull MutableLiveData<DimmingViewDataItem> mutableLiveData) {
        this.observableDimming = mutableLiveData;
        mutableLiveData.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        return this;
    }

    @NotNull
    @Override
    public View observeCCT(@NotNull MutableLiveData<DimmingViewDataItem> mutableLiveData) {
        this.cctObservable = mutableLiveData;
        mutableLiveData.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        return this;
    }

    @NotNull
    @Override
    public View observeSaturation(@NotNull MutableLiveData<DimmingViewDataItem> mutableLiveData) {
        this.satObservable = mutableLiveData;
        mutableLiveData.observe((AppCompatActivity) getContext(), this::updateViewWithItem);
        return this;
    }

    @NotNull
    @Override
    public CompletePresetsView observeColorMode(@NotNull MutableLiveData<CurrentColorModeItem> mutableLiveData) {
        this.currentColorModeDataObservable = mutableLiveData;
        mutableLiveData.observe((AppCompatActivity) getContext(), item -> {
            if (item != null) {
                updateStateView(!item.isCandlelightActive());
            }
        });
        return this;
    }

    /**
     * Masks the size bits of screenLayout: LARGE or XLARGE counts as a tablet, while SMALL and
     * NORMAL do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * For groups only: operableItem must be a Group, or the rebuild throws ClassCastException.
     */
    public void changeGroupMode(COLOR_MODE mode) {
        this.mode = mode;
        createPresetForGroups();
    }

    /**
     * Rebuilds the row for a group. It keeps only the presets shared by every qualifying device,
     * compared by color, and falls back to default presets when none remain. It then adds the
     * presets and the item's custom presets and highlights the item's current color.
     */
    private void createPresetForGroups() {
        presetContainer.removeAllViews();
        List<Preset> presetList = new ArrayList<>();
        List<Preset> tmpList = new ArrayList<>();
        firstRun = true;
        for (Device device : ((Group) operableItem).getDevices()) {
            // && binds tighter than ||, so the test reads (color mode and color support) or white
            // support or (CCT and hue). A device with white support therefore qualifies in every
            // mode.
            if (
                    (isColorMode() && deviceSupportsColor(device)) || device.supportWhite() || device.supportCCT() && device.supportHue()
            ) {
                HardwareDescriptorUtils hardwareDescriptorUtils = new HardwareDescriptorUtils();
                hardwareDescriptorUtils.init(device);
                // The comparator returns current minus chosen, which sorts by descending order,
                // e.g. orders 1, 3, 2 become 3, 2, 1.
                presetList = FluentIterable.from(presetManager.getPresetsForProduct(hardwareDescriptorUtils.getProduct(), mode)).toSortedList((chosenPreset, currentPreset) -> currentPreset.getOrder() - chosenPreset.getOrder());
                if (firstRun) {
                    firstRun = false;
                } else {
                    // The running list is cut down to colors this device also has. A group of
                    // three devices keeps only colors present in all three lists.
                    presetList = intersect(tmpList, presetList);
                }
                tmpList = presetList;
            }
        }
        // The fallback applies only when nothing is shared and no device supports hue, white and
        // saturation together. NOTHING has no case and stays empty.
        if (presetList.size() == 0 && !hasAnyHSLCCT()) {
            switch (mode) {
                case WHITE:
                    presetList = (FluentIterable.from(presetManager.getDefaultPresets(PresetType.CCT)).toSortedList((chosenPreset, currentPreset) -> currentPreset.getOrder() - chosenPreset.getOrder()));
                    break;
                case HSLCCT:
                    presetList = (FluentIterable.from(presetManager.getDefaultPresets(PresetType.HSLCCT)).toSortedList((chosenPreset, currentPreset) -> currentPreset.getOrder() - chosenPreset.getOrder()));
                    break;
                case COLOR:
                case HUE:
                case RGB:
                case RGBW:
                    presetList = (FluentIterable.from(presetManager.getDefaultPresets(PresetType.RGB)).toSortedList((chosenPreset, currentPreset) -> currentPreset.getOrder() - chosenPreset.getOrder()));
                    break;
            }
        }
        // addPreset inserts at index 0, so the descending list shows ascending on screen: 3, 2, 1
        // are added and end up displayed as 1, 2, 3. Custom presets come after, so they appear
        // first.
        for (Preset newPreset : presetList) {
            if (mode == COLOR_MODE.WHITE) {
                if (newPreset.getKelvins() >= whiteMin && newPreset.getKelvins() <= whiteMax) {
                    addPreset(newPreset.getColor(), newPreset);
                }
            } else {
                addPreset(newPreset.getColor(), newPreset);
            }
        }
        if (operableItem != null && operableItem.getCustomPresetList() != null) {
            for (Preset newPreset : operableItem.getCustomPresetList()) {
                if (mode == COLOR_MODE.WHITE) {
                    if (newPreset.getKelvins() >= whiteMin && newPreset.getKelvins() <= whiteMax) {
                        addPreset(newPreset.getColor(), newPreset);
                    }
                } else {
                    addPreset(newPreset.getColor(), newPreset);
                }
            }
        }
        // Stores the whole shared list, including WHITE presets skipped by the kelvin filter
        // above.
        addedPresets = presetList;
        hidePresetSelected();
        setPresetSelected(operableItem.color());
    }

    /**
     * True when at least one device's product has HUE, WHITE and SATURATION; the loop checks every
     * device without stopping early.
     */
    private boolean hasAnyHSLCCT() {
        boolean hasAny = false;
        for (Device device : ((Group) operableItem).getDevices()) {
            HardwareDescriptorUtils hardwareDescriptorUtils = new HardwareDescriptorUtils();
            hardwareDescriptorUtils.init(device);
            if (hardwareDescriptorUtils.getProduct().hasFeature(Product.Feature.HUE)
                    && hardwareDescriptorUtils.getProduct().hasFeature(Product.Feature.WHITE)
                    && hardwareDescriptorUtils.getProduct().hasFeature(Product.Feature.SATURATION)) {
                hasAny = true;
            }
        }
        return hasAny;
    }

    private Boolean deviceSupportsColor(Device device) {
        return device.supportColor() || (device.supportHue() && device.supportCCT()) || device.supportRGB() || device.supportRGBW();
    }

    /**
     * True for every mode except WHITE and NOTHING.
     */
    private Boolean isColorMode() {
        return mode.equals(COLOR_MODE.COLOR) || mode.equals(COLOR_MODE.RGB) || mode.equals(COLOR_MODE.RGBW) || mode.equals(COLOR_MODE.HUE) || mode.equals(COLOR_MODE.HSLCCT);
    }

    /**
     * Keeps the items of tmpList whose color equals some color in presetList, in tmpList's order.
     * With colors A, B, C against B, C, D the result is B, C. A tmpList item is added once per
     * match, so a color repeated in presetList is repeated in the result.
     */
    private List<Preset> intersect(List<Preset> tmpList, List<Preset> presetList) {
        List<Preset> intersect = new LinkedList<>();
        for (Preset p1 : tmpList) {
            for (Preset p2 : presetList) {
                if (p1.getColor() == p2.getColor()) {
                    intersect.add(p1);
                }
            }
        }
        return intersect;
    }

    /**
     * For a single device: fills the row from the product given to the five-argument init, with no
     * intersection and no default fallback.
     */
    public void changeMode(COLOR_MODE mode) {
        this.mode = mode;
        setPresetColorForMode();
    }

    private void setPresetColorForMode() {
        presetContainer.removeAllViews();
        // Same descending sort as the group path, so the row shows presets in ascending order.
        addedPresets = FluentIterable.from(presetManager.getPresetsForProduct(product, mode)).toSortedList((chosenPreset, currentPreset) -> currentPreset.getOrder() - chosenPreset.getOrder());
        for (Preset newPreset : addedPresets) {
            if (mode == COLOR_MODE.WHITE) {
                if (newPreset.getKelvins() >= whiteMin && newPreset.getKelvins() <= whiteMax) {
                    addPreset(newPreset.getColor(), newPreset);
                }
            } else {
                addPreset(newPreset.getColor(), newPreset);
            }
        }

        if (operableItem != null && operableItem.getCustomPresetList() != null) {
            for (Preset newPreset : operableItem.getCustomPresetList()) {
                if (mode == COLOR_MODE.WHITE) {
                    if (newPreset.getKelvins() >= whiteMin && newPreset.getKelvins() <= whiteMax) {
                        addPreset(newPreset.getColor(), newPreset);
                    }
                } else {
                    addPreset(newPreset.getColor(), newPreset);
                }
            }
        }
        hidePresetSelected();
        // The highlights were cleared just above, so this ends like setPresetSelected.
        selectCurrentPreset(operableItem.color());
    }

    /**
     * Runs for every change of any bound slider. For user changes it rebuilds the current color
     * from all the sliders of the mode and highlights the matching button. For programmatic
     * changes it highlights by the item's stored color. The incoming item's value is used directly
     * only in WHITE, COLOR and HUE. The composite modes reread every slider, and colorValue stays
     * 0 when any of them is empty or the mode is NOTHING.
     */
    private void updateViewWithItem(DimmingViewDataItem item) {
        int colorValue = 0;
        if (mode != null && item.getFromUser()) {
            switch (mode) {
                case WHITE:
                    colorValue = item.getDimming();
                    break;
                case COLOR:
                    colorValue = item.getDimming();
                    break;
                case HSLCCT:
                    // Same blend as in addPreset. With saturation 25, the color lies a quarter of
                    // the way from the white tint for cct plus cctOffset to the pure hue color;
                    // empty saturation or CCT count as 0.
                    if (observable.getValue() != null) {
                        int hue = observable.getValue().getDimming();
                        int saturation = satObservable != null && satObservable.getValue() != null ? satObservable.getValue().getDimming() : 0;

                        int cctValue = cctObservable != null && cctObservable.getValue() != null ? cctObservable.getValue().getDimming() : 0;
                        colorValue = ColorUtils.blendARGB(Color.parseColor(CustomSeekBar.getColorWhite(cctValue + cctOffset)),
                                ColorsUtils.colorFromHue(hue), saturation / 100f);
                    }
                    break;
                case HUE:
                    colorValue = item.getDimming();
                    break;
                case RGB:
                    if (observableR.getValue() != null && observableG.getValue() != null && observableB.getValue() != null) {
                        int r = observableR.getValue().getDimming();
                        int g = observableG.getValue().getDimming();
                        int b = observableB.getValue().getDimming();
                        // Packs with alpha 255, e.g. r 255, g 128, b 0 gives 0xFFFF8000.
                        colorValue = Color.rgb(r, g, b);
                    }
                    break;
                case RGBW:
                    // All four channels must hold values; the highlight color is packed from the
                    // red, green and blue channels.
                    if (observableR.getValue() != null && observableG.getValue() != null && observableB.getValue() != null && observableW.getValue() != null) {
                        int r = observableR.getValue().getDimming();
                        int g = observableG.getValue().getDimming();
                        int b = observableB.getValue().getDimming();
                        int w = observableW.getValue().getDimming();
                        colorValue = Color.rgb(r, g, b);
                    }
                    break;
            }
            setPresetSelected(colorValue);
        } else {
            setPresetSelected(operableItem.color());
        }
    }

    /**
     * Builds a custom preset from the current slider values of the active mode. In WHITE mode
     * only the kelvin value is set. In HSLCCT, HUE, RGB and RGBW modes the matching observables must
     * already hold values, because they are read without null checks.
     */
    public void createPreset(String name, int color) {
        // Every field starts at 0, so a null mode or NOTHING yields a preset with only the name,
        // the custom flag and brightness 100.
        int colorV = 0;
        int whiteV = 0;
        int cctV = 0;
        int hueV = 0;
        int satV = 0;

        if (mode != null) {
            switch (mode) {
                case WHITE:
                    // In WHITE mode the kelvins come from observable, or 0 when it is unbound or
                    // empty.
                    cctV = observable != null && observable.getValue() != null ? observable.getValue().getDimming() : 0;
                    break;
                case HSLCCT:
                    hueV = observable.getValue().getDimming();
                    satV = satObservable != null && satObservable.getValue() != null ? satObservable.getValue().getDimming() : 0;
                    cctV = cctObservable != null && cctObservable.getValue() != null ? cctObservable.getValue().getDimming() : 0;
                    colorV = ColorUtils.blendARGB(Color.parseColor(CustomSeekBar.getColorWhite(cctV + cctOffset)),
                            ColorsUtils.colorFromHue(hueV), satV / 100f);
                    break;
                case HUE:
                    colorV = observable.getValue().getDimming();
                    break;
                case RGB:
                    int r = observableR.getValue().getDimming();
                    int g = observableG.getValue().getDimming();
                    int b = observableB.getValue().getDimming();
                    colorV = Color.rgb(r, g, b);
                    break;
                case RGBW:
                    int r1 = observableR.getValue().getDimming();
                    int g1 = observableG.getValue().getDimming();
                    int b1 = observableB.getValue().getDimming();
                    colorV = Color.rgb(r1, g1, b1);
                    whiteV = observableW.getValue().getDimming();
                    break;
            }
        }

        // Saved as a custom preset with brightness fixed at 100. E.g. RGB sliders 255, 0, 0 give
        // colorV 0xFFFF0000 with CCT, white, saturation and hue 0.
        Preset newPreset = new Preset(true, 0, name, colorV, cctV, whiteV, satV, 100, hueV);
        // The preset joins the item's custom list before any button exists, so deleting the button
        // can later remove that same object.
        operableItem.addCustomPreset(newPreset);
        // The button shows the caller's color, not the computed colorV.
        PresetButton presetBtn = PresetButton.Companion.getNewPreset(this.getContext(), color, newPreset);
        presetBtn.setEnabled(permissionsManager.isControlAvailable(operableItem));

        RelativeLayout deletable = new RelativeLayout(getContext());
        deletable.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        presetBtn.setRemoveVisible();
        // Deletion works as in addPreset: the positive button removes the wrapper and this preset
        // from the custom list.
        presetBtn.getRemoveButton().setOnClickListener(view -> {
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    presetContainer.removeView(deletable);
                    operableItem.getCustomPresetList().remove(newPreset);
                }
            };

            PromptDialog dialog = new PromptDialog();
            dialog.configurePositiveNegative(dialogClickListener, name,
                    R.string.delete_preset, R.string.delete, R.string.cancel);
            dialog.show(((AppCompatActivity) this.getContext()).getSupportFragmentManager(), "TAG");
        });

        if (permissionsManager.isControlAvailable(operableItem)) {
            // Mirrors the click handling in addPreset, with two differences. Every write is marked
            // fromUser true, so updateViewWithItem recomputes the highlight from the sliders. The
            // HSLCCT branch also leaves observablePreset unchanged.
            presetBtn.getPresetBtnContainer().setOnClickListener(view -> {
                Boolean isWhiteAllowed = !mode.equals(COLOR_MODE.WHITE) || (isEnabled && presetBtn.getPreset() != null && presetBtn.getPreset().getKelvins() != 0 && presetBtn.getPreset().getKelvins() >= whiteMin && presetBtn.getPreset().getKelvins() <= whiteMax);

                if (isEnabled && isWhiteAllowed) {
                    setPreset(presetBtn);

                    if (observable != null || observableR != null || observableG != null || observableB != null || observableW != null) {
                        if (mode.equals(COLOR_MODE.HSLCCT)) {
                            int colorValuePreset = presetBtn.getColorValuePreset() != null ? presetBtn.getColorValuePreset() : 0;
                            DimmingViewDataItem newInstance = observableDimming.getValue();
                            DimmingViewDataItem newHue = observable.getValue();
                            DimmingViewDataItem newCct = cctObservable.getValue();
                            DimmingViewDataItem newSat = satObservable.getValue();
                            if (newInstance != null && presetBtn.getPreset() != null) {
                                newInstance.setDimming(presetBtn.getPreset().getDimming());
                                newInstance.setFromUser(true);
                                observableDimming.setValue(newInstance);
                            }

                            if (newHue != null && presetBtn.getPreset() != null) {
                                newHue.setDimming(presetBtn.getPreset().getHue());
                                newHue.setFromUser(true);
                                observable.setValue(newHue);
                            }

                            if (newCct != null && presetBtn.getPreset() != null) {
                                newCct.setDimming(presetBtn.getPreset().getKelvins());
                                newCct.setFromUser(true);
                                cctObservable.setValue(newCct);
                            }

                            if (newSat != null && presetBtn.getPreset() != null) {
                                newSat.setDimming(presetBtn.getPreset().getSaturation());
                                newSat.setFromUser(true);
                                satObservable.setValue(newSat);
                            }
                        } else if (mode.equals(COLOR_MODE.RGB)) {
                            // Splits the preset color into channels and posts each one; the posts
                            // reach observers only after this handler returns.
                            int colorValuePreset = presetBtn.getColorValuePreset();
                            DimmingViewDataItem newInstanceR = observableR.getValue();
                            newInstanceR.setDimming(Color.red(colorValuePreset));
                            newInstanceR.setFromUser(true);
                            observableR.postValue(newInstanceR);
                            newInstanceR = observableG.getValue();
                            newInstanceR.setDimming(Color.green(colorValuePreset));
                            newInstanceR.setFromUser(true);
                            observableG.postValue(newInstanceR);
                            newInstanceR = observableB.getValue();
                            newInstanceR.setDimming(Color.blue(colorValuePreset));
                            newInstanceR.setFromUser(true);
                            observableB.postValue(newInstanceR);
                        } else if (mode.equals(COLOR_MODE.RGBW)) {
                            int colorValuePreset = presetBtn.getColorValuePreset();
                            DimmingViewDataItem newInstanceR = observableR.getValue();
                            newInstanceR.setDimming(Color.red(colorValuePreset));
                            newInstanceR.setFromUser(true);
                            observableR.postValue(newInstanceR);
                            newInstanceR = observableG.getValue();
                            newInstanceR.setDimming(Color.green(colorValuePreset));
                            newInstanceR.setFromUser(true);
                            observableG.postValue(newInstanceR);
                            newInstanceR = observableB.getValue();
                            newInstanceR.setDimming(Color.blue(colorValuePreset));
                            newInstanceR.setFromUser(true);
                            observableB.postValue(newInstanceR);
                            newInstanceR = observableW.getValue();
                            newInstanceR.setDimming(presetBtn.getWhiteValuePreset());
                            newInstanceR.setFromUser(true);
                            observableW.postValue(newInstanceR);
                        } else {
                            // As in addPreset, a negative value is a packed color and is converted
                            // to a hue first.
                            int value = mode.equals(COLOR_MODE.WHITE) ? presetBtn.getCctValuePreset() : presetBtn.getColorValuePreset();
                            DimmingViewDataItem newInstance = observable.getValue();
                            if (value < 0) {
                                value = ColorsUtils.hueFromColor(value);
                            }
                            newInstance.setDimming(value);
                            newInstance.setFromUser(true);
                            observable.postValue(newInstance);
                        }
                    }
                }
            });
        }

        // The new preset becomes the only highlighted one and is placed first in the row.
        hidePresetSelected();
        presetBtn.setPresetSelected(true);
        deletable.addView(presetBtn);
        presetContainer.addView(deletable, 0);
    }

    /**
     * Returns the stored list itself, i.e. the built-in presets from the last rebuild.
     */
    public List<Preset> getConfiguredPresets() {
        return addedPresets;
    }

    /**
     * Records the flag, then enables each button when the flag allows it and control is permitted.
     * In WHITE mode each button also needs kelvins inside the range. With 1800–5000, a 6500 K
     * button stays disabled even when the view is enabled. Plain buttons always keep full opacity;
     * custom ones drop to half opacity while disabled.
     */
    public void updateStateView(boolean isEnabledValue) {
        isEnabled = isEnabledValue;
        for (int index = 0; index < presetContainer.getChildCount(); index++) {
            if (presetContainer.getChildAt(index) instanceof PresetButton) {
                PresetButton presetBtn = (PresetButton) presetContainer.getChildAt(index);
                if (mode.equals(COLOR_MODE.WHITE)) {
                    isEnabledValue = isEnabled && presetBtn.getPreset() != null && presetBtn.getPreset().getKelvins() != 0 && presetBtn.getPreset().getKelvins() >= whiteMin && presetBtn.getPreset().getKelvins() <= whiteMax;
                }
                presetBtn.setEnabled(isEnabledValue && permissionsManager.isControlAvailable(operableItem));
                presetBtn.setAlpha(1f);
            } else {
                //Presets with remove button
                PresetButton presetBtn = (PresetButton) ((RelativeLayout) presetContainer.getChildAt(index)).getChildAt(0);
                if (mode.equals(COLOR_MODE.WHITE)) {
                    isEnabledValue = isEnabled && presetBtn.getPreset() != null && presetBtn.getPreset().getKelvins() != 0 && presetBtn.getPreset().getKelvins() >= whiteMin && presetBtn.getPreset().getKelvins() <= whiteMax;
                }
                presetBtn.setEnabled(isEnabledValue && permissionsManager.isControlAvailable(operableItem));
                presetBtn.setAlpha(isEnabledValue ? 1f : 0.5f);
            }
        }
    }

    /**
     * Makes the given button the only highlighted one.
     */
    private void setPreset(PresetButton presetBtn) {
        hidePresetSelected();
        presetBtn.setPresetSelected(true);
    }

    /**
     * Clears every highlight; a child that is neither a PresetButton nor a RelativeLayout holding
     * one first would throw ClassCastException.
     */
    private void hidePresetSelected() {
        for (int index = 0; index < presetContainer.getChildCount(); index++) {
            if (presetContainer.getChildAt(index) instanceof PresetButton) {
                ((PresetButton) presetContainer.getChildAt(index)).setPresetSelected(false);
            } else {
                //Presets with remove button
                ((PresetButton) ((RelativeLayout) presetContainer.getChildAt(index)).getChildAt(0)).setPresetSelected(false);
            }
        }
    }

    /**
     * Hands the color to each button's toggleActiveColor without clearing first, so callers clear
     * highlights beforehand.
     */
    private void selectCurrentPreset(int color) {
        for (int index = 0; index < presetContainer.getChildCount(); index++) {
            if (presetContainer.getChildAt(index) instanceof PresetButton) {
                ((PresetButton) presetContainer.getChildAt(index)).toggleActiveColor(color);
            } else {
                //Presets with remove button
                ((PresetButton) ((RelativeLayout) presetContainer.getChildAt(index)).getChildAt(0)).toggleActiveColor(color);
            }
        }
    }

    /**
     * Clears all highlights, then lets each button compare itself against the color through
     * toggleActiveColor.
     */
    public void setPresetSelected(int color) {
        hidePresetSelected();
        for (int index = 0; index < presetContainer.getChildCount(); index++) {
            if (presetContainer.getChildAt(index) instanceof PresetButton) {
                ((PresetButton) presetContainer.getChildAt(index)).toggleActiveColor(color);
            } else {
                //Presets with remove button
                ((PresetButton) ((RelativeLayout) presetContainer.getChildAt(index)).getChildAt(0)).toggleActiveColor(color);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops bus delivery once the view leaves the window, balancing the register in init.
        eventManager.unregister(this);
    }

    /**
     * Any selection reported on the bus clears every highlight in this row.
     */
    public void onEvent(OnPresetSelectedEvent event) {
        hidePresetSelected();
    }

    /**
     * Builds a custom preset from the current slider values of the active mode, using the event's
     * title and color for the button.
     */
    public void onEvent(OnNewPresetCreatedEvent event) {
        createPreset(event.getTitle(), event.getColor());
    }
}
