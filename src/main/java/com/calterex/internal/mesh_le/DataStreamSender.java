/*
 * Checks the device id and stream length, then sends through the McpLayer singleton. Acknowledged
 * sends carry the stream in a Bundle with a fixed-size header packet and return the layer's
 * result; unacknowledged sends copy the bytes after the header and return 0.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;

public final class DataStreamSender {

    public static int headerSize = 8;

    public static int sendData(int filterId, byte[] stream, boolean acknowledged) {
        DeviceIdChecker.check(filterId);
        // Unacknowledged data must fit one packet, so a 12-byte stream fails here.
        if (!acknowledged && stream.length > 10) {
            throw new IllegalArgumentException("For unacknowledged data, data length must be between zero and 10");
        }

        // An empty stream fails on both paths.
        if (stream.length == 0 || (stream.length > 0xFFFF)) {
            throw new IllegalArgumentException("Data length must be between zero and 65535");
        }

        Bundle bundle = new Bundle();
        bundle.putByteArray("DATASTREAM", stream);
        bundle.putInt("DEVICEID", filterId);

        if (acknowledged) {
            // The stream itself travels in the bundle; the packet only carries the header
            Packet pkt = McpLayer.getInstance().newPacket(10,
                    (byte) 112, McpLayer.getInstance().getSequence(), filterId);
            pkt.writeValue(0, 8, 2, true);

            return McpLayer.getInstance().sendAcknowledged(pkt, 3, bundle, 212);
        }

        // At most 10 after the check above; a 7-byte stream gives a 15-byte packet.
        int length = Math.min(stream.length, 10);

        Packet pkt = McpLayer.getInstance().newPacket(length + 8,
                (byte) 115, McpLayer.getInstance().getSequence(), filterId);
        pkt.writeBytes(stream, 0, 8, length, false);
        McpLayer.getInstance().send(pkt);
        return 0;
    }
}
