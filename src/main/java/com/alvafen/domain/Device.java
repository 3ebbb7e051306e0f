package com.alvafen.domain;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A light (or other load) in the mesh. Its product, found from the vendor and product codes of
 * its hardware descriptor, decides its features and so its operations.
 */
public class Device extends OperableItem implements HardwareDescriptorable {

    @Expose
    protected HardwareDescriptor hardwareDescriptor;
    protected UUID uuid;

    protected List<Group> groups = new ArrayList<>();

    public Device() {
        this(UNKNOWN_ID);
    }

    public Device(long aviId) {
        super(aviId);
        this.hardwareDescriptor = new HardwareDescriptor();
        // no default image
        this.pictureID = null;
    }

    /**
     * The avi id is the low 32 bits of the UUID's least significant half, as for the other mesh
     * items.
     */
    public Device(UUID uuid, int vendorCode, int productCode, String macAddress, Product product) {
        this((int) uuid.getLeastSignificantBits());
        this.uuid = uuid;
        createHardwareDescriptor(vendorCode, productCode, macAddress);
        createOperationsHandler(product != null ? product.getProductFeatures() : new HashSet<Product.Feature>());
    }

    /**
     * Looks the product up again and rebuilds the operations from its features, keeping the
     * stored state. Does nothing for null.
     */
    public static void setUpProductAndOperations(Device device) {
        if (device == null) {
            return;
        }
        HardwareDescriptor descriptor = device.getHardwareDescriptor();
        Product product = null;
        if (descriptor != null) {
            descriptor.productOutdated();
            try {
                product = descriptor.getProduct();
            } catch (RuntimeException e) {
                // No product catalogue (no application yet): the device keeps on/off only.
                product = null;
            }
        }
        device.createOperationsHandler(product != null ? product.getProductFeatures() : new HashSet<Product.Feature>());
    }

    private Product product() {
        try {
            return hardwareDescriptor != null ? hardwareDescriptor.getProduct() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // region HardwareDescriptorable

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public HardwareDescriptor getHardwareDescriptor() {
        return hardwareDescriptor;
    }

    /**
     * Battery powered devices sleep most of the time and cannot bridge.
     */
    @Override
    public boolean canUseAsBridge() {
        return hardwareDescriptor != null && !hardwareDescriptor.isBatteryPowered();
    }

    @Override
    public void createHardwareDescriptor(int vendor, int productID, String macAddress, String[] firmwares, MeshStatus meshStatus) {
        hardwareDescriptor = new HardwareDescriptor(vendor, productID, macAddress, firmwares, meshStatus);
    }

    @Override
    public void createHardwareDescriptor(int vendor, int productID, String macAddress) {
        createHardwareDescriptor(vendor, productID, macAddress, null, null);
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return true;
    }

    public boolean hasScenesFirmware() {
        return hardwareDescriptor != null && hardwareDescriptor.hasScenesFirmware();
    }

    // endregion

    // region groups

    /**
     * The groups the device belongs to.
     */
    public List<Group> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    void addToGroup(Group group) {
        if (group != null && !getGroups().contains(group)) {
            getGroups().add(group);
        }
    }

    /**
     * Leaves the group, both ways.
     */
    public void removeFromGroup(Group group) {
        getGroups().remove(group);
        if (group != null && group.getDevices().contains(this)) {
            group.removeDevice(this);
        }
    }

    // endregion

    // region capabilities

    @Override
    public boolean isSceneable() {
        Product product = product();
        return product == null || Boolean.TRUE.equals(product.isSceneable());
    }

    @Override
    public boolean isScheduleable() {
        Product product = product();
        return product == null || Boolean.TRUE.equals(product.isScheduleable());
    }

    @Override
    public boolean usesSchedulesV2() {
        Product product = product();
        return product != null && Boolean.TRUE.equals(product.usesScheduleV2());
    }

    /**
     * Without a CCT range feature, the range of the product's configuration.
     */
    @Override
    public int getWhiteMin() {
        Product product = product();
        if (operations != null && !hasCctRangeFeature() && product != null) {
            return product.getMinCCTRange();
        }
        return super.getWhiteMin();
    }

    @Override
    public int getWhiteMax() {
        Product product = product();
        if (operations != null && !hasCctRangeFeature() && product != null) {
            return product.getMaxCCTRange();
        }
        return super.getWhiteMax();
    }

    private boolean hasCctRangeFeature() {
        return operations.isCCT_1650_8000range() || operations.isCCT_1800_4500range() || operations.isCCT_2700_5000range()
                || operations.isCCT_2700_6500range() || operations.isCCT_3000_5000range();
    }

    // endregion

    @Override
    public Set<Device> physicalDevices() {
        Set<Device> devices = new HashSet<>();
        devices.add(this);
        return devices;
    }

    @Override
    protected void copyMembersFrom(OperableItem original) {
        groups = new ArrayList<>(((Device) original).getGroups());
    }

    @Override
    protected String makeDefaultName() {
        return "Avi-on Device";
    }

    @Override
    public Tag getTypeTag() {
        return Tag.DEVICE;
    }
}
