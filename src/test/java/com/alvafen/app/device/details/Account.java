package com.alvafen.app.device.details;

import com.alvafen.app.OtherPhone;
import com.alvafen.domain.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
        OtherPhone.sendChange(api.getUrl(), User.getInstance().getCredentials().getAuthenticationToken(),
                OtherPhone.change(action, type, data.get("avid").getAsLong(), data));
    }
}
