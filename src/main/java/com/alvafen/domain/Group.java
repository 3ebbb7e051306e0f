package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.Operation;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A group of devices operated together. Its operations are those of its devices, and an
 * operation done on the group reaches every device of it that supports it.
 */
public class Group extends OperableItem {

    /** Ids of the devices, kept for storage; the devices themselves are linked on load. */
    @Expose
    protected List<Long> deviceIds;

    protected List<Device> devices = new ArrayList<>();

    public Group(long id) {
        super(id);
        createOperationsHandler(new HashSet<Product.Feature>());
    }

    /**
     * Rebuilds the operations from the features of the group's devices, restoring the stored
     * state. The set may hold more devices to take into account, or features to add (the
     * features of a copy of the group).
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void createOperationsHandler(Set items) {
        Set<Product.Feature> features = new HashSet<>();
        Set<Device> allDevices = new LinkedHashSet<>(getDevices());
        if (items != null) {
            for (Object item : items) {
                if (item instanceof Device) {
                    allDevices.add((Device) item);
                } else if (item instanceof Product.Feature) {
                    features.add((Product.Feature) item);
                }
            }
        }
        for (Device device : allDevices) {
            features.addAll(device.getOperations().list());
        }
        super.createOperationsHandler(features);
    }

    /**
     * The group's operation reaches each of its devices.
     */
    @Override
    protected void syncDependents(Operation operation) {
        for (Device device : new ArrayList<>(getDevices())) {
            device.applyOperationValue(operation);
        }
    }

    // region devices

    /**
     * The live list of the group's devices.
     */
    public List<Device> getDevices() {
        if (devices == null) {
            devices = new ArrayList<>();
        }
        return devices;
    }

    /**
     * Adds the device, both ways.
     */
    public void addDevice(Device device) {
        if (device == null) {
            return;
        }
        if (!getDevices().contains(device)) {
            getDevices().add(device);
            createOperationsHandler(null);
        }
        device.addToGroup(this);
    }

    /**
     * Removes the device, both ways.
     */
    public void removeDevice(Device device) {
        if (device == null) {
            return;
        }
        if (getDevices().remove(device)) {
            createOperationsHandler(null);
        }
        if (device.getGroups().contains(this)) {
            device.getGroups().remove(this);
        }
    }

    /**
     * Releases every device from the group.
     */
    public void detach() {
        for (Device device : new ArrayList<>(getDevices())) {
            removeDevice(device);
        }
    }

    public List<Long> getDeviceIds() {
        if (deviceIds == null) {
            deviceIds = new ArrayList<>();
        }
        return deviceIds;
    }

    /**
     * Keeps the ids of the devices for storage.
     */
    public void storeDeviceIds() {
        List<Long> ids = new ArrayList<>();
        for (Device device : getDevices()) {
            ids.add(device.getAviId());
        }
        deviceIds = ids;
    }

    // endregion

    @Override
    public Set<Device> physicalDevices() {
        return new LinkedHashSet<>(getDevices());
    }

    @Override
    public boolean isSceneable() {
        return true;
    }

    @Override
    public boolean isScheduleable() {
        return true;
    }

    /**
     * Only when every device of the group uses them.
     */
    @Override
    public boolean usesSchedulesV2() {
        for (Device device : getDevices()) {
            if (!device.usesSchedulesV2()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void copyMembersFrom(OperableItem original) {
        devices = new ArrayList<>(((Group) original).getDevices());
    }

    /**
     * Adds the device ids when the members changed.
     */
    @Override
    public Map<String, Object> getChanges(ChangesObservable original) {
        Map<String, Object> changes = super.getChanges(original);
        if (original instanceof Group) {
            Collection<Device> originalDevices = ((Group) original).getDevices();
            if (!new HashSet<>(originalDevices).equals(new HashSet<>(getDevices()))) {
                List<Long> ids = new ArrayList<>();
                for (Device device : getDevices()) {
                    ids.add(device.getAviId());
                }
                changes.put("devices", ids);
            }
        }
        return changes;
    }

    @Override
    protected String makeDefaultName() {
        return "Avi-on Group";
    }

    @Override
    public Tag getTypeTag() {
        return Tag.GROUP;
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return false;
    }
}
