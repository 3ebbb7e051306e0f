package com.alvafen.bus;

/**
 * Posted with a line of information on the state of the mesh connection.
 */
public class UpdateMeshInfoEvent {

    private final String meshInfo;

    public UpdateMeshInfoEvent(String meshInfo) {
        this.meshInfo = meshInfo;
    }

    public String getMeshInfo() {
        return meshInfo;
    }
}
