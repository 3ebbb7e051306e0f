package com.alvafen.app.ota;

/**
 * A configuration key of a device: where it sits in the configuration store and its value.
 */
public class CskeyItem {
    public String name;
    public int id;
    public int offset;
    public int length;
    public byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[Math.max(0, length)];
    }
}
