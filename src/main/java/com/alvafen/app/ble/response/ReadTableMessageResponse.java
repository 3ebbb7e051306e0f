/*
 * Immutable copy of one table row: a key and four int values set in the constructor, with no
 * meaning given to any of them here.
 */
package com.alvafen.app.ble.response;

/**
 * One row of a device table (scenes, schedules, associations): its key and four values.
 */
public class ReadTableMessageResponse extends MessageResponse {
    /**
     * No range check is made, so what each value means depends entirely on which table the row
     * came from.
     */
    private final int key;
    private final int value1;
    private final int value2;
    private final int value3;
    private final int value4;

    public ReadTableMessageResponse(int key, int value1, int value2, int value3, int value4) {
        this.key = key;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
    }

    public int getKey() {
        return key;
    }

    public int getValue1() {
        return value1;
    }

    public int getValue2() {
        return value2;
    }

    public int getValue3() {
        return value3;
    }

    public int getValue4() {
        return value4;
    }
}
