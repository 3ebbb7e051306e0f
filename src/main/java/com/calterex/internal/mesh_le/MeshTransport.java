/*
 * Carries packets between the MCP and MASP layers and the Bearer through two blocking queues of
 * ten, each drained by its own thread, and start2 launches both threads once. On send, the payload
 * is encrypted or masked, then followed by an 8-byte MAC and one byte holding the low 8 bits of
 * the TTL. On receive, the trailing 9 bytes are split off and the MAC, read as a long, becomes the
 * duplicate id. The MAC is checked against NETKEY and then MASPKEY to decide which layer gets the
 * packet. IDs of sent packets are recorded too, so a copy heard back is dropped.
 */
package com.calterex.internal.mesh_le;

import android.util.Log;

import com.calterex.internal.mesh_le.Packet.PacketType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** Transport beneath the MCP and MASP layers.
 * Outgoing packets are encrypted or masked, tagged with a MAC and the TTL;
 * incoming packets are checked against NETKEY and MASPKEY and handed to the
 * matching layer. Recently seen MACs are remembered to drop duplicates.
 */
final class MeshTransport {

    private static final MeshTransport instance = new MeshTransport();

    private ArrayBlockingQueue<Packet> outgoingQueue = new ArrayBlockingQueue(10);
    private ArrayBlockingQueue<Packet> incomingQueue = new ArrayBlockingQueue(10);

    private AtomicBoolean started = new AtomicBoolean(false);

    private int ttl = 255;

    /**
     * Insertion order lets rememberId evict the oldest id once 100 are held.
     */
    private LinkedHashSet<Long> seenIds = new LinkedHashSet(100);

    private synchronized void rememberId(long id) {
        if (seenIds.size() >= 100) {
            seenIds.remove(seenIds.iterator().next());
            seenIds.add(id);
        } else {
            seenIds.add(id);
        }
    }

    static MeshTransport getInstance() {
        return instance;
    }

    /**
     * take blocks until a packet arrives; interruption during the wait or between packets ends the
     * loop.
     */
    private Runnable receiveTask = new Runnable() {

        @Override
        public void run() {
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                } else {
                    try {
                        Packet p = incomingQueue.take();
                        handleReceived(p);
                    } catch (InterruptedException iee) {
                        break;
                    }
                }
            }
        }
    };

    void handleReceived(Packet p) {
        // A frame needs more than 9 bytes: payload, 8-byte MAC, then one trailing byte. Example:
        // 25 bytes give a 16-byte payload, the MAC at 16 to 23 and the trailing byte at 24.
        if (p.getLength() - 9 <= 0) {
            return;
        }
        byte[] data = p.getBytes(0, p.getLength() - 9, false);
        long messageId = p.getLong(data.length, 8, false);
        synchronized (this) {
            if (seenIds.contains(messageId)) {
                return;
            }
        }
        // The id is recorded before the MAC check, so a repeat of any frame is dropped whatever
        // key it matched.
        rememberId(messageId);
        byte[] tag = p.getBytes(data.length, 8, false);
        byte rssi = p.getByte(8 + data.length);
        byte[] expectedMac = KeyManager.computeMac("NETKEY", data);
        if (expectedMac != null && Arrays.equals(tag, expectedMac)) {
            // Anything shorter than 8 bytes cannot hold the counter, addresses and opcode that MCP
            // packets carry.
            if (data.length < 8) {
                Log.e( "Mesh:MTL", "Bad MCP packet received. Length is too short (length= " + data.length + ")");
                return;
            }
            try {
                McpLayer.getInstance().decrypt(data);
            } catch (CryptoException e) {
                Log.e( "Mesh:MTL", "Failed to decrypt MCP packet. Dropped.");
                return;
            }
            McpLayer.getInstance().handlePacket(new Packet(PacketType.MCP, data, p.getSource(), rssi, p.getTimestamp()));
        } else {
            // Frames matching neither key are dropped without logging.
            expectedMac = KeyManager.computeMac("MASPKEY", data);
            if (expectedMac != null && Arrays.equals(tag, expectedMac)) {
                MaspLayer.getInstance().applyMask(data);
                MaspLayer.getInstance().handlePacket(new Packet(PacketType.MASP, data, p.getSource(), rssi, p.getTimestamp()));
            }
        }
    }

    void enqueueReceived(Packet p) {
        try {
            if (incomingQueue != null) {
                // put blocks while ten packets are already waiting; on interrupt the packet is
                // lost and the flag is set again for the caller.
                incomingQueue.put(p);
            }
        } catch (InterruptedException iee) {
            Log.e( "Mesh:MTL", "Interrupted while queueing received packet. Dropped.");
            Thread.currentThread().interrupt();
        }
    }

    private Runnable sendTask = new Runnable() {

        @Override
        public void run() {
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    Packet p = outgoingQueue.take();
                    sendPacket(p);
                } catch (InterruptedException iee) {
                    break;
                }
            }
        }
    };

    void enqueueToSend(Packet p) {
        try {
            if (outgoingQueue != null) {
                outgoingQueue.put(p);
            }
        } catch (InterruptedException iee) {
            Log.e( "Mesh:MTL", "Interrupted while queueing packet to send. Packet not sent.");
            Thread.currentThread().interrupt();
        }
    }

    private long timeoutMs = 500;

    private int maxRetries = 20;

    public void setTimeoutMs(long to) {
        timeoutMs = to;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Only the low 8 bits reach the frame, so 300 is sent as 44.
     */
    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    private MeshTransport() {
        // MASPKEY is defined on every construction, while NETKEY gets a default only when reading
        // it throws IndexOutOfBoundsException, so an existing NETKEY is kept; commit follows both.
        KeyManager.defineKey("MASPKEY", "", "\000MASP");
        try {
            KeyManager.getKey("NETKEY");
        } catch (IndexOutOfBoundsException iobe) {
            KeyManager.defineKey("NETKEY", "PLACEHOLDERKEY16", "\000MCP");
        }
        KeyManager.commit();
    }

    void start2() {
        // compareAndSet lets only the first call start the threads; later calls do nothing.
        if (started.compareAndSet(false, true)) {
            new Thread(receiveTask).start();
            new Thread(sendTask).start();
        }
    }

    void sendPacket(Packet p) {
        byte[] d = null;
        byte[] tag = null;
        byte hops = (byte) (ttl & 0xFF);
        if (p.getType() == PacketType.MCP) {
            try {
                d = McpLayer.getInstance().encrypt(p.getData());
            } catch (CryptoException e) {
                ;
            }
            // A CryptoException above leaves d null, which reaches the error log below.
            if (d != null) {
                tag = KeyManager.computeMac("NETKEY", d);
            }
        } else if (p.getType() == PacketType.MASP) {
            d = MaspLayer.getInstance().maskedCopy(p.getData());
            if (d != null) {
                tag = KeyManager.computeMac("MASPKEY", d);
            }
        }
        if (d != null) {
            // Same layout handleReceived splits: payload, MAC, then the hop byte in the last slot.
            byte[] packet = new byte[d.length + 9];
            long id = AddressUtils.toLong(tag, 0, 8, false);
            // Recording the id of our own frame makes handleReceived drop the copy if it comes
            // back over the bearer.
            rememberId(id);
            System.arraycopy(d, 0, packet, 0, d.length);
            System.arraycopy(tag, 0, packet, d.length, 8);
            packet[packet.length - 1] = hops;
            Bearer.send(packet);
        } else {
            Log.e( "Mesh:MTL",
                    "Encryption failed! Packet not sent.");
        }
    }
}
