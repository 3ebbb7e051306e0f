package com.alvafen.app;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.ReplacementServers;

/**
 * Another phone signed in to the same account: it changes the account on the server (through
 * the server's own API), so the app under test receives the changes by its sync.
 */
public final class OtherPhone {

    private final String baseUrl;
    private final String token;

    /** Registers the account on the server and follows the link of its verification mail. */
    public static OtherPhone register(ReplacementServers servers, String email, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("first_name", "Test");
        user.addProperty("last_name", "User");
        call(servers.api().getUrl(), "POST", "/users", user, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(servers.api().verificationLink(email)).openConnection();
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return new OtherPhone(servers, email, password);
    }

    public OtherPhone(ReplacementServers servers, String email, String password) {
        baseUrl = servers.api().getUrl();
        token = logIn(baseUrl, email, password);
    }

    /** Signs in on the server (POST /sessions) and returns the session's token. */
    public static String logIn(String baseUrl, String email, String password) {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        return call(baseUrl, "POST", "/sessions", login, null).getAsJsonObject("credentials").get("auth_token").getAsString();
    }

    /** Creates an object (type: device, group, scene, controller, rab, notification) in the current location. */
    public OtherPhone create(String type, JsonObject data) {
        sendChange(baseUrl, token, change("create", type, data.get(type.equals("schedule") ? "schedule_id" : "avid").getAsLong(), data));
        return this;
    }

    /** One change of the account (action: create, update, delete), as POST /changes takes it. */
    public static JsonObject change(String action, String type, long avid, JsonObject data) {
        JsonObject change = new JsonObject();
        change.addProperty("action", action);
        change.addProperty("type", type);
        change.addProperty("avid", avid);
        change.add("data", data);
        return change;
    }

    /** Sends the change (POST /changes) with the session's token; returns the server's answer. */
    public static JsonObject sendChange(String baseUrl, String token, JsonObject change) {
        JsonArray changes = new JsonArray();
        changes.add(change);
        JsonObject body = new JsonObject();
        body.addProperty("updated_at", 0);
        body.add("changes", changes);
        return call(baseUrl, "POST", "/changes", body, token);
    }

    public static JsonObject hardware(long avid, String name, int productCode) {
        JsonObject item = new JsonObject();
        item.addProperty("avid", avid);
        item.addProperty("name", name);
        item.addProperty("vendor_code", 30);
        item.addProperty("product_code", productCode);
        item.addProperty("mac_address", String.format("00:11:22:33:%02X:%02X", (avid >> 8) & 0xff, avid & 0xff));
        return item;
    }

    public static JsonObject unit(long avid, String name) {
        JsonObject item = new JsonObject();
        item.addProperty("avid", avid);
        item.addProperty("name", name);
        return item;
    }

    /** Sends the request (with the token, when there is one) and returns the server's answer, which must be 200. */
    private static JsonObject call(String baseUrl, String method, String path, JsonObject body, String auth) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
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
                InputStream error = connection.getErrorStream();
                throw new AssertionError(method + " " + path + ": " + code + " "
                        + (error != null ? new String(error.readAllBytes(), StandardCharsets.UTF_8) : ""));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
