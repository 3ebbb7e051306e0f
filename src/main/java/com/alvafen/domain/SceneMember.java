/*
 * Ties an operable item to the operations a scene applies to it, and keeps a flat
 * string-to-integer state map derived from those operations. Only the state and the item's aviId
 * are exposed for serialization. updateState turns operations into state, and
 * setOperationsFromState rebuilds operations from state. The rebuild is run once an item is
 * attached through setOperableItem. Equality goes by operable item, and the hash by the item's
 * aviId.
 */
package com.alvafen.domain;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.domain.operation.BoundedOperation;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.FanOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.PowerOperation;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.util.List;
import java.util.Map;

public class SceneMember {
    /**
     * Values written into the state map for the power key; they are derived from dimming when a
     * dimming operation exists.
     */
    private static final int POWER_OPERATION_VALUE_ON = 1;
    private static final int POWER_OPERATION_VALUE_OFF = 0;
    @Expose
    private Map<String, Integer> state;
    /**
     * Read by Scene.getChanges to decide whether a member present in both scenes is reported as
     * updated; only the setter changes it here.
     */
    private boolean modifiedState = false; //flag that tells whether the state was modified
    @Expose
    private long operableItemAviId;

    private List<Operation> operations;
    private OperableItem operableItem;

    /**
     * Uses the given list itself; updateState may remove group-unsupported color operations from
     * it.
     */
    public SceneMember(OperableItem item, List<Operation> operations) {
        this.operableItemAviId = item.getAviId();
        this.operableItem = item;
        this.operations = operations;
        updateState();
    }

    /**
     * Takes the item's current operations and derives the state from them.
     */
    public SceneMember(OperableItem item) {
        this.operableItemAviId = item.getAviId();
        this.operableItem = item;
        setState(item);
    }

    /**
     * Skipped for zero or one device. The loop walks a deep copy so that removing from operations
     * does not disturb it. A color operation stays only if every device supports its mode (RGB,
     * RGBW, HSCCT to CCT, otherwise white); other operations always stay. Example: an RGB
     * operation with one RGB device and one white-only device is removed.
     */
    private void filterOperationsNotSupported(List<Device> devices) {
        if (devices.size() <= 1) {
            return;
        }

        List<Operation> operationsClone = getOperationsCopy();
        for (Operation op : operationsClone) {
            boolean supported = true;
            for (Device d : devices) {
                if (op instanceof ColorOperation) {
                    ColorOperation colorOperation = (ColorOperation) op;
                    supported &= colorOperation.isColorModeRGB() ? d.supportRGB() : (colorOperation.isColorModeRGBW() ? d.supportRGBW() : (colorOperation.isColorModeHSCCT() ? d.supportCCT() : d.supportWhite()));
                }
            }
            if (!supported) {
                operations.remove(op);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SceneMember)) return false;
        return operableItem.equals(((SceneMember) o).getOperableItem());
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public long getOperableItemAviId() {
        return operableItemAviId;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    /**
     * Each operation is deep-cloned with a new Cloner, so changes to the copy never reach this
     * member's operations.
     */
    public List<Operation> getOperationsCopy() {
        List<Operation> copy = Lists.newArrayList();
        for (Operation op : operations) {
            copy.add(new Cloner().deepClone(op));
        }
        return copy;
    }

    public Map<String, Integer> getState() {
        return state;
    }

    @Override
    public int hashCode() {
        // Casts the long aviId to int, keeping only its low 32 bits.
        return (int) this.operableItem.getAviId();
    }


    public boolean isModifiedState() {
        return modifiedState;
    }

    public void setModifiedState(boolean isModifiedState) {
        this.modifiedState = isModifiedState;
    }

    public void setOperableItem(OperableItem operableItem) {
        this.operableItem = operableItem;
        //up to here the operable item was null. Now let's sync the operations with the newly available object.
        setOperationsFromState();
    }

    /**
     * Recomputing state right away keeps the exposed map in step with the new operations.
     */
    public void setOperations(List<Operation> operations) {
        this.operations = operations;
        updateState();
    }

    /**
     * Recreate the array of operations with the information in the state field
     */
    public void setOperationsFromState() {
        // State must be non-null here. Operations are rebuilt in a fixed order (power, dimming,
        // RGB, RGBW, white, HSLCCT, fan), only for keys present in the map, and each is bound to
        // the current operableItem.
        this.operations = Lists.newArrayList();


        //power operation

        if (state.containsKey(Operation.OperationType.POWER.getDescription())) {
            PowerOperation operation;
            operation = new PowerOperation(operableItem);
            operation.set(state.get(Operation.OperationType.POWER.getDescription()));
            // Normalises the stored integer so that any positive value means on.
            operation.set(operation.get() > 0);
            operations.add(operation);
        }

        //dimming
        if (state.containsKey(Operation.OperationType.DIMMING.getDescription())) {
            BoundedOperation operation = new DimmingOperation(operableItem);
            operation.set(state.get(Operation.OperationType.DIMMING.getDescription()));
            operations.add(operation);
        }

        //color RGB
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGB")) {
            BoundedOperation operation = new ColorOperation(operableItem, ColorMode.RGB);
            operation.set(state.get(Operation.OperationType.COLOR.getDescription() + "_RGB"));
            operations.add(operation);
        }

        //color RGBW
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW")) {
            ColorOperation colorRGBW = new ColorOperation(operableItem, ColorMode.RGBW);

            colorRGBW.set(state.get(Operation.OperationType.COLOR.getDescription() + "_RGBW"));
            if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_RGBW_WHITE")) {
                colorRGBW.setWhiteRGBWValue(state.get(Operation.OperationType.COLOR.getDescription()
                        + "_RGBW_WHITE"));
            } else {
                // An RGBW entry without its white companion key gets a white value of 0.
                colorRGBW.setWhiteRGBWValue(0);
            }
            operations.add(colorRGBW);
        }

