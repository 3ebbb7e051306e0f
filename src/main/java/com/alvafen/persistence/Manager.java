/*
 * Persists one value of type T under a key taken from its class, using the serializer that
 * SerializerLocator returns for that class. For Products.class, Class.toString gives the key
 * "class com.alvafen.rest.Products".
 */
package com.alvafen.persistence;

import com.alvafen.util.SecureStore;
import com.alvafen.util.SharedPreferencesUtils;

public abstract class Manager<T> {

    private Class<T> clazz;

    protected Manager(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Reads from the secure store when data is there. Old-format secure data is read and saved
     * again through save(), and shared-preference data is copied into the secure store when
     * non-null. In all three branches the content, possibly null, is passed to the serializer.
     */
    public T load() {
        String key = clazz.toString();
        if(SecureStore.Companion.hasSecureData(key)) {
            String content = SecureStore.Companion.load(key);
            Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
            return serializer.deserialize(content);
        } else if (SecureStore.Companion.hasOldSecureData(key)) {
            String content = SecureStore.Companion.load(key);
            if(content != null)
                SecureStore.Companion.save(key, content);
            Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
            return serializer.deserialize(content);
        } else {
            String content = SharedPreferencesUtils.loadPreference(key);
            if(content != null)
                SecureStore.Companion.save(key, content);
            Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
            return serializer.deserialize(content);
        }
    }

    /**
     * Only the secure store entry is removed; any shared-preference copy is not touched.
     */
    public void remove() {
        SecureStore.Companion.remove(clazz.toString());
    }

    /**
     * Synchronized, so concurrent saves on one manager do not interleave serialization and
     * storage.
     */
    public synchronized void save(T element) {
        Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
        String content = serializer.serialize(element);
        SecureStore.Companion.save(clazz.toString(), content);
    }

}
