package com.alvafen.domain.operation;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Product;
import com.google.common.collect.Maps;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one operation per feature of an operable item and keeps the item's stored state map in
 * step with them.
 */
public class OperationHandler {

    /**
     * Suffixes appended to the colour type description to form state keys; they match the literals
     * used in updateState and setOperationsFromState.
     */
    public static final String HSLCCT_CCT_KEY = "_HSLCCT_CCT";
    public static final String HSLCCT_KEY = "_HSLCCT";
    public static final String HSLCCT_SATURATION_KEY = "_HSLCCT_SATURATION";
    /**
     * The stored power state is only ever 0 or 1.
     */
    private static final int POWER_OPERATION_VALUE_OFF = 0;
    private static final int POWER_OPERATION_VALUE_ON = 1;
    public static final String RGBW_COLOR_KEY = "_RGBW";
    public static final String RGBW_WHITE_KEY = "_RGBW_WHITE";
    public static final String RGB_KEY = "_RGB";
    private static final String TAG = "OperationHandler";
    public static final String WHITE_KEY = "_WHITE";
    private Map<Product.Feature, Operation> operations = Maps.newHashMap();
    private OperableItem operableItem;
    /**
     * Fallback used only when neither POWER nor DIM is present; it is never put in the map.
     */
    private DimmingOperation defaultOperation;

    public OperationHandler(OperableItem operableItem, Set<Product.Feature> features, Map<String, Integer> operationsState) {
        this.operableItem = operableItem;
        // Features are added first, then any stored state replaces the POWER, DIM, COLOR, FAN_DEMO
        // and CANDLELIGHT entries it has keys for.
        operations.clear();
        this.defaultOperation = new PowerOperation(operableItem);

        if (features.size() != 0) {
            for (Product.Feature feature : features) {
                addOperation(feature);
            }
        } else { // At least have on/off.
            addOperation(Product.Feature.POWER);
        }

        // Only the presence of operationsState is checked here; the values are read from the
        // item's own stored state.
        if (operationsState != null) {
            setOperationsFromState();
        }
    }

    /**
     * Power takes precedence over dimming, which takes precedence over the fallback.
     */
    private boolean checkOnState() {
        if (hasPower()) {
            return power().isOn();
        }
        if (hasDim()) {
            return dim().isOn();
        }
        return defaultOperation.isOn();
    }

    /**
     * Dimming comes before power in the list, and the fallback is added only when neither exists,
     * so the list is never empty.
     */
    private List<DimmingOperation> getDimmeableOperations() {
        List<DimmingOperation> list = Lists.newArrayList();
        if (hasDim()) {
            list.add(dim());
        }
        if (hasPower()) {
            list.add(power());
        }
        if (list.isEmpty()) {
            list.add(defaultOperation);
        }
        return list;
    }

    /**
     * Groups use the group white range, single items their own; the midpoint is truncated, e.g.
     * min 2700 and max 6500 give 4600, while 1 and 4 give 2.
     */
    private void setDefaultWhiteValue(ColorOperation colorOperation) {
        int groupMaxWhite, groupMinWhite;
        if (operableItem.getTypeTag() == Item.Tag.GROUP) {
            groupMaxWhite = operableItem.getGroupMaxWhite();
            groupMinWhite = operableItem.getGroupMinWhite();
        } else {
            groupMaxWhite = operableItem.getWhiteMax();
            groupMinWhite = operableItem.getWhiteMin();
        }
        colorOperation.setValue((groupMinWhite + groupMaxWhite) / 2);
    }

