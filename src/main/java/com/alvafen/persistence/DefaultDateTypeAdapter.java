/*
 * Gson adapter for Date. It writes the first pattern in UTC and reads a JSON number as epoch
 * milliseconds. A string is tried against each pattern in turn, then as a number of milliseconds,
 * and a JsonParseException is thrown when nothing fits.
 */
package com.alvafen.persistence;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server writes them: ISO 8601 in UTC ("2020-05-04T10:20:30.123Z"). Reading also
 * takes the form without milliseconds, with a numeric offset, a plain date, or milliseconds since
 * the epoch.
 */
public class DefaultDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * Order matters: the first pattern that parses wins, and the first is also the written form.
     * Quoted 'Z' patterns take the text as UTC through the formatter's zone, while Z and XXX read
     * the offset from the text.
     */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    public DefaultDateTypeAdapter() {
    }

    /**
     * Each call builds a new SimpleDateFormat, so no formatter instance is shared between
     * concurrent uses.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over, so such text falls through to the next pattern.
        format.setLenient(false);
        return format;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(format(PATTERNS[0]).format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // JSON null here and a blank string below both give a null Date, not an error.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("The date should be a string value");
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        // A number such as 0 gives 1970-01-01T00:00:00.000Z.
        if (primitive.isNumber()) {
            return new Date(primitive.getAsLong());
        }
        String text = primitive.getAsString().trim();
        if (text.isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                // DateFormat.parse(String) may stop before the end of the text, so the last
                // pattern also accepts a date followed by other text.
                return format(pattern).parse(text);
            } catch (ParseException | IllegalArgumentException ignored) {
                // try the next form
            }
        }
        // Last resort: digits such as "1588587630123" are read as epoch milliseconds. Any other
        // text becomes a JsonParseException that carries the text.
        try {
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            throw new JsonParseException("Unparseable date: \"" + text + "\"", e);
        }
    }
}
