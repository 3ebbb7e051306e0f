package com.calterex.internal.mesh_le;

import android.os.Bundle;

import com.calterex.internal.mesh_le.Packet.PacketType;

import java.util.concurrent.ConcurrentHashMap;

/** MASP layer.
 * MASP packets are masked with a fixed XOR key and authenticated with MASPKEY.
 */
final class MaspLayer extends MeshLayer {

    /** Masking key (placeholder value). */
    private static final byte[] xorKey = {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** An all-zero 8-byte block. */
    static final byte[] zeroBlock = new byte[8];

    /** Fixed 8-byte value written into association packets. */
    static final byte[] header = {0, 0, 0, 0, 0, 0, 0, 1};

    private ConcurrentHashMap<Integer, Long> associations = new ConcurrentHashMap();

    @Override
    boolean isOwnPacket(Packet p) {
        return false;
    }

    /** Unmasks the data in place. */
    void applyMask(byte[] d) {
        xorWithKey(d);
    }

    int buildAssociationPacket(int handle, long auth, boolean first, int address) {
        Packet p = new Packet(PacketType.MASP, 15);
        Bundle b = new Bundle();
        b.putInt("DEVICEID", address);
        p.setByte((byte) 2, 0);
        p.setInt(handle, 1, 4, true);
        b.putByteArray("UUIDHASH31", p.getBytes(1, 4, false));
        if (first) {
            if (associations.putIfAbsent(handle, auth) != null) {
                throw new com.calterex.internal.mesh_le.AssociationException("Association already in progress "
                        + "with a device with the same authorisation code");
            }
            p.setByte((byte) 0x01, 5);
        } else {
            p.setByte((byte) 0x00, 5);
        }
        p.setBytes(header, 0, 6, 8, true);
        p.setByte((byte) McpLayer.getInstance().nextCounter(), 14);
        return send(p, 3, b, 102);
    }

    long getAuthCode(int handle) {
        Long l = associations.get(handle);
        if (l == null) {
            return 0L;
        } else {
            return l.longValue();
        }
    }

    /** Get a masked copy of the data.
     * @return a copy of the data, XORed with the masking key.
     */
    byte[] maskedCopy(byte[] d) {
        byte[] r = new byte[d.length];
        System.arraycopy(d, 0, r, 0, r.length);
        xorWithKey(r);
        return r;
    }

    void removeAssociation(int handle) {
        associations.remove(handle);
    }

    @Override
    int getSourceId(Packet p) {
        int h = parseDeviceId(p);
        return h;
    }

    @Override
    int getDestinationId(Packet p) {
        int h = parseDeviceId(p);
        return h;
    }

    @Override
    MeshMessage createMessage(int c, long h) {
        return new AssociationMessage(c, h, listener);
    }

    /** This is a singleton class so we force it to be instantiated immediately.
     */
    private static MaspLayer instance = new MaspLayer();

    /** Returns the singleton instance.
     */
    static MaspLayer getInstance() {
        return instance;
    }

    /** XORs each byte with the masking key; bytes beyond the key's length
     * use its last byte.
     */
    private void xorWithKey(byte[] r) {
        for (int i = 0; i < r.length; i++) {
            r[i] ^= xorKey[Math.min(i, xorKey.length - 1)];
        }
    }

    @Override
    long getMessageKey(int h, Packet p, boolean be) {
        return h;
    }

    private MaspLayer() {
        super(false);
    }

    private int parseDeviceId(Packet p) {
        int t = p.getByte(0);
        if (t == 0) {
            return 0;
        } else if (t == 1) {
            return (int) KeyManager.computeHash(p.getBytes(1, 16, false), true, true);
        } else {
            return p.getInt(1, 4, false);
        }
    }
}
