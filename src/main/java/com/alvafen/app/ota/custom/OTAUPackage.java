package com.alvafen.app.ota.custom;

import java.util.Arrays;

/**
 * One block of a firmware image: the memory address it goes to and its bytes, sent in chunks.
 */
public class OTAUPackage {
    public static final int CHUNK_SIZE = 16;

    private final long initialMemoryAddress;
    private final byte[] data;

    public OTAUPackage(long initialMemoryAddress, byte[] data) {
        this.initialMemoryAddress = initialMemoryAddress;
        this.data = data.clone();
    }

    public long getInitialMemoryAddress() {
        return initialMemoryAddress;
    }

    public byte[] getData() {
        return data.clone();
    }

    /**
     * @return the 16-bit sum of the package's bytes
     */
    public int getChecksum() {
        return OTAUECOParser.checksum(data);
    }

    public int getChunkCount() {
        return (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < getChunkCount();
    }

    public byte[] getChunk(int index) {
        final int from = index * CHUNK_SIZE;
        return Arrays.copyOfRange(data, from, Math.min(data.length, from + CHUNK_SIZE));
    }
}
