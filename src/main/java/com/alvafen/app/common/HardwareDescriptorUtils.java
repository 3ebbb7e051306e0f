package com.alvafen.app.common;

import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Product;

import org.androidannotations.annotations.EBean;

import java.util.List;

/**
 * Reads the hardware facts of one item (device, controller, bridge) through its
 * HardwareDescriptor: its product, firmwares, MAC address and whether a firmware update applies.
 * Call init with the item first; before that (or for an item without a descriptor) every answer is
 * empty or false.
 */
@EBean
public class HardwareDescriptorUtils {

    private HardwareDescriptorable item;

    public HardwareDescriptorUtils() {
    }

    public void init(HardwareDescriptorable item) {
        this.item = item;
    }

    public void init(Object item) {
        this.item = item instanceof HardwareDescriptorable ? (HardwareDescriptorable) item : null;
    }

    private HardwareDescriptor descriptor() {
        return item == null ? null : item.getHardwareDescriptor();
    }

    public Product getProduct() {
        HardwareDescriptor descriptor = descriptor();
        return descriptor == null ? null : descriptor.getProduct();
    }

    /** True when one of the item's firmwares is older than its product's. */
    public boolean isFirmwareNeedsUpdate() {
        HardwareDescriptor descriptor = descriptor();
        return descriptor != null && descriptor.isFirmwareNeedsUpdate();
    }

    /** True when the server has a firmware file for the item's product. */
    public boolean isAvailableFirmware() {
        HardwareDescriptor descriptor = descriptor();
        return descriptor != null && descriptor.isFirmwareUpdateAvailable();
    }

    /** The product firmware at the given position, or null. */
    public Firmware getFirmware(int index) {
        Product product = getProduct();
        if (product == null || product.getFirmwares() == null) {
            return null;
        }
        List<Firmware> firmwares = product.getFirmwares();
        return index >= 0 && index < firmwares.size() ? firmwares.get(index) : null;
    }

    /** The versions the item reports, one per microcontroller. */
    public String[] getFirmwares() {
        HardwareDescriptor descriptor = descriptor();
        return descriptor == null ? null : descriptor.getFirmwares();
    }

    public String getMacAddress() {
        HardwareDescriptor descriptor = descriptor();
        return descriptor == null ? null : descriptor.getMacAddress();
    }

    /** The MAC address as shown to the user (with separators). */
    public String getDeviceMAC() {
        HardwareDescriptor descriptor = descriptor();
        return descriptor == null ? null : descriptor.getFormattedMacAddress();
    }
}
