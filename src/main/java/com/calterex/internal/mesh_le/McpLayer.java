/*
 * Builds, encrypts and decrypts control packets and derives the keys that pair each packet with
 * its message. The static block registers attribute schemas once, at class load. newPacket lays
 * out a header of a 3-byte counter at offset 0, a 2-byte destination at 3, a 2-byte source at 5
 * and the opcode at 7. getMessageKey reads that opcode and combines one or both address fields, or
 * the caller's handle, with the packet's last byte. The 24-bit counter is shared through
 * nextCounter, which MaspLayer also calls. MeshTransport calls encrypt before sending and decrypt
 * after a NETKEY MAC matches.
 */
package com.calterex.internal.mesh_le;

import android.util.SparseArray;

import com.calterex.internal.mesh_le.AttributeSchema.AttributeType;
import com.calterex.internal.mesh_le.Packet.PacketType;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/** The mesh control protocol (MCP) layer.
 * MCP packets are encrypted and authenticated with NETKEY.
 * The static block registers the attribute schemas of the known messages.
 */
final class McpLayer extends MeshLayer {

    static {
        // Field offsets are byte positions in the packet: response fields start at 8, just past
        // the opcode byte at 7 that newPacket writes, and attract fields start at 9.
        AttributeSchema.newGetResponse((byte) 10, 202).
                addField(AttributeType.LONG, 8, 8, "UUIDHASH64");
        AttributeSchema s = AttributeSchema.newGetResponse((byte) 14, 203);
        s.addField(AttributeType.INT, 8, 1, "MODELNO");
        s.addField(AttributeType.INT, 9, 1, "NUMGROUPIDS");
        s = AttributeSchema.newGetResponse((byte) 17, 204);
        s.addField(AttributeType.INT, 8, 1, "MODELNO");
        s.addField(AttributeType.INT, 9, 1, "GROUPINDEX");
        s.addField(AttributeType.INT, 11, 2, "GROUPID");
        s = AttributeSchema.newGetResponse((byte) 121, 206);
        s.addField(AttributeType.INT, 8, 2, "FWVERMAJ");
        s.addField(AttributeType.INT, 10, 2, "FWVERMIN");
        s = AttributeSchema.newGetAttract((byte) -119, (byte) 5, 208);
        s.addField(AttributeType.INT, 9, 1, "POWERSTATE");
        s = AttributeSchema.newGetAttract((byte) -118, (byte) 8, 207);
        s.addField(AttributeType.INT, 9, 1, "POWERSTATE");
        s.addField(AttributeType.INT, 10, 1, "LEVEL");
        s.addField(AttributeType.INT, 11, 1, "RED");
        s.addField(AttributeType.INT, 12, 1, "GREEN");
        s.addField(AttributeType.INT, 13, 1, "BLUE");
        s.addField(AttributeType.INT, 14, 2, "COLORTEMP");
        s.addField(AttributeType.INT, 16, 1, "SUPPORTS");
        s = AttributeSchema.newGetAttract((byte) -118, (byte) 13, 230);
        s.addField(AttributeType.INT, 9, 1, "WHITELEVEL");
        s = AttributeSchema.newGetAttract((byte) -126, (byte) 1, 210);
        s.addField(AttributeType.INT, 9, 4, "PINGAB");
        s.addField(AttributeType.INT, 13, 1, "PINGTTL");
        s.addField(AttributeType.INT, 14, 1, "PINGRSSI");
        s = AttributeSchema.newGetAttract((byte) -124, (byte) 1, 211);
        s.addField(AttributeType.BOOLEAN, 9, 1, "ATTRACTATT");
        s = AttributeSchema.newGetAttract((byte) -127, (byte) 2, 205);
        s.addField(AttributeType.INT, 9, 2, "RELAYENABLED");
        s.addField(AttributeType.INT, 11, 2, "BEARERENABLED");
        s.addField(AttributeType.INT, 13, 2, "PROMISCUOUS");
        s = AttributeSchema.newGetAttract((byte) -125, (byte) 1, 222);
        s.addField(AttributeType.INT, 9, 1, "BATTERYLEVEL");
        s.addField(AttributeType.INT, 10, 1, "BATTERYSTATE");
        s = AttributeSchema.newGetResponse((byte) 36, 219);
        s.addField(AttributeType.INT, 8, 2, "SENSORTYPE");
        s.addField(AttributeType.INT, 10, 1, "REPEAT_INTERVAL");
        s = AttributeSchema.newGetResponse((byte) 8, 227);
        s.addField(AttributeType.INT, 8, 2, "TXINTERVAL");
        s.addField(AttributeType.INT, 10, 2, "TXDURATION");
        s.addField(AttributeType.INT, 12, 1, "RXDUTYCYCLE");
        s.addField(AttributeType.INT, 13, 1, "TXPOWER");
        s.addField(AttributeType.INT, 14, 1, "TTL");
        AttributeSchema.newGetResponse((byte) 123, 229);
    }

    /** An all-zero 8-byte block. */
    static final byte[] emptyBlock = new byte[8];

    /**
     * Seeded with a random 24-bit value in the constructor, not left at 0.
     */
    private AtomicInteger messageCounter = new AtomicInteger(0);
    private short sequenceNumber = Short.MIN_VALUE;

    /**
     * Needs a packet at least one byte long; the returned byte is the second half of most message
     * keys built in getMessageKey.
     */
    byte readLastByte(Packet p) {
        byte[] d = p.getData();
        return d[p.getLength() - 1];
    }

    synchronized short getSequence() {
        return sequenceNumber;
    }

    @Override
    boolean isOwnPacket(Packet p) {
        p.getInt(5, 2, true);
        return false;
    }

