/*
 * Runs a short check of one item over the mesh and reports it through events: STARTED first, then
 * FINISHED carrying a text report built step by step. The report begins with the item's name and
 * id, plus its MAC address when the item has a hardware descriptor. With no service or an inactive
 * mesh it finishes at once. Otherwise the ping callback starts the dim read and the dim callback
 * finishes, so each step waits for the answer before it.
 */
package com.alvafen.app.common;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;
import com.alvafen.bus.DiagnoseToolEvent;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.radar.TrackEventExecutor;

import org.androidannotations.annotations.EBean;

/**
 * Checks how an item answers over the mesh: it posts DiagnoseToolEvent STARTED, pings the item and
 * reads its dim level, then posts FINISHED with a text report of each step (the connection, the
 * ping with the firmware version, the dim level read back).
 */
@EBean
public class DiagnoseTool {

    private final EventManager eventManager = new EventManager();

    public void diagnose(OperableItem item, AviOnSession session, TrackEventExecutor trackEventExecutor) {
        eventManager.post(new DiagnoseToolEvent(DiagnoseToolEvent.DiagnoseState.STARTED));
        // Shared by both callbacks and appended to from inside them, so it is declared final.
        final StringBuilder report = new StringBuilder();
        report.append("Item: ").append(item.getName()).append(" (").append(item.getAviId()).append(")\n");
        if (item instanceof HardwareDescriptorable
                && ((HardwareDescriptorable) item).getHardwareDescriptor() != null) {
            report.append("MAC: ").append(((HardwareDescriptorable) item).getHardwareDescriptor().getMacAddress()).append('\n');
        }
        final BluetoothLeService service = AviOnApplication.getInstance().getBLEService();
        // Without a mesh no ping is sent; the report ends after the identity lines with "Mesh: not
        // connected".
        if (service == null || !service.isMeshActive()) {
            report.append("Mesh: not connected\n");
            finish(report);
            return;
        }
        report.append("Mesh: connected\n");
        service.ping(item.getAviId(), (response, code) -> {
            // The response code is written as it is, for example SUCCESS. The firmware version is
            // added only when the code is SUCCESS and the reply is a ping response.
            report.append("Ping: ").append(code);
            if (MessageResponseCode.SUCCESS.equals(code) && response instanceof PingMessageResponse) {
                report.append(", firmware ").append(((PingMessageResponse) response).getVersion());
            }
            report.append('\n');
            // Starts whatever the ping result was, so a failed ping still gets a dim read and a
            // full report.
            service.readDim(item.getAviId(), (dimResponse, dimCode) -> {
                report.append("Read dim: ").append(dimCode);
                if (MessageResponseCode.SUCCESS.equals(dimCode) && dimResponse instanceof ReadDimMessageResponse) {
                    report.append(", level ").append(((ReadDimMessageResponse) dimResponse).getDimming());
                }
                report.append('\n');
                // FINISHED is posted from inside the dim callback, so it comes after both answers.
                finish(report);
            });
        });
    }

    private void finish(StringBuilder report) {
        eventManager.post(new DiagnoseToolEvent(DiagnoseToolEvent.DiagnoseState.FINISHED, report.toString()));
    }
}
