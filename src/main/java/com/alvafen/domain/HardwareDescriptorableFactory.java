/*
 * Builds a Controller, Rab or Device for a product, testing the controller flag first, then the
 * Rab flag. The result is cast unchecked to the caller's T, so choosing a T that does not match
 * the product fails with ClassCastException where the result is assigned.
 */
package com.alvafen.domain;

import java.util.UUID;

public class HardwareDescriptorableFactory {
    public static <T extends Item & HardwareDescriptorable> T create(Product product, UUID uuid, String name) {
        T item;
        if (product.isController()) {
            item = (T) new Controller(uuid, product.getVendorCode(), product.getProductCode(), name, product);
        } else if (product.isRab()) {
            item = (T) new Rab(uuid, product.getVendorCode(), product.getProductCode(), name, product);
        } else {
            item = (T) new Device(uuid, product.getVendorCode(), product.getProductCode(), name, product);
        }

        return item;
    }


    public static <T extends Item & HardwareDescriptorable> T createLostDevice(Product product, UUID uuid) {
        T item;
        if (product.isController()) {
            item = (T) new Controller(uuid, product.getVendorCode(), product.getProductCode(), "", product);
        } else if (product.isRab()) {
            item = (T) new Rab(uuid, product.getVendorCode(), product.getProductCode(), "", product);
        } else {
            item = (T) new Device(uuid, product.getVendorCode(), product.getProductCode(), "", product);
        }

        // A lost item gets an empty name, so Item.getName falls back to makeDefaultName.
        item.lost = true;
        return item;
    }
}
