package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.rating.AppData;
import com.alvafen.app.rating.AppDataSerializer_;
import com.alvafen.domain.Location;
import com.alvafen.rest.Products;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Finds the serializer that stores a kind of data: the locations, the products, the rating data;
 * any other class (the user) is stored as JSON of its exposed fields.
 */
public final class SerializerLocator {

    private SerializerLocator() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Serializer<T> getSerializerFor(Class<T> clazz) {
        Context context = AviOnApplication.getInstance();
        if (Location[].class.equals(clazz)) {
            return (Serializer<T>) LocationsSerializer_.getInstance_(context);
        }
        if (Products.class.equals(clazz)) {
            return (Serializer<T>) ProductsSerializer_.getInstance_(context);
        }
        if (AppData.class.equals(clazz)) {
            return (Serializer<T>) AppDataSerializer_.getInstance_(context);
        }
        return new ExposedFieldsSerializer<>(clazz);
    }

    /**
     * JSON of the fields marked {@code @Expose}; no text gives null.
     */
    static final class ExposedFieldsSerializer<T> implements Serializer<T> {

        private final Class<T> clazz;
        private final Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, new DefaultDateTypeAdapter())
                .create();

        ExposedFieldsSerializer(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public String serialize(T data) {
            return gson.toJson(data, clazz);
        }

        @Override
        public T deserialize(String data) {
            if (data == null || data.isEmpty()) {
                return null;
            }
            return gson.fromJson(data, clazz);
        }
    }
}