    /**
     * add the desired operation, if it is not already added
     *
     * @param feature - Product.Feature
     */
    public void addOperation(Product.Feature feature) {
        ColorOperation colorOperation = null;

        // Features without a case here add nothing.
        switch (feature) {
            case POWER:
                if (!operations.containsKey(Product.Feature.POWER)) {
                    operations.put(Product.Feature.POWER, new PowerOperation(operableItem));
                }
                break;
            case DIM:
                if (!operations.containsKey(Product.Feature.DIM)) {
                    operations.put(Product.Feature.DIM, new DimmingOperation(operableItem));
                }
                break;
            case WHITE:
                // WHITE, RGBW, RGB and HUE fall through on purpose: the first case reached builds
                // the colour operation and the later cases skip their own.
                colorOperation = new ColorOperation(operableItem, ColorMode.WHITE);
                setDefaultWhiteValue(colorOperation);
            case RGBW:
                if (colorOperation == null) {
                    colorOperation = new ColorOperation(operableItem, ColorMode.RGBW);
                }
            case RGB:
                if (colorOperation == null) {
                    colorOperation = new ColorOperation(operableItem, ColorMode.RGB);
                }
            case HUE:
                if (colorOperation == null) {
                    colorOperation = new ColorOperation(operableItem, ColorMode.HSLCCT);
                }
                // Each colour feature gets a NullOperation marker so has() reports it, while the
                // shared COLOR entry holds the real operation.
                if (!operations.containsKey(feature)) {
                    operations.put(feature, new NullOperation());
                }
                // COLOR is set only once, so when several colour features are added, the first one
                // added decides the colour mode and later ones only add their marker.
                if (!operations.containsKey(Product.Feature.COLOR)) {
                    operations.put(Product.Feature.COLOR, colorOperation);
                }
                break;
            case DIM_SPEED_CONFIG:
                // These features carry no behaviour here; the NullOperation only records that the
                // feature is supported.
                if (!operations.containsKey(Product.Feature.DIM_SPEED_CONFIG)) {
                    operations.put(Product.Feature.DIM_SPEED_CONFIG, new NullOperation());
                }
                break;
            case FAN_DEMO:
                if (!operations.containsKey(Product.Feature.FAN_DEMO)) {
                    operations.put(Product.Feature.FAN_DEMO, new FanOperation(operableItem));
                }
                break;
            case CCT_1650_8000:
                if (!operations.containsKey(Product.Feature.CCT_1650_8000)) {
                    operations.put(Product.Feature.CCT_1650_8000, new NullOperation());
                }
                break;
            case CCT_1800_4500:
                if (!operations.containsKey(Product.Feature.CCT_1800_4500)) {
                    operations.put(Product.Feature.CCT_1800_4500, new NullOperation());
                }
                break;
            case CCT_2700_5000:
                if (!operations.containsKey(Product.Feature.CCT_2700_5000)) {
                    operations.put(Product.Feature.CCT_2700_5000, new NullOperation());
                }
                break;
            case CCT_2700_6500:
                if (!operations.containsKey(Product.Feature.CCT_2700_6500)) {
                    operations.put(Product.Feature.CCT_2700_6500, new NullOperation());
                }
                break;
            case CCT_3000_5000:
                if (!operations.containsKey(Product.Feature.CCT_3000_5000)) {
                    operations.put(Product.Feature.CCT_3000_5000, new NullOperation());
                }
                break;
            case CANDLELIGHT:
                if (!operations.containsKey(Product.Feature.CANDLELIGHT)) {
                    operations.put(Product.Feature.CANDLELIGHT, new CandlelightOperation(operableItem));
                }
                break;
            case SATURATION:
                if (!operations.containsKey(Product.Feature.SATURATION)) {
                    operations.put(Product.Feature.SATURATION, new NullOperation());
                }
                break;
        }
    }

    /**
     * get candlelight operation
     *
     * @return CandlelightOperation
     */
    public CandlelightOperation candlelight() {
        // The accessors return null when the feature is absent; check has() first.
        return (CandlelightOperation) operations.get(Product.Feature.CANDLELIGHT);
    }

    /**
     * get color operation
     *
     * @return ColorOperation
     */
    public ColorOperation color() {
        return (ColorOperation) operations.get(Product.Feature.COLOR);
    }

    /**
     * number of maintained operations
     *
     * @return int
     */
    public int count() {
        return operations.size();
    }

