package com.calterex.csrmesh2;

/**
 * Stand-in for the mesh library's configuration-model API (the library is not served; see
 * stubs/mesh/README.md): resets a device, which leaves the network and becomes unclaimed.
 */
public final class ConfigModelApi {

    private ConfigModelApi() {
    }

    /**
     * @return whether the reset went out (a bridge is connected)
     */
    public static boolean resetDevice(int deviceId) {
        final MeshService service = MeshService.getRunningService();
        return service != null && service.resetDevice(deviceId);
    }
}
