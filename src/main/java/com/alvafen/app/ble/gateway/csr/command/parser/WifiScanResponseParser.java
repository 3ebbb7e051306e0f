/*
 * Builds a list of Wi-Fi scan results from a device response that arrives as an initial payload
 * followed by numbered stream chunks. Each chunk is appended both to the raw payload and to a
 * pending buffer. parse then consumes as many complete entries from the front of the buffer as it
 * can and leaves any partial entry for the next chunk. Each parsed entry sets a pending flag, and
 * notifyIfNeed sends a response carrying the full raw payload only while that flag is set.
 * dataStreamCompleted marks the list as final and forces one last notification.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.app.ble.response.WifiScanMessageResponse;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.DataUtils;
import com.google.common.collect.Lists;

import com.google.common.primitives.Bytes;

import java.util.Arrays;
import java.util.List;

public class WifiScanResponseParser extends PushParser<WifiScanMessageResponse> implements DataStreamResponse {
    private static final String TAG = WifiScanResponseParser.class.getSimpleName();

    private static final int WIFI_EXTRA_INFO_SIZE = 4;
    private static final int MESSAGE_HEADER_LENGTH = 3;

    private byte[] pendingData;
    private List<Wifi> wifiList;
    private boolean dataStreamCompleted;
    private int streamNumber;
    private boolean pendingNotification = false;

    public WifiScanResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override protected void parse() {
        // While no entry has been parsed yet, the buffer is rebuilt from the whole payload minus
        // its three header bytes, which is why appendNewData also grows payload. Once the list has
        // entries, the buffer is kept and only trimmed.
        if (wifiList == null || wifiList.size() == 0) {
            wifiList = Lists.newArrayList();
            pendingData = Arrays.copyOfRange(this.payload, MESSAGE_HEADER_LENGTH, this.payload.length);
            AviOnLogger.i(TAG, "Initialize data ");
        }

        boolean noMoreData = pendingData.length > 0 ? false : true;

        while (!noMoreData) {
            int index = 0;
            Integer ssidSize = Byte.valueOf(pendingData[index]).intValue();
            // Each entry is a length byte, that many SSID bytes, then channel, signal and auth
            // bytes, so a complete entry needs ssidSize + 4 bytes. For example,
            // {3,'a','b','c',6,s,a} yields SSID "abc" and channel 6 and ends at index 7. A shorter
            // buffer waits for more data.
            if (pendingData.length >= ssidSize + WIFI_EXTRA_INFO_SIZE) {
                if (ssidSize > 0) {
                    byte[] ssidBytes = Arrays.copyOfRange(pendingData, ++index, ssidSize + 1);
                    String ssid = new String(ssidBytes);
                    index = index + ssidSize;
                    Integer fixedChannel = Byte.valueOf(pendingData[index]).intValue();
                    Integer signal = Byte.valueOf(pendingData[++index]).intValue();
                    Integer authType = Byte.valueOf(pendingData[++index]).intValue();
                    AviOnLogger.i(TAG, "SSID: " + ssid + " number " + fixedChannel + " signal " + signal + " authMode " + authType);
                    parsedWifi(new Wifi(fixedChannel, ssid, ssidBytes, signal, authType));
                    ++index;
                } else {
                    // Entry without SSID: skip the length byte and the extra info bytes
                    index = WIFI_EXTRA_INFO_SIZE;
                }

                // Trims the consumed bytes so the next pass starts at the next entry's length
                // byte. When the entry used the whole buffer, the buffer is emptied and the loop
                // stops.
                if (pendingData.length > index) {
                    this.pendingData = Arrays.copyOfRange(pendingData, index, pendingData.length);
                    AviOnLogger.i(TAG, "Removed previous parsed data");
                    noMoreData = pendingData.length > 0 ? false : true;
                } else if (index == pendingData.length) {
                    AviOnLogger.i(TAG, "Removed parsed data");
                    this.pendingData = new byte[0];
                    noMoreData = true;
                } else {
                    noMoreData = true;
                }
            } else {
                noMoreData = true;
            }
        }
    }

    private void parsedWifi(Wifi wifi) {
        wifiList.add(wifi);
        pendingNotification = true;
    }

    @Override protected WifiScanMessageResponse createNotificationResponse() {
        return new WifiScanMessageResponse(this.wifiList, this.dataStreamCompleted);
    }

    public List<Wifi> getWifiList() {
        return wifiList;
    }

    @Override public void appendNewData(byte[] data, int streamNumber) {
        // A chunk whose number is not above the last accepted one is dropped as a repeat or late
        // arrival, unless the last accepted number is 0.
        if (this.streamNumber < streamNumber || this.streamNumber == 0) {
            AviOnLogger.i(TAG, "Data " + DataUtils.bytesToHex(data) + " number " + streamNumber);
            this.pendingData = Bytes.concat(pendingData, data);
            this.payload = Bytes.concat(payload, data);
            this.streamNumber = streamNumber;
            parse();
        }
    }

    @Override public void dataStreamCompleted() {
        AviOnLogger.i(TAG, "Data stream completed");
        this.dataStreamCompleted = true;
        this.pendingNotification = true;
        notifyIfNeed();
    }

    @Override public void notifyIfNeed() {
        // The response body is the whole accumulated payload, not just the newest chunk, and the
        // flag is cleared only after the message has gone out.
        if (this.pendingNotification) {
            this.response = createResponse();
            this.response.setBody(this.payload);
            notifyMessage();
            this.pendingNotification = false;
        }
    }
}