    /**
     * get the dimmable operation
     *
     * @return DimmingOperation
     */
    public DimmingOperation dim() {
        return (DimmingOperation) operations.get(Product.Feature.DIM);
    }

    /**
     * get fans speed operation
     *
     * @return FanOperation
     */
    public FanOperation fanSpeed() {
        return (FanOperation) operations.get(Product.Feature.FAN_DEMO);
    }

    /**
     * check if desired feature is maintained
     *
     * @param feature - Product.Feature
     * @return boolean
     */
    public boolean has(Product.Feature feature) {
        return operations.containsKey(feature);
    }

    /**
     * check if candlelight is maintained.
     *
     * @return boolean
     */
    public boolean hasCandlelight() {
        return has(Product.Feature.CANDLELIGHT);
    }

    /**
     * check if dimmable is maintained
     *
     * @return boolean
     */
    public boolean hasDim() {
        return has(Product.Feature.DIM);
    }

    /**
     * check if fan is maintained
     *
     * @return boolean
     */
    public boolean hasFanDemo() {
        return has(Product.Feature.FAN_DEMO);
    }

    /**
     * check if hue is maintained
     *
     * @return boolean
     */
    public boolean hasHue() {
        return has(Product.Feature.HUE);
    }

    /**
     * check if power is maintained
     *
     * @return boolean
     */
    public boolean hasPower() {
        return has(Product.Feature.POWER);
    }

    /**
     * check if RGB is maintained
     *
     * @return boolean
     */
    public boolean hasRGB() {
        return has(Product.Feature.RGB);
    }

    /**
     * Check if RGBW is maintained in operations support
     *
     * @return boolean
     */
    public boolean hasRGBW() {
        return has(Product.Feature.RGBW);
    }

    /**
     * Check if saturation is maintained in operations support
     *
     * @return boolean
     */
    public boolean hasSaturation() {
        return has(Product.Feature.SATURATION);
    }

    /**
     * check if speed dimmer is maintained
     *
     * @return boolean
     */
    public boolean hasSpeedDimmer() {
        return has(Product.Feature.DIM_SPEED_CONFIG);
    }

    /**
     * check if white is maintained
     *
     * @return boolean
     */
    public boolean hasWhite() {
        return has(Product.Feature.WHITE);
    }

    /**
     * Check if CCT_1650_8000 is maintained in operations support
     *
     * @return boolean
     */
    public boolean isCCT_1650_8000range() {
        return has(Product.Feature.CCT_1650_8000);
    }

    /**
     * Check if CCT_1800_4500 is maintained in operations support
     *
     * @return boolean
     */
    public boolean isCCT_1800_4500range() {
        return has(Product.Feature.CCT_1800_4500);
    }

    /**
     * Check if CCT_2700_5000 is maintained in operations support
     *
     * @return boolean
     */
    public boolean isCCT_2700_5000range() {
        return has(Product.Feature.CCT_2700_5000);
    }

    /**
     * Check if CCT_2700_6500 is maintained in operations support
     *
     * @return boolean
     */
    public boolean isCCT_2700_6500range() {
        return has(Product.Feature.CCT_2700_6500);
    }

    /**
     * Check if CCT_3000_5000 is maintained in operations support
     *
     * @return boolean
     */
    public boolean isCCT_3000_5000range() {
        return has(Product.Feature.CCT_3000_5000);
    }

    /**
     * checks if candlelight is on for this unit
     *
     * @return boolean
     */
    public boolean isCandlelightActive() {
        // Throws when candlelight is not maintained; check hasCandlelight() first.
        return candlelight().isCandlelightActive();
    }

    /**
     * check if the unit is off
     *
     * @return boolean
     */
    public boolean isOff() {
        return !isOn();
    }

    /**
     * check if the unit is on, using the power operation, else the dimming
     * operation, else the default operation
     *
     * @return boolean
     */
    public boolean isOn() {
        return checkOnState();
    }

    /**
     * list all the maintained features
     *
     * @return May be empty, but never {@code null}.
     */
    public Set<Product.Feature> list() {
        // This is a view backed by the operation map, so later additions show up in it.
        return operations.keySet();
    }

