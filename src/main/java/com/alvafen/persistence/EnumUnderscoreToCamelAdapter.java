/*
 * Gson adapter that writes enum constants as UPPER_UNDERSCORE strings and reads them back into
 * UpperCamel constant names. For example, a constant named HighPriority is written as
 * "HIGH_PRIORITY", and reading "HIGH_PRIORITY" looks up HighPriority.
 */
package com.alvafen.persistence;

import com.google.common.base.CaseFormat;
import com.google.common.base.Enums;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EnumUnderscoreToCamelAdapter implements JsonSerializer<Enum>, JsonDeserializer<Enum> {

    @Override
    public Enum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        if (typeOfT instanceof Class) {
            Class clazz = (Class) typeOfT;
            if (clazz.isEnum()) {
                String enumName = CaseFormat.UPPER_UNDERSCORE.to(
                        CaseFormat.UPPER_CAMEL,
                        json.getAsString()
                );
                // An unknown name, or a target type that is not a plain enum Class, yields null
                // rather than an exception.
                return (Enum) Enums.getIfPresent(clazz, enumName).orNull();
            }
        }

        return null;
    }

    @Override
    public JsonElement serialize(Enum src,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {

        return new JsonPrimitive(CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, src.name()));
    }

}
