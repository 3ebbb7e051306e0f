package com.alvafen.app.ota;

/**
 * Told by {@link OtaUpdateManager} how an over-the-air update goes.
 */
public interface IOtaMessageListener {
    void onOtaMessageUpdate(int errorMessageId);

    void onApplicationVersionUpdate(String appVersionValue);

    void onEncryptionRootUpdate(String encRootValue);

    void onIdentityRootUpdate(String idRootValue);

    void onBondStateUpdate(int state);

    /**
     * @param state 2 connected, 3 disconnected, -1 the device does not support the update service
     */
    void onConnectionStateUpdate(int state);

    void onOtauEnabled(boolean result);

    void onOtauStarted();

    void onCsrOtaVersionUpdate(String otaVersion);

    void onBtAddressUpdate(String btAddress);

    void onCrystalTrimUpdate(int crystalTrim);

    void onSoftwareVersionUpdate(String softwareVersion);

    void onBootloaderVersionUpdate(String blVersion);

    void onCsBlockData(byte[] data);

    void onOtaProgressUpdate(int percent, int bytesSent, int bytesWaiting);

    void onOtaStateUpdate(State.OtaState state);

    void onOtaTransferControlStatus(short otaControlMsgId);
}
