/*
 * Contract for items carrying a HardwareDescriptor: identity accessors, a bridge check, and
 * creation of the descriptor with or without firmware versions and mesh status.
 */
package com.alvafen.domain;

import java.util.UUID;

public interface HardwareDescriptorable {

    UUID getUuid();

    String getName();

    long getAviId();

    HardwareDescriptor getHardwareDescriptor();

    boolean canUseAsBridge();

    void createHardwareDescriptor(int vendor, int productID, String macAddress, String[] firmwares,
                                   MeshStatus meshStatus);

    void createHardwareDescriptor(int vendor, int productID, String macAddress);
}
