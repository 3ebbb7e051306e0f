/*
 * Stands for: the app's radar server (the host behind Environment.RADAR_URL), which collects the
 * log files and the diagnostic events (connections, scans, schedule repairs) the app uploads,
 * keyed by the device's Android id. This replacement runs on loopback and keeps what it receives
 * in memory, for tests to read back.
 *
 * Paths (the same as in com.alvafen.rest.RadarAPI):
 *   POST /devices/{androidId}/logs    body: [{...log data...}]
 *   POST /devices/{androidId}/events  body: [{"type": "connection", "created_at": ..., ...}]
 *   GET  /devices/{androidId}/logs, GET /devices/{androidId}/events   what was received
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RadarServer extends JsonHttp {

    /** Bodies larger than this are refused with 413, as the real server does with big logs. */
    public static final int MAX_BODY_BYTES = 2 * 1024 * 1024;

    private final Map<String, List<JsonObject>> logs = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> events = new LinkedHashMap<>();

    public RadarServer() {
        route("POST", "/devices/{androidId}/logs", r -> receive(r, logs));
        route("POST", "/devices/{androidId}/events", r -> receive(r, events));
        route("GET", "/devices/{androidId}/logs", r -> list(r, logs));
        route("GET", "/devices/{androidId}/events", r -> list(r, events));
    }

    private synchronized Response receive(Request request, Map<String, List<JsonObject>> store) {
        if (request.body.length > MAX_BODY_BYTES) throw new HttpError(413, "payload too large");
        JsonElement body = request.json();
        if (!body.isJsonArray()) throw new HttpError(400, "a JSON list is expected");
        List<JsonObject> received = store.computeIfAbsent(request.param("androidId"), k -> new ArrayList<>());
        for (JsonElement element : body.getAsJsonArray()) {
            if (!element.isJsonObject()) throw new HttpError(400, "list entries must be objects");
        }
        for (JsonElement element : body.getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject().deepCopy();
            entry.addProperty("received_at", System.currentTimeMillis());
            received.add(entry);
        }
        return Response.empty();
    }

    private synchronized Response list(Request request, Map<String, List<JsonObject>> store) {
        JsonArray answer = new JsonArray();
        for (JsonObject entry : store.getOrDefault(request.param("androidId"), new ArrayList<>())) answer.add(entry.deepCopy());
        return Response.json(answer);
    }

    /** The log uploads received from that device so far. */
    public synchronized List<JsonObject> logsOf(String androidId) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject entry : logs.getOrDefault(androidId, new ArrayList<>())) copy.add(entry.deepCopy());
        return copy;
    }

    /** The radar events received from that device so far. */
    public synchronized List<JsonObject> eventsOf(String androidId) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject entry : events.getOrDefault(androidId, new ArrayList<>())) copy.add(entry.deepCopy());
        return copy;
    }

    /** Every device that sent anything. */
    public synchronized List<String> devices() {
        List<String> devices = new ArrayList<>(logs.keySet());
        for (String id : events.keySet()) if (!devices.contains(id)) devices.add(id);
        return devices;
    }
}
