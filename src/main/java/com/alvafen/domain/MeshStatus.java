package com.alvafen.domain;

/**
 * Status of a device in the mesh. {@link #toString()} gives the text the server uses.
 */
public enum MeshStatus {
    AVAILABLE("available"),
    DFU("dfu"),
    SMC_DFU("smc_dfu"),
    NOT_IN_MESH_RANGE("not_in_mesh_range"),
    NO_BATTERY("no_battery");

    private final String description;

    MeshStatus(String description) {
        this.description = description;
    }

    /**
     * Case is ignored; null or unknown texts give null.
     */
    public static MeshStatus fromDescription(String description) {
        for (MeshStatus status : values()) {
            if (status.description.equalsIgnoreCase(description)) {
                return status;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return description;
    }
}
