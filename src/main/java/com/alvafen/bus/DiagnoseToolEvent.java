package com.alvafen.bus;

/**
 * Posted by the diagnose tool when a run starts and when it finishes, with its result.
 */
public class DiagnoseToolEvent {

    private final DiagnoseState diagnoseState;
    private String result;

    public DiagnoseToolEvent(DiagnoseState diagnoseState) {
        this.diagnoseState = diagnoseState;
    }

    public DiagnoseToolEvent(DiagnoseState diagnoseState, String result) {
        this.diagnoseState = diagnoseState;
        this.result = result;
    }

    public DiagnoseState getDiagnoseState() {
        return diagnoseState;
    }

    public String getResult() {
        return result;
    }

    /**
     * State of a diagnose run.
     */
    public enum DiagnoseState {
        STARTED, FINISHED
    }
}
