package com.alvafen.app.device.details;

import com.alvafen.domain.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.ApiServer;

/**
 * Test helper: puts products and items into the signed-in user's account on the server
 * replacement, as another phone of the same account would (POST /changes); the app's sync then
 * brings them in.
 */
public final class Account {
    private Account() {
    }

    public static JsonObject product(int vendor, int product, String name, String... features) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("vendor_code", vendor);
        json.addProperty("product_code", product);
        json.addProperty("vendor_name", "Test");
        json.addProperty("micro_controllers", 1);
        JsonArray list = new JsonArray();
        for (String feature : features) {
            list.add(feature);
        }
        json.add("features", list);
        json.add("configurations", new JsonArray());
        json.add("firmwares", new JsonArray());
        return json;
    }

    public static JsonObject hardware(long avid, String name, int vendor, int product, String mac) {
        JsonObject data = new JsonObject();
        data.addProperty("avid", avid);
        data.addProperty("name", name);
        data.addProperty("vendor_code", vendor);
        data.addProperty("product_code", product);
        data.addProperty("mac_address", mac);
        JsonArray versions = new JsonArray();
        versions.add("1.0.0");
        data.add("versions", versions);
        data.addProperty("mesh_status", "AVAILABLE");
        return data;
    }

    /** Creates an item (type "device", "controller", "rab") in the user's current location. */
    public static void create(ApiServer api, String type, JsonObject data) {
        change(api, "create", type, data);
    }

    /** Changes fields of an item of the user's current location, as the server's own reports do. */
    public static void update(ApiServer api, String type, JsonObject data) {
        change(api, "update", type, data);
    }

    private static void change(ApiServer api, String action, String type, JsonObject data) {
        JsonObject change = new JsonObject();
        change.addProperty("action", action);
        change.addProperty("type", type);
        change.addProperty("avid", data.get("avid").getAsLong());
        change.add("data", data);
        JsonArray changes = new JsonArray();
        changes.add(change);
        JsonObject body = new JsonObject();
        body.addProperty("updated_at", 0);
        body.add("changes", changes);
        post(api.getUrl() + "/changes", body);
    }

    private static void post(String url, JsonObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Token " + User.getInstance().getCredentials().getAuthenticationToken());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                InputStream error = connection.getErrorStream();
                throw new AssertionError("POST /changes: " + code + " "
                        + (error != null ? new String(error.readAllBytes(), StandardCharsets.UTF_8) : ""));
            }
            JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            connection.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
