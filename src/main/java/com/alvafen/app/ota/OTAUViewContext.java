package com.alvafen.app.ota;

/**
 * The firmware update screen as its view models drive it: four steps (enter update mode, connect,
 * transfer, restart and check), each of which can fail.
 */
public interface OTAUViewContext {
    void showMessageLog(String message);

    void step1();

    void step1dfu();

    void step2();

    void step3();

    void step4();

    void failStep1();

    void failStep2();

    void failStep3();

    void failStep4();

    void stepFinished();

    void onOtaProgressUpdate(int percent);

    void waitingForMesh();

    void wakeUpForStart();

    void cancelledProcess();

    void finish();
}
