package com.alvafen.domain;

import android.util.SparseArray;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.schedule.Schedule;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An item the user operates: a device, a group or a scene. Its operations (power, dimming,
 * colour...) live in an {@link OperationHandler}, which keeps the stored state map
 * ({@link #getOperationsState()}, what is saved) in step with them. It also knows the schedules
 * and scenes it belongs to, its countdown, its favorite position and its custom presets.
 */
public abstract class OperableItem extends Item implements Cloneable {

    public static final int DIM_MAX = DimmingOperation.MAX;
    public static final int NO_SPEAKER_MODE = -1;
    private static final int DEFAULT_WHITE_MIN = 1800;
    private static final int DEFAULT_WHITE_MAX = 4500;

    protected OperationHandler operations;

    @Expose
    protected Map<String, Integer> operationsState;

    @Expose
    protected int lastDim = DIM_MAX;
    @Expose
    protected boolean hasMixedDim;
    @Expose
    protected int favoritePosition;
    @Expose
    protected boolean activeCountdown;
    @Expose
    protected Countdown countdown;
    @Expose
    protected List<Preset> customPresets;
    @Expose
    protected String lastSunriseSunsetDateInMillis;
    @Expose
    protected int highTrim = DIM_MAX;
    @Expose
    protected int lowTrim = 0;
    @Expose
    protected int speakerMode = NO_SPEAKER_MODE;
    @Expose
    protected int speakerPair;
    /** Ids of the schedules, kept for storage; the schedules themselves are linked on load. */
    @Expose
    protected List<Long> scheduleIds;

    protected List<Schedule> schedules = new ArrayList<>();
    protected Set<Scene> scenes = new LinkedHashSet<>();
    protected BluetoothLeService.CountdownAction countdownAction;
    protected boolean beingSorted;

    public OperableItem(long id) {
        super(id);
    }

    /**
     * A dimming level (0..255) as a percentage: 255 gives 100, 128 gives 50.
     */
    public static int getPercentDimFromFullValue(float value) {
        return Math.round(value * 100f / DIM_MAX);
    }

    // region operations

    /**
     * Builds the handler of the given features, restoring the values from the stored state.
     */
    protected void createOperationsHandler(Set<Product.Feature> features) {
        operations = new OperationHandler(this, features != null ? features : new HashSet<Product.Feature>(), operationsState);
    }

    public OperationHandler getOperations() {
        if (operations == null) {
            createOperationsHandler(new HashSet<Product.Feature>());
        }
        return operations;
    }

    public Map<String, Integer> getOperationsState() {
        return operationsState;
    }

    public void setOperationsState(Map<String, Integer> operationsState) {
        this.operationsState = operationsState;
    }

    /**
     * Called by an operation whose value changed. When the operation is one of this item's own,
     * the stored state follows; with syncPendings the items depending on this one follow as well.
     */
    public void operationChanged(Operation operation, boolean syncPendings) {
        if (operations == null || !isOwnOperation(operation)) {
            return;
        }
        operations.updateState();
        if (syncPendings) {
            syncDependents(operation);
        }
    }

    private boolean isOwnOperation(Operation operation) {
        for (Operation op : operations.values()) {
            if (op == operation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings the items that depend on this one in step with a changed operation. Plain items have
     * none; groups and scenes reach their members.
     */
    protected void syncDependents(Operation operation) {
        if (this instanceof Scene && Operation.OperationType.POWER.equals(operation.getType()) && operation.get() > 0) {
            // A scene switched on brings each member to the state the scene holds for it.
            for (SceneMember member : ((Scene) this).getMembers()) {
                OperableItem item = member.getOperableItem();
                if (item != null && member.getOperations() != null) {
                    for (Operation memberOperation : member.getOperations()) {
                        item.applyOperationValue(memberOperation);
                    }
                }
            }
        }
    }

    /**
     * Takes the value of an operation of another item (a group, a scene member) where this item
     * supports it, then passes it on to the items depending on this one.
     */
    protected void applyOperationValue(Operation source) {
        if (source == null || source.getType() == null) {
            return;
        }
        OperationHandler handler = getOperations();
        switch (source.getType()) {
            case POWER: {
                boolean on = source.get() > 0;
                if (handler.hasPower()) {
                    handler.power().set(on, false);
                }
                if (handler.hasDim()) {
                    if (on && !handler.dim().isOn()) {
                        handler.dim().set(dimLastValue(), false);
                    } else if (!on && handler.dim().isOn()) {
                        lastDim(handler.dim().get());
                        handler.dim().set(0, false);
                    }
                }
                break;
            }
            case DIMMING:
                if (handler.hasDim()) {
                    handler.dim().set(source.get(), false);
                }
                if (handler.hasPower()) {
                    handler.power().set(source.get() > 0, false);
                }
                break;
            case COLOR:
                if (source instanceof ColorOperation && handler.has(Product.Feature.COLOR)) {
                    ColorOperation from = (ColorOperation) source;
                    if (supportsColorMode(from.getColorMode())) {
                        ColorOperation to = handler.color();
                        to.setColorMode(from.getColorMode());
                        to.setWhiteRGBWValue(from.getWhiteRGBWValue());
                        to.setSaturationValue(from.getSaturationValue());
                        to.setCCT(from.getCCT());
                        to.set(from.get(), false);
                    }
                }
                break;
            case CANDLELIGHT:
                if (handler.hasCandlelight()) {
                    handler.candlelight().set(source.get(), false);
                }
                break;
            case FAN_SPEED:
                if (handler.hasFanDemo()) {
                    handler.fanSpeed().set(source.get(), false);
                }
                break;
            default:
                return;
        }
        syncDependents(source);
    }

    private boolean supportsColorMode(ColorMode mode) {
        if (ColorMode.RGB.equals(mode)) return supportRGB();
        if (ColorMode.RGBW.equals(mode)) return supportRGBW();
        if (ColorMode.HSLCCT.equals(mode)) return supportHue();
        if (ColorMode.WHITE.equals(mode)) return supportWhite();
        return false;
    }

    /**
     * Takes the values of the given operations (from a scene member or another copy of this
     * item); the operations themselves are not shared.
     */
    public void overrideOperations(List<Operation> newOperations) {
        if (newOperations == null) {
            return;
        }
        Map<String, Integer> state = stateOf(newOperations);
        getOperations().setOperationsFromState(state, false);
        getOperations().updateState();
    }

    /**
     * The state map of a list of operations, in the same keys as the handler's.
     */
    static Map<String, Integer> stateOf(List<Operation> operations) {
        Map<String, Integer> state = new HashMap<>();
        int dimValue = -1;
        for (Operation op : operations) {
            if (Operation.OperationType.DIMMING.equals(op.getType())) {
                dimValue = op.get();
            }
        }
        for (Operation op : operations) {
            if (op instanceof ColorOperation) {
                ColorOperation color = (ColorOperation) op;
                String key = op.getType().getDescription();
                if (color.isColorModeRGB()) {
                    state.put(key + OperationHandler.RGB_KEY, color.get());
                } else if (color.isColorModeRGBW()) {
                    state.put(key + OperationHandler.RGBW_COLOR_KEY, color.get());
                    state.put(key + OperationHandler.RGBW_WHITE_KEY, color.getWhiteRGBWValue());
                } else if (color.isColorModeHSCCT()) {
                    state.put(key + OperationHandler.HSLCCT_KEY, color.get());
                    state.put(key + OperationHandler.HSLCCT_CCT_KEY, color.getCCT());
                    state.put(key + OperationHandler.HSLCCT_SATURATION_KEY, color.getSaturationValue());
                } else {
                    state.put(key + OperationHandler.WHITE_KEY, color.get());
                }
            } else if (Operation.OperationType.POWER.equals(op.getType())) {
                boolean on = dimValue >= 0 ? dimValue > 0 : op.get() > 0;
                state.put(op.getType().getDescription(), on ? 1 : 0);
            } else if (op.getType() != null && !Operation.OperationType.NONE.equals(op.getType())) {
                state.put(op.getType().getDescription(), op.get());
            }
        }
        return state;
    }

    /**
     * A copy with its own state map, operations, schedule and scene lists (the schedules and
     * scenes themselves are shared).
     */
    public OperableItem copyOperableItem() {
        try {
            OperableItem copy = (OperableItem) clone();
            copy.stateObservers = new SparseArray<>();
            copy.operationsState = operationsState != null ? new HashMap<>(operationsState) : null;
            copy.schedules = new ArrayList<>(getSchedules());
            copy.scenes = new LinkedHashSet<>(scenesSet());
            copy.customPresets = customPresets != null ? new ArrayList<>(customPresets) : null;
            copy.countdown = countdown;
            copy.operations = null;
            copy.copyMembersFrom(this);
            copy.createOperationsHandler(operations != null ? new HashSet<>(operations.list()) : new HashSet<Product.Feature>());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets a subclass give a fresh copy its own member collections.
     */
    protected void copyMembersFrom(OperableItem original) {
    }

    /**
     * Takes a colour read from the device.
     */
    public void colorUpdate(ReadColorResponse response) {
        if (response == null || !getOperations().has(Product.Feature.COLOR)) {
            return;
        }
        ColorOperation color = getOperations().color();
        ColorMode mode = response.getColorMode();
        if (ColorMode.HSLCCT.equals(mode)) {
            color.updateHSCCTFromResponse(response.getHue(), response.getSaturation(), response.getCct());
        } else if (ColorMode.WHITE.equals(mode)) {
            color.setColorMode(ColorMode.WHITE);
            color.setCCT(response.getCct());
        } else if (ColorMode.RGBW.equals(mode)) {
            color.setColorMode(ColorMode.RGBW);
            color.set(response.getColor());
            color.setWhiteRGBWValue(response.getWhite());
        } else if (mode != null) {
            color.setColorMode(mode);
            color.set(response.getColor());
        }
    }

    public void candlelightUpdate(boolean active) {
        if (getOperations().hasCandlelight()) {
            getOperations().setCandlelightIsActive(active);
        }
    }

    // endregion

    // region state

    public boolean isOn() {
        return getOperations().isOn();
    }

    public boolean isOff() {
        return getOperations().isOff();
    }

    /**
     * The dimming level, 0..255; without dimming, full when on and 0 when off.
     */
    public int dim() {
        if (getOperations().hasDim()) {
            return getOperations().dim().get();
        }
        return isOn() ? DIM_MAX : 0;
    }

    /**
     * Sets the dimming level (0..255); power follows, on for any level above 0, as on the device.
     */
    public void dim(int value) {
        if (getOperations().hasDim()) {
            getOperations().dim().set(value);
        }
        if (getOperations().hasPower()) {
            getOperations().power().set(value > 0);
        }
    }

    public int dimLastValue() {
        return lastDim > 0 ? lastDim : DIM_MAX;
    }

    public void lastDim(int value) {
        if (value > 0) {
            this.lastDim = value;
        }
    }

    public int color() {
        ColorOperation color = colorOperation();
        return color != null ? color.get() : 0;
    }

    public int cct() {
        ColorOperation color = colorOperation();
        return color != null ? color.getCCT() : 0;
    }

    public int saturation() {
        ColorOperation color = colorOperation();
        return color != null ? color.getSaturationValue() : 0;
    }

    public void setSaturation(int saturation) {
        ColorOperation color = colorOperation();
        if (color != null) {
            color.setSaturationValue(saturation);
        }
    }

    public ColorMode colorMode() {
        ColorOperation color = colorOperation();
        return color != null ? color.getColorMode() : null;
    }

    public void colorMode(ColorMode mode) {
        ColorOperation color = colorOperation();
        if (color != null) {
            color.setColorMode(mode);
        }
    }

    public void setColorAndMode(ColorMode mode, int value) {
        ColorOperation color = colorOperation();
        if (color != null) {
            color.setColorMode(mode);
            color.set(value);
        }
    }

    /**
     * Hue in degrees (0..359), saturation 0..255, colour temperature in kelvins.
     */
    public void HSLCCT(int hue, int saturation, int cct) {
        ColorOperation color = colorOperation();
        if (color != null) {
            color.setColorMode(ColorMode.HSLCCT);
            color.setSaturationValue(saturation);
            color.setCCT(cct);
            color.set(hue);
        }
    }

    public void whiteRGBW(int white) {
        ColorOperation color = colorOperation();
        if (color != null) {
            color.setWhiteRGBWValue(white);
        }
    }

    public int getWhiteRGBW() {
        ColorOperation color = colorOperation();
        return color != null ? color.getWhiteRGBWValue() : 0;
    }

    private ColorOperation colorOperation() {
        return getOperations().color();
    }

    public void toggle() {
        getOperations().toggle();
    }

    public void toggleOn() {
        getOperations().toggleOn();
    }

    public void toggleOff() {
        getOperations().toggleOff();
    }

    public boolean hasMixedDim() {
        return hasMixedDim;
    }

    public boolean getHasMixedDim() {
        return hasMixedDim;
    }

    public void setHasMixedDim(boolean hasMixedDim) {
        this.hasMixedDim = hasMixedDim;
    }

    public boolean isCandlelightActive() {
        return getOperations().hasCandlelight() && getOperations().isCandlelightActive();
    }

    public void setCandlelightIsActive(boolean active) {
        if (getOperations().hasCandlelight()) {
            getOperations().setCandlelightIsActive(active);
        }
    }

    // endregion

    // region capabilities

    public boolean supportPower() {
        return getOperations().hasPower();
    }

    public boolean supportDim() {
        return getOperations().hasDim();
    }

    public boolean supportColor() {
        return getOperations().has(Product.Feature.COLOR);
    }

    public boolean supportRGB() {
        return getOperations().hasRGB();
    }

    public boolean supportRGBW() {
        return getOperations().hasRGBW();
    }

    public boolean supportWhite() {
        return getOperations().hasWhite();
    }

    public boolean supportCCT() {
        return getOperations().hasWhite();
    }

    public boolean supportHue() {
        return getOperations().hasHue();
    }

    public boolean supportSaturation() {
        return getOperations().hasSaturation();
    }

    public boolean supportHueSaturation() {
        return getOperations().hasHue() && getOperations().hasSaturation();
    }

    public Boolean supportCandlelight() {
        return getOperations().hasCandlelight();
    }

    public boolean supportHighDimming() {
        return supportDim();
    }

    public boolean supportLowDimming() {
        return supportDim();
    }

    public boolean isSceneable() {
        return false;
    }

    public boolean isScheduleable() {
        return false;
    }

    public boolean usesSchedulesV2() {
        return false;
    }

    // endregion

    // region ranges and configuration

    /**
     * The lowest colour temperature (kelvins) the item takes.
     */
    public int getWhiteMin() {
        OperationHandler handler = operations;
        if (handler == null) return DEFAULT_WHITE_MIN;
        if (handler.isCCT_1650_8000range()) return 1650;
        if (handler.isCCT_1800_4500range()) return 1800;
        if (handler.isCCT_2700_5000range()) return 2700;
        if (handler.isCCT_2700_6500range()) return 2700;
        if (handler.isCCT_3000_5000range()) return 3000;
        return DEFAULT_WHITE_MIN;
    }

    public int getWhiteMax() {
        OperationHandler handler = operations;
        if (handler == null) return DEFAULT_WHITE_MAX;
        if (handler.isCCT_1650_8000range()) return 8000;
        if (handler.isCCT_1800_4500range()) return 4500;
        if (handler.isCCT_2700_5000range()) return 5000;
        if (handler.isCCT_2700_6500range()) return 6500;
        if (handler.isCCT_3000_5000range()) return 5000;
        return DEFAULT_WHITE_MAX;
    }

    /**
     * The range shared by all the devices of the item (just its own range for a device).
     */
    public int getGroupMinWhite() {
        int min = Integer.MIN_VALUE;
        for (Device device : physicalDevices()) {
            min = Math.max(min, device.getWhiteMin());
        }
        return min == Integer.MIN_VALUE ? getWhiteMin() : min;
    }

    public int getGroupMaxWhite() {
        int max = Integer.MAX_VALUE;
        for (Device device : physicalDevices()) {
            max = Math.min(max, device.getWhiteMax());
        }
        return max == Integer.MAX_VALUE ? getWhiteMax() : max;
    }

    public int getHighTrim() {
        return highTrim;
    }

    public void setHighTrim(int highTrim) {
        this.highTrim = highTrim;
    }

    public int getLowTrim() {
        return lowTrim;
    }

    public void setLowTrim(int lowTrim) {
        this.lowTrim = lowTrim;
    }

    public int getHighTrimPercentage() {
        return getPercentDimFromFullValue(highTrim);
    }

    public int getSpeakerMode() {
        return speakerMode;
    }

    public void setSpeakerMode(int speakerMode) {
        this.speakerMode = speakerMode;
    }

    public int getSpeakerPair() {
        return speakerPair;
    }

    public void setSpeakerPair(int speakerPair) {
        this.speakerPair = speakerPair;
    }

    // endregion

    // region favorites

    /**
     * The position of the item among the favorites of its location (1 is the first), 0 when it
     * is not a favorite.
     */
    public int getFavoritePosition() {
        return favoritePosition;
    }

    public void setFavoritePosition(int favoritePosition) {
        this.favoritePosition = Math.max(0, favoritePosition);
    }

    /**
     * A null position means no favorite.
     */
    public void setFavoritePosition(Integer favoritePosition) {
        setFavoritePosition(favoritePosition != null ? favoritePosition.intValue() : 0);
    }

    public void removeFavorite() {
        this.favoritePosition = 0;
    }

    public boolean isFavorite() {
        return favoritePosition > 0;
    }

    // endregion

    // region scenes

    private Set<Scene> scenesSet() {
        if (scenes == null) {
            scenes = new LinkedHashSet<>();
        }
        return scenes;
    }

    /**
     * The scenes the item is a member of, as a copy: it can be iterated while scenes are left.
     */
    public List<Scene> getScenes() {
        return new ArrayList<>(scenesSet());
    }

    public void addScene(Scene scene) {
        if (scene != null) {
            scenesSet().add(scene);
        }
    }

    public void removeFromScene(Scene scene) {
        scenesSet().remove(scene);
    }

    public boolean hasScene(Scene scene) {
        return scenesSet().contains(scene);
    }

    // endregion

    // region schedules

    /**
     * The live list of the schedules the item follows.
     */
    public List<Schedule> getSchedules() {
        if (schedules == null) {
            schedules = new ArrayList<>();
        }
        return schedules;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules != null ? schedules : new ArrayList<Schedule>();
    }

    /**
     * Puts the schedule in place of the one with the same id, or adds it.
     */
    public void updateSchedule(Schedule schedule) {
        if (schedule == null) {
            return;
        }
        int index = getSchedules().indexOf(schedule);
        if (index >= 0) {
            getSchedules().set(index, schedule);
        } else {
            getSchedules().add(schedule);
        }
    }

    public void removeSchedule(Schedule schedule) {
        getSchedules().remove(schedule);
    }

    /**
     * True when the item follows at least one schedule.
     */
    public boolean hasSchedule() {
        return !getSchedules().isEmpty();
    }

    public boolean hasSchedule(Schedule schedule) {
        return schedule != null && getSchedules().contains(schedule);
    }

    /**
     * The schedules with a usable timing and at least one day.
     */
    public List<Schedule> getValidSchedules() {
        List<Schedule> valid = new ArrayList<>();
        for (Schedule schedule : getSchedules()) {
            if (schedule != null && schedule.hasValidTiming() && !schedule.getDays().isEmpty()) {
                valid.add(schedule);
            }
        }
        return valid;
    }

    public boolean hasActiveSchedule() {
        return getValidSchedules().iterator().hasNext();
    }

    /**
     * The next switching of the item's schedules from now, for example "On at 18:00" or
     * "Off at 06:30"; an empty text when there is none.
     */
    public String getNextScheduleAction() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK) - 1; // 0 is Sunday, as Day's ordinal
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int best = Integer.MAX_VALUE;
        String action = "";
        for (Schedule schedule : getValidSchedules()) {
            for (Object object : com.alvafen.domain.schedule.ScheduleRangeEvent.createEvents(schedule)) {
                com.alvafen.domain.schedule.ScheduleRangeEvent event = (com.alvafen.domain.schedule.ScheduleRangeEvent) object;
                int days = (event.getDay().ordinal() - today + 7) % 7;
                int minutes = days * 24 * 60 + event.getTime().getMinutesOfDay() - nowMinutes;
                if (minutes < 0) {
                    minutes += 7 * 24 * 60;
                }
                if (minutes < best) {
                    best = minutes;
                    action = (event.isOn() ? "On at " : "Off at ") + event.getTime();
                }
            }
        }
        return action;
    }

    public String getLastSunriseSunsetDatInMillis() {
        return lastSunriseSunsetDateInMillis;
    }

    public void setLastSunriseSunsetDateInMillis(String lastSunriseSunsetDateInMillis) {
        this.lastSunriseSunsetDateInMillis = lastSunriseSunsetDateInMillis;
    }

    public List<Long> getScheduleIds() {
        return scheduleIds != null ? scheduleIds : Collections.<Long>emptyList();
    }

    /**
     * Keeps the ids of the schedules for storage.
     */
    public void storeScheduleIds() {
        List<Long> ids = new ArrayList<>();
        for (Schedule schedule : getSchedules()) {
            ids.add(schedule.getAviId());
        }
        scheduleIds = ids;
    }

    // endregion

    // region countdown

    public boolean isActiveCountdown() {
        return activeCountdown;
    }

    public boolean getActiveCountdown() {
        return activeCountdown;
    }

    public void setActiveCountdown(boolean activeCountdown) {
        this.activeCountdown = activeCountdown;
    }

    public Countdown getCountdown() {
        return countdown;
    }

    public void setCountdown(Countdown countdown) {
        this.countdown = countdown;
    }

    public BluetoothLeService.CountdownAction getCountdownAction() {
        return countdownAction;
    }

    public void setCountdownAction(BluetoothLeService.CountdownAction countdownAction) {
        this.countdownAction = countdownAction;
    }

    // endregion

    // region presets

    public List<Preset> getCustomPresetList() {
        if (customPresets == null) {
            customPresets = new ArrayList<>();
        }
        return customPresets;
    }

    public void addCustomPreset(Preset preset) {
        if (preset != null && !getCustomPresetList().contains(preset)) {
            getCustomPresetList().add(preset);
        }
    }

    // endregion

    // region misc

    /**
     * The devices the item stands for: itself for a device, the members for a group or scene.
     */
    public abstract Set<Device> physicalDevices();

    public boolean isBeingSorted() {
        return beingSorted;
    }

    public void setBeingSorted(boolean beingSorted) {
        this.beingSorted = beingSorted;
    }

    /**
     * Forgets every state observer (views) of the item.
     */
    public void clearStateObservers() {
        stateObservers = new SparseArray<>();
    }

    // endregion
}