    /**
     * turn off all dimmable operations
     */
    public void off() {
        // Acts on dimming and power together, or on the fallback alone when neither exists.
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.off();
        }
    }

    /**
     * turn on all dimmable operations
     */
    public void on() {
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.on();
        }
    }

    /**
     * get power operation
     *
     * @return PowerOperation
     */
    public PowerOperation power() {
        return (PowerOperation) operations.get(Product.Feature.POWER);
    }

    /**
     * Sets if candlelight is on for this unit
     *
     * @param activeValue boolean - candlelight on/off indicator.
     */
    public void setCandlelightIsActive(boolean activeValue) {
        // Throws when candlelight is not maintained.
        candlelight().setCandlelightActive(activeValue);
    }

    /**
     * Set all the operations from the operations state stored in the item.
     */
    public void setOperationsFromState() {
        // A null stored state leaves all operations as they are.
        Map<String, Integer> operations = operableItem.getOperationsState();
        if (operations != null)
            setOperationsFromState(operations, true);
    }

    /**
     * toggle the state of each dimmable operation
     */
    public void toggle() {
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.toggle();
        }
    }

    /**
     * toggle each dimmable operation to off
     */
    public void toggleOff() {
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.toggleOff();
        }
    }

    /**
     * toggle each dimmable operation to on
     */
    public void toggleOn() {
        for (DimmingOperation operation : getDimmeableOperations()) {
            operation.toggleOn();
        }
    }

    /**
     * Build the state map of the maintained operations and store it in the item.
     */
    public void updateState() {

        // Stays -1 unless a dimming operation exists; it is read before the second loop so that
        // the power value can follow it.
        int dimValue = -1;

        for (Operation op : operations.values()) {
            if (Operation.OperationType.DIMMING.equals(op.getType())) {
                dimValue = op.get();
            }
        }

        Map<String, Integer> stateMap = Maps.newHashMap();

        for (Operation op : operations.values()) {
            // The key suffix depends on the colour mode: RGB adds one entry, RGBW adds two, HSLCCT
            // adds three, and any other mode is stored as white.
            if (op instanceof ColorOperation) {
                ColorOperation colorOperation = (ColorOperation) op;
                if (colorOperation.isColorModeRGB()) {
                    stateMap.put(op.getType().getDescription() + "_RGB",
                            op.get());
                } else if (colorOperation.isColorModeRGBW()) {
                    stateMap.put(op.getType().getDescription() + "_RGBW",
                            op.get());
                    stateMap.put(op.getType().getDescription() + "_RGBW_WHITE",
                            colorOperation.getWhiteRGBWValue());
                } else if (colorOperation.isColorModeHSCCT()) {
                    stateMap.put(op.getType().getDescription() + "_HSLCCT",
                            op.get());
                    stateMap.put(op.getType().getDescription() + "_HSLCCT_CCT",
                            colorOperation.getCCT());
                    stateMap.put(op.getType().getDescription() + "_HSLCCT_SATURATION",
                            colorOperation.getSaturationValue());
                } else {
                    stateMap.put(op.getType().getDescription() + "_WHITE",
                            op.get());
                }
            } else if (op instanceof PowerOperation) {
                int value;
                // When dimming exists, power is derived from the dim level, e.g. dim 0 gives 0 and
                // dim 57 gives 1.
                if (dimValue >= 0) { // Value is -1 unless set above by the DimOperation
                    value = dimValue != POWER_OPERATION_VALUE_OFF ? POWER_OPERATION_VALUE_ON : POWER_OPERATION_VALUE_OFF;
                } else {
                    value = ((PowerOperation) op).isOn() ? POWER_OPERATION_VALUE_ON : POWER_OPERATION_VALUE_OFF;
                }

                stateMap.put(op.getType().getDescription(), value);
            } else if (op instanceof DimmingOperation) {
                stateMap.put(op.getType().getDescription(), op.get());
            } else if (op instanceof CandlelightOperation) {
                stateMap.put(op.getType().getDescription(), op.get());
            }
        }

        // Replaces the item's whole stored state, so any key not rebuilt above is dropped.
        operableItem.setOperationsState(stateMap);
    }

    /**
     * get all the maintained operations
     *
     * @return collection of Operations
     */
    public Collection<Operation> values() {
        // This is a view backed by the operation map, not a separate collection.
        return operations.values();
    }

    /**
     * Same as {@link #values()}, as a property for Kotlin.
     */
    public Collection<Operation> getValues() {
        return values();
    }



    /**
     * Set the operations from the given state map
     *
     * @param state        the state for this unit
     * @param syncPendings passed on to each operation when its value is set
     */
    public void setOperationsFromState(Map<String, Integer> state, boolean syncPendings) {
        if (state.containsKey(Operation.OperationType.POWER.getDescription())) {
            PowerOperation power = new PowerOperation(operableItem);
            power.set(state.get(Operation.OperationType.POWER.getDescription()), syncPendings);
            // Normalises the stored integer to on or off, e.g. a stored 57 becomes on.
            power.set(power.get() > 0, syncPendings);
            operations.put(Product.Feature.POWER, power);
        }
        if (state.containsKey(Operation.OperationType.DIMMING.getDescription())) {
            DimmingOperation dimmer = new DimmingOperation(operableItem);
            dimmer.set(state.get(Operation.OperationType.DIMMING.getDescription()), syncPendings);
            operations.put(Product.Feature.DIM, dimmer);
        }
        // The colour keys are checked in the order RGB, RGBW, WHITE, HSLCCT, and each one
        // overwrites COLOR, so the last key present wins.
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGB")) {
            ColorOperation color = new ColorOperation(operableItem, ColorMode.RGB);
            color.set(state.get(Operation.OperationType.COLOR.getDescription() + "_RGB"), syncPendings);
            // Only the COLOR entry is replaced; the per-mode marker entries still come only from
            // addOperation.
            operations.put(Product.Feature.COLOR, color);
        }
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW")) {
            ColorOperation color = new ColorOperation(operableItem, ColorMode.RGBW);
            color.set(state.get(Operation.OperationType.COLOR.getDescription() + "_RGBW"), syncPendings);
            if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW_WHITE")) {
                color.setWhiteRGBWValue(state.get(Operation.OperationType.COLOR.getDescription() + "_RGBW_WHITE"));
            } else {
                // A missing RGBW white value falls back to 0.
                color.setWhiteRGBWValue(0);
            }
            operations.put(Product.Feature.COLOR, color);
        }
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_WHITE")) {
            ColorOperation color = new ColorOperation(operableItem, ColorMode.WHITE);
            color.set(state.get(Operation.OperationType.COLOR.getDescription() + "_WHITE"), syncPendings);
            operations.put(Product.Feature.COLOR, color);
        }
        // The fan speed state is stored under the FAN_DEMO feature.
        if (state.containsKey(Operation.OperationType.FAN_SPEED.getDescription())) {
            FanOperation fan = new FanOperation(operableItem);
            fan.set(state.get(Operation.OperationType.FAN_SPEED.getDescription()), syncPendings);
            operations.put(Product.Feature.FAN_DEMO, fan);
        }
        if (state.containsKey(Operation.OperationType.CANDLELIGHT.getDescription())) {
            CandlelightOperation candlelightOperation = new CandlelightOperation(operableItem);
            candlelightOperation.set(
                    state.get(Operation.OperationType.CANDLELIGHT.getDescription()),
                    syncPendings);
            operations.put(Product.Feature.CANDLELIGHT, candlelightOperation);
        }
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_HSLCCT")) {
            ColorOperation color = new ColorOperation(operableItem, ColorMode.HSLCCT);
            color.set(state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT"), syncPendings);
            // The CCT and saturation values are read without checking that their keys exist.
            color.setCCT(state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT_CCT"));
            color.setSaturationValue(state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT_SATURATION"));
            operations.put(Product.Feature.COLOR, color);
        }
    }
}
