package com.alvafen.domain;

import java.io.Serializable;

/**
 * Names an item unambiguously within a location: its type tag and its avi id (ids of different
 * kinds of items may coincide).
 */
public class ItemLocator implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Item.Tag tag;
    private final long key;

    public ItemLocator(Item.Tag tag, long key) {
        this.tag = tag;
        this.key = key;
    }

    public Item.Tag getTag() {
        return tag;
    }

    public long getKey() {
        return key;
    }

    public boolean isGroup() {
        return Item.Tag.GROUP.equals(tag);
    }

    public boolean isDevice() {
        return Item.Tag.DEVICE.equals(tag);
    }

    public boolean isScene() {
        return Item.Tag.SCENE.equals(tag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemLocator)) return false;
        ItemLocator that = (ItemLocator) o;
        return key == that.key && tag == that.tag;
    }

    @Override
    public int hashCode() {
        return 31 * (tag != null ? tag.hashCode() : 0) + (int) (key ^ (key >>> 32));
    }

    /**
     * For example "DEVICE-32897".
     */
    @Override
    public String toString() {
        return tag + "-" + key;
    }
}
