package com.calterex.csrmesh2;

/**
 * Stand-in for the mesh library's data-model API (the library is not served; see
 * stubs/mesh/README.md): sends a block of the app's data model to a device through the bridge
 * the running {@link MeshService} is connected to.
 */
public final class DataModelApi {

    private DataModelApi() {
    }

    /**
     * @param deviceId the device, group or (0) every device
     * @param data     the message body
     * @param stream   whether the body goes out as a data stream (longer than one packet)
     * @return whether the message went out (a bridge is connected)
     */
    public static boolean sendData(int deviceId, byte[] data, boolean stream) {
        final MeshService service = MeshService.getRunningService();
        return service != null && service.sendData(deviceId, data, stream);
    }
}
