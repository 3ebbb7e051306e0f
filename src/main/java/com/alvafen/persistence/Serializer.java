package com.alvafen.persistence;

/**
 * Turns stored data of type T into text and back.
 */
public interface Serializer<T> {

    String serialize(T data);

    /**
     * Null or missing text gives the serializer's empty value (which may be null).
     */
    T deserialize(String data);
}