        //color White
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_WHITE")) {
            BoundedOperation colorWhite = new ColorOperation(operableItem, ColorMode.WHITE);
            colorWhite.set(state.get(Operation.OperationType.COLOR.getDescription() + "_WHITE"));
            operations.add(colorWhite);
        }

        //color HSLCCT
        if (state.containsKey(Operation.OperationType.COLOR.getDescription() + "_HSLCCT")) {
            ColorOperation colorHSLCCT = new ColorOperation(operableItem, ColorMode.HSLCCT);

            colorHSLCCT.set(state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT"));
            // updateState writes the _HSLCCT_CCT and _HSLCCT_SATURATION keys together with
            // _HSLCCT, and these reads rely on that.
            colorHSLCCT.setCCT(state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT_CCT"));
            colorHSLCCT.setSaturationValue((state.get(Operation.OperationType.COLOR.getDescription() + "_HSLCCT_SATURATION")));
            operations.add(colorHSLCCT);
        }

        //fan speed
        if (state.containsKey(Operation.OperationType.FAN_SPEED.getDescription())) {
            BoundedOperation operation = new FanOperation(operableItem);
            operation.set(state.get(Operation.OperationType.FAN_SPEED.getDescription()));
            operations.add(operation);
        }

    }

    public void setState(OperableItem item) {

        // If the item has no operations map, the list stays empty and state is not recomputed, so
        // it keeps its previous value (null when called from the constructor).
        operations = Lists.newArrayList();

        if (item.getOperations() != null) {
            for (Operation op : item.getOperations().values()) {
                operations.add(op);
            }

            updateState();
        }
    }

    /**
     * This method keeps a map with the highest level of detail of this {@link SceneMember}
     */
    public void updateState() {

        // A value of -1 means no dimming operation was found; otherwise the first dimming value
        // found decides power below.
        int powerEquivalentToDimmingState = -1;
        //see if the state has dimming; if not, use the state of the power
        for (Operation op : operations) {
            if (Operation.OperationType.DIMMING.equals(op.getType())) {
                powerEquivalentToDimmingState = op.get();
                break;
            }
        }

        // Runs before the map is built, so operations removed for a group leave no keys behind.
        if (operableItem instanceof Group) {
            filterOperationsNotSupported(((Group) operableItem).getDevices());
        }

        // A fresh map is built and swapped in at the end, so keys for operations that no longer
        // exist disappear.
        Map<String, Integer> state = Maps.newHashMap();
        for (Operation op : operations) {
            if (op instanceof ColorOperation) {
                ColorOperation colorOp = (ColorOperation) op;

                if (colorOp.isColorModeRGB()) {
                    state.put(colorOp.getType().getDescription() + "_RGB", colorOp.get());
                } else if (colorOp.isColorModeRGBW()) {
                    state.put(colorOp.getType().getDescription() + "_RGBW", colorOp.get());
                    state.put(colorOp.getType().getDescription()
                            + "_RGBW_WHITE", colorOp.getWhiteRGBWValue());

                } else if (colorOp.isColorModeHSCCT()) {
                    state.put(colorOp.getType().getDescription() + "_HSLCCT", colorOp.get());
                    state.put(colorOp.getType().getDescription()
                            + "_HSLCCT_CCT", colorOp.getCCT());
                    state.put(colorOp.getType().getDescription()
                            + "_HSLCCT_SATURATION", colorOp.getSaturationValue());
                } else {
                    state.put(colorOp.getType().getDescription() + "_WHITE", colorOp.get());
                }
            } else if (op instanceof PowerOperation) {
                // Dimming overrides the power operation. Dimming 0 gives 0 even if power is on,
                // dimming 50 gives 1, and with no dimming the value comes from isOn.
                int powerValue = powerEquivalentToDimmingState >= 0 ? (powerEquivalentToDimmingState == 0 ? POWER_OPERATION_VALUE_OFF : POWER_OPERATION_VALUE_ON) : (((PowerOperation) op).isOn() ? POWER_OPERATION_VALUE_ON : POWER_OPERATION_VALUE_OFF);
                state.put(op.getType().getDescription(), powerValue);
            } else if (op instanceof DimmingOperation) {
                state.put(op.getType().getDescription(), op.get());
            }
        }

        this.state = state;
    }
}
