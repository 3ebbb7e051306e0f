package com.alvafen.app.changes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Another session of the same account (a second phone), talking to the server replacement through
 * its HTTP API: what it changes there reaches the app only through the app's sync.
 */
public final class OtherSession {
    private final String url;
    private final String token;

    public OtherSession(String url, String email, String password) {
        this.url = url;
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        token = call("POST", "/sessions", null, login).getAsJsonObject("credentials").get("auth_token").getAsString();
    }

    /** Sends one change ("create"/"update"/"delete" of a device, schedule, ...) of a location. */
    public JsonObject push(String action, String type, long locationAvid, long avid, JsonObject data) {
        JsonObject change = new JsonObject();
        change.addProperty("action", action);
        change.addProperty("type", type);
        change.addProperty("location_avid", locationAvid);
        change.addProperty("avid", avid);
        change.addProperty("mesh_active", true);
        change.add("data", data);
        JsonArray changes = new JsonArray();
        changes.add(change);
        JsonObject body = new JsonObject();
        body.addProperty("updated_at", 0);
        body.add("changes", changes);
        return call("POST", "/changes", token, body);
    }

    /** A dimmable bulb of the seeded catalogue (vendor 30, product 1) with this avid, name and MAC. */
    public static JsonObject bulb(long avid, long locationAvid, String name, String mac) {
        JsonObject device = new JsonObject();
        device.addProperty("avid", avid);
        device.addProperty("name", name);
        device.addProperty("location_avid", locationAvid);
        device.addProperty("mac_address", mac);
        device.addProperty("vendor_code", 30);
        device.addProperty("product_code", 1);
        JsonArray versions = new JsonArray();
        versions.add("2.1.0");
        device.add("versions", versions);
        return device;
    }

    private JsonObject call(String method, String path, String auth, JsonObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            if (auth != null) {
                connection.setRequestProperty("Authorization", "Token " + auth);
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new AssertionError(method + " " + path + " answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8.name())).getAsJsonObject();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