    /**
     * Puts the destination at offset 3 in the high 16 bits and the source at offset 5 in the low
     * 16; the 0xffff masks stop a negative read from spreading sign bits into the upper half.
     * Example: destination 0x1234 and source 0x0005 give 0x12340005.
     */
    private long readAddressBigEndian(int h, Packet p) {
        int b = p.getInt(3, 2, true);
        b = b & 0xffff;
        short s0 = (short) b;
        int b1 = p.getInt(5, 2, true);
        b1 = b1 & 0xffff;
        short s1 = (short) b1;
        return (((long) b << 16) | b1);
    }

    /** Derives the key identifying a message from its opcode and addresses.
     */
    @Override
    long getMessageKey(int h, Packet p, boolean be) {
        // Switch on the opcode field
        byte opc = p.getByte(7);
        // Example: opcode 0x28 with source 0x0042 and last byte 7 gives makeKey(0x42, 7); opcode
        // 0x20 uses the destination field instead.
        switch (opc) {
        case 0x30:
        case 0x27:
        case 0x20:
        case 0x22:
        case 0x23:
        case 0x25:
            return AddressUtils.makeKey(p.getInt(3, 2, true), readLastByte(p));
        case 0x28:
            return AddressUtils.makeKey(p.getInt(5, 2, true), readLastByte(p));
        case 0x21:
        case 0x24:
            return AddressUtils.makeKey(p.getInt(5, 2, true), readLastByte(p));
        case 0x70:
        case 0x71:
        case 0x72:
            // May be big- or little-endian
            if (be) {
                // The caller's flag alone chooses the order of the two addresses here, unlike
                // opcode 0x82.
                return readAddressBigEndian(h, p);
            } else {
                return readAddressLittleEndian(h, p);
            }
        case 0x33:
        case 0x34:
            return AddressUtils.makeKey(p.getInt(3, 2, true), readLastByte(p));
        case 0x31:
        case 0x35:
            return AddressUtils.makeKey(p.getInt(5, 2, true), readLastByte(p));
        // For this opcode byte 8 picks the order: 0 puts the destination high, 1 puts the source
        // high, and any other value yields key 0.
        case (byte) 0x82:
            byte subType = p.getByte(8);
            if (subType == 0) {
                return readAddressBigEndian(h, p);
            } else if (subType == 1) {
                return readAddressLittleEndian(h, p);
            } else {
                return 0;
            }
        default:
            // Unlisted opcodes fall back to the handle passed in by the caller rather than a
            // packet field.
            return AddressUtils.makeKey(h, readLastByte(p));
        }
    }

    @Override
    int getSourceId(Packet p) {
        int h = p.getInt(5, 2, true);
        return h;
    }

    @Override
    int getDestinationId(Packet p) {
        int h = p.getInt(3, 2, true);
        return h;
    }

    /**
     * Mirror of readAddressBigEndian with the halves swapped: destination 0x1234 and source 0x0005
     * give 0x00051234.
     */
    private long readAddressLittleEndian(int h, Packet p) {
        int b = p.getInt(3, 2, true);
        b = b & 0xffff;
        short s0 = (short) b;
        int b1 = p.getInt(5, 2, true);
        b1 = b1 & 0xffff;
        short s1 = (short) b1;
        return (((long) b1 << 16) | b);
    }

    @Override
    MeshMessage createMessage(int c, long h) {
        return new ControlMessage(c, h, listener);
    }

    /**
     * Only the first 8 bytes are written; callers fill the payload from offset 8 and must pass a
     * size of at least 8.
     */
    Packet newPacket(int size, byte opc, int passedDestinationAddress, int sourceHandle) {
        Packet p = new Packet(PacketType.MCP, size);
        // Each new packet consumes one counter value, so the counter also advances for MASP
        // packets built through MaspLayer.
        p.setLong(nextCounter(), 0, 3, true);
        p.setInt(passedDestinationAddress, 3, 2, true);
        p.setInt(sourceHandle, 5, 2, true);
        p.setByte(opc, 7);
        return p;
    }

    /** Encrypt a block of MCP data with NETKEY.
     */
    protected byte[] encrypt(byte[] c) throws CryptoException {
        byte[] target = CipherUtils.encrypt(c, KeyManager.getKey("NETKEY"));
        return target;
    }

    /** Returns the next 24-bit message counter value.
     */
    long nextCounter() {
        // The mask keeps the result in 0 to 0xFFFFFF: a count of 0x1000000 becomes 0, and it stays
        // in range even after the int wraps to negative.
        long l = messageCounter.incrementAndGet();
        return l &= 0xffffff;
    }

    /** This is a singleton class so we force it to be instantiated immediately.
     */
    private static McpLayer instance = new McpLayer();

    /** This method allows us to grab the instance of this singleton class.
     */
    static McpLayer getInstance() {
        return instance;
    }

    /** Decrypt an MCP block.  The decrypted data overwrites the data passed in. */
    protected void decrypt(byte[] c) throws CryptoException {
        byte[] d = CipherUtils.decrypt(c, KeyManager.getKey("NETKEY"));
        // Copies exactly c.length bytes back, so the cipher output must be at least as long as the
        // input.
        System.arraycopy(d, 0, c, 0, c.length);
    }

    private McpLayer() {
        super(true);
        AtomicInteger counter = new AtomicInteger(0);
        SparseArray<Boolean> hasReplied = new SparseArray<Boolean>();
        // The first nextCounter call returns this random start plus one, masked to 24 bits.
        messageCounter.set(new SecureRandom().nextInt() & 0xFFFFFF);
    }
}
