/*
 * Sends CSR command messages to mesh devices by one of two transports, chosen for each message
 * from the BLE service's current bridge logic. For NODE and SAFE logic the message body is
 * unpacked into a MessageData and advertised through a shared AdvertiserComponent. For any other
 * logic the body goes unchanged to DataModelApi.sendData. The advertiser is created with the
 * object and is initialized with the injected application once injection completes, before
 * anything can be advertised.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.nodeble.AdvertiserComponent;
import com.alvafen.nodeble.MessageData;
import com.alvafen.util.DataUtils;
import com.alvafen.util.FabricCustomKeys;
import com.calterex.csrmesh2.DataModelApi;

import com.google.common.primitives.Shorts;

import java.nio.ByteBuffer;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class DataModelMessageSender implements MessageSender {
    private static final String TAG = DataModelMessageSender.class.getSimpleName();

    @App protected AviOnApplication context;
    @Bean protected AviOnSession aviOnSession;

    protected AdvertiserComponent advertiserComponent = new AdvertiserComponent();

    @AfterInject
    protected void init () {
        advertiserComponent.initialize(context);
    }

    public AdvertiserComponent getAdvertiserComponent() {
        return advertiserComponent;
    }

    /**
     * Runs on the main thread, as the annotation requires. On the GATT path the target id is
     * narrowed to int, and the last argument is true only for CSRDataStreamMessage instances.
     */
    @UiThread
    public void send(CSRMessage message) {
        FabricCustomKeys.setDeviceID(message.getTargetId());
        BLEBridge.LogicType type = context.getBLEService().getCurrentBLEBridgeLogic();
        if(BLEBridge.LogicType.NODE.equals(type) || BLEBridge.LogicType.SAFE.equals(type)) {
            AviOnLogger.i(TAG, "Send message NODE to device " + message.getTargetId() + ": " + DataUtils.bytesToHex(message.getBody()));
            advertiserComponent.advertiseMessage(csrMessageToDataMessage(message));
        } else {
            AviOnLogger.i(TAG, "Send message GATT to device " + message.getTargetId() + ": " + DataUtils.bytesToHex(message.getBody()));
            DataModelApi.sendData((int)message.getTargetId(), message.getBody(), message instanceof CSRDataStreamMessage);
        }
    }

    /**
     * Reads fixed offsets of the body, so the body must hold at least ten bytes or an
     * ArrayIndexOutOfBoundsException is thrown. Bytes 0 and 1 become single-byte fields, bytes 2–3
     * the group, byte 4 another single-byte field and bytes 5–9 the data. The target id is cut to
     * 16 bits in big-endian order: 0x1234 gives {0x12, 0x34}, and 70000 (0x11170) gives {0x11,
     * 0x70}. The passphrase is the current location's when the session is authenticated, and an
     * empty string otherwise.
     */
    private MessageData csrMessageToDataMessage(CSRMessage message) {
        byte[] group = ByteBuffer.allocate(2).array();
        group[0] = message.getBody()[2];
        group[1] = message.getBody()[3];
        byte[] data = ByteBuffer.allocate(5).array();
        data[0] = message.getBody()[5];
        data[1] = message.getBody()[6];
        data[2] = message.getBody()[7];
        data[3] = message.getBody()[8];
        data[4] = message.getBody()[9];
        MessageData messageData = new MessageData(
                Shorts.toByteArray((short)message.getTargetId()),
                message.getBody()[0],
                message.getBody()[1],
                group,
                message.getBody()[4],
                data,
                aviOnSession.isAuthenticated() ? aviOnSession.getCurrentLocation().getPassphrase() : "",
                aviOnSession.getSequence(),
                aviOnSession.getSource(),
                aviOnSession.getTtl(),
                MessageData.Type.COMMAND,
                0);
        return messageData;
    }

}
