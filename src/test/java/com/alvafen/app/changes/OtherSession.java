package com.alvafen.app.changes;

import com.alvafen.app.OtherPhone;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Another session of the same account (a second phone), talking to the server replacement through
 * its HTTP API: what it changes there reaches the app only through the app's sync.
 */
public final class OtherSession {
    private final String url;
    private final String token;

    public OtherSession(String url, String email, String password) {
        this.url = url;
        token = OtherPhone.logIn(url, email, password);
    }

    /** Sends one change ("create"/"update"/"delete" of a device, schedule, ...) of a location. */
    public JsonObject push(String action, String type, long locationAvid, long avid, JsonObject data) {
        JsonObject change = OtherPhone.change(action, type, avid, data);
        change.addProperty("location_avid", locationAvid);
        change.addProperty("mesh_active", true);
        return OtherPhone.sendChange(url, token, change);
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
}
