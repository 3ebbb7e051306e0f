/*
 * Stands for: the app's account and sync server (the host behind Environment.API_URL), for tests
 * and local runs on loopback. It keeps everything in memory: users (password, e-mail
 * verification), sessions (token, refresh token, expiry), each user's locations with their
 * devices, groups, scenes, controllers, RABs, schedules, countdowns and notifications, the log of
 * changes (each with a later timestamp than the one before), the product catalogue with firmware
 * files, uploaded pictures and the users' rating info. Every answer is computed from that state in
 * the JSON shape of the app's DTOs (com.alvafen.rest.*). The e-mail the real server sends on
 * registration is kept in an outbox here; its link is a call of this server
 * (GET /users/verify?token=...).
 *
 * Paths (the same as in com.alvafen.rest.RestAPI):
 *   POST /sessions, PUT /sessions (refresh), POST /users, GET /users/verify, GET /user,
 *   GET /products, GET /firmwares/{id}/image, GET /firmware-files/{id}, GET /pictures/{id},
 *   GET /changes?last_update=&more=, POST /changes/regenerate, POST /changes,
 *   POST /locations/{location}/{type}/{item}/image, GET /rating, PUT /rating
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ApiServer extends JsonHttp {

    /** How long a token is valid unless set otherwise. */
    public static final long DEFAULT_TOKEN_LIFETIME_MS = 24L * 3600 * 1000;

    /** The lists of a location in the answers, with the key of one entry in each. */
    private static final String[][] KINDS = {
            {"devices", "device", "avid"}, {"groups", "group", "avid"}, {"scenes", "scene", "avid"},
            {"controllers", "controller", "avid"}, {"rabs", "rab", "avid"}, {"schedules", "schedule", "schedule_id"},
            {"countdowns", "countdown", "id"}, {"notifications", "notification", "avid"}};

    /** Capabilities of an ordinary user, in the server's spelling. */
    private static final String[] USER_CAPABILITIES = {
            "DEVICE_CREATE", "DEVICE_CREATE_REMOTE", "DEVICE_EDITING", "DEVICE_EDITING_REMOTE", "DEVICE_SCHEDULING",
            "DEVICE_SCHEDULING_REMOTE", "DEVICE_COUNTDOWN", "DEVICE_COUNTDOWN_REMOTE", "DEVICE_UPGRADING", "DEVICE_CONTROL",
            "DEVICE_CONTROL_REMOTE", "GROUP_CREATE", "GROUP_CREATE_REMOTE", "GROUP_EDITING", "GROUP_EDITING_REMOTE",
            "GROUP_SCHEDULING", "GROUP_COUNTDOWN", "GROUP_CONTROL", "GROUP_CONTROL_REMOTE", "GROUP_REPAIR",
            "SCENE_CREATE", "SCENE_CREATE_REMOTE", "SCENE_EDITING", "SCENE_EDITING_REMOTE", "SCENE_SCHEDULING",
            "SCENE_COUNTDOWN", "SCENE_CONTROL", "SCENE_CONTROL_REMOTE", "SCENE_TRANSITION", "CONTROLLER_CREATE",
            "CONTROLLER_EDITING", "CONTROLLER_UPGRADING", "SCHEDULE_CREATE", "SCHEDULE_EDIT", "SCHEDULE_REPAIR",
            "FAVORITES", "LOGGING"};

    // region state

    static final class User {
        final long id;
        final String email;
        final String salt;
        final String passwordHash;
        final String firstName;
        final String lastName;
        final boolean marketingOptIn;
        boolean emailVerified;
        String verificationToken;
        String role = "user";
        final List<String> extraCapabilities = new ArrayList<>();
        long currentLocation;
        final List<Long> locations = new ArrayList<>();
        final List<LogEntry> log = new ArrayList<>();
        JsonObject ratingInfo;

        User(long id, String email, String salt, String passwordHash, String firstName, String lastName, boolean marketingOptIn) {
            this.id = id;
            this.email = email;
            this.salt = salt;
            this.passwordHash = passwordHash;
            this.firstName = firstName;
            this.lastName = lastName;
            this.marketingOptIn = marketingOptIn;
        }
    }

    static final class Session {
        final long userId;
        String token;
        String refreshToken;
        long expiresAt;

        Session(long userId) {
            this.userId = userId;
        }
    }

    /** A location: its own fields and, per kind, its objects by key. */
    static final class Location {
        final long avid;
        final JsonObject header = new JsonObject();
        final Map<String, Map<Long, JsonObject>> objects = new LinkedHashMap<>();

        Location(long avid) {
            this.avid = avid;
            header.addProperty("avid", avid);
            for (String[] kind : KINDS) {
                objects.put(kind[0], new LinkedHashMap<>());
            }
        }
    }

    /** One change of a user's account, as a LocationAction of the answers. */
    static final class LogEntry {
        final long timestamp;
        final JsonObject locationAction;

        LogEntry(long timestamp, JsonObject locationAction) {
            this.timestamp = timestamp;
            this.locationAction = locationAction;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> usersByEmail = new HashMap<>();
    private final Map<String, Session> sessionsByToken = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    private final Map<Long, Location> locations = new HashMap<>();
    private final Map<String, List<String>> outbox = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> firmwares = new LinkedHashMap<>();
    private final Map<Integer, byte[]> firmwareFiles = new HashMap<>();
    private final Map<Integer, String> announcedMd5 = new HashMap<>();
    private final Map<Integer, Integer> firmwareDownloads = new HashMap<>();
    private final List<JsonObject> products = new ArrayList<>();
    private final Map<Long, byte[]> pictures = new HashMap<>();
    private final JsonObject ratingConfig = new JsonObject();
    private final SecureRandom random = new SecureRandom();

    private long nextUserId = 1;
    private long nextLocationId = 1;
    private long nextPictureId = 1;
    private long lastTimestamp = 0;
    private long tokenLifetimeMs = DEFAULT_TOKEN_LIFETIME_MS;

    // endregion

    public ApiServer() {
        ratingConfig.addProperty("max_avg_time", 3000);
        ratingConfig.addProperty("min_success_connections", 10);
        ratingConfig.addProperty("min_days_app_use", 10);
        seedCatalogue();

        route("POST", "/sessions", this::createSession);
        route("PUT", "/sessions", this::updateSession);
        route("POST", "/users", this::createUser);
        route("GET", "/users/verify", this::verifyEmail);
        route("GET", "/user", this::fetchUser);
        route("GET", "/products", this::getProducts);
        route("GET", "/firmwares/{id}/image", this::getFirmwareImage);
        route("GET", "/firmware-files/{file}", this::getFirmwareFile);
        route("GET", "/pictures/{file}", this::getPicture);
        route("GET", "/changes", this::getChanges);
        route("POST", "/changes/regenerate", this::regenerateChanges);
        route("POST", "/changes", this::pushChanges);
        route("POST", "/locations/{location}/{type}/{item}/image", this::sendImage);
        route("GET", "/rating", this::getRating);
        route("PUT", "/rating", this::updateRating);
    }

    // region operator API (what an operator or a mail reader would do)

    /** The links mailed to this address so far, oldest first. */
    public synchronized List<String> mailsTo(String email) {
        List<String> mails = outbox.get(email.toLowerCase(Locale.US));
        return mails != null ? new ArrayList<>(mails) : new ArrayList<>();
    }

    /** The last verification link mailed to this address, or null. */
    public synchronized String verificationLink(String email) {
        List<String> mails = mailsTo(email);
        return mails.isEmpty() ? null : mails.get(mails.size() - 1);
    }

    public synchronized void setTokenLifetimeMs(long tokenLifetimeMs) {
        this.tokenLifetimeMs = tokenLifetimeMs;
    }

    /** Makes every token of the user expire now (the refresh tokens stay valid). */
    public synchronized void expireTokens(String email) {
        User user = userByEmail(email);
        for (Session session : sessionsByToken.values()) {
            if (session.userId == user.id) session.expiresAt = System.currentTimeMillis() - 1;
        }
    }

    /** Ends every session of the user: its tokens and refresh tokens become unknown. */
    public synchronized void revokeSessions(String email) {
        User user = userByEmail(email);
        sessionsByToken.values().removeIf(s -> s.userId == user.id);
        sessionsByRefresh.values().removeIf(s -> s.userId == user.id);
    }

    /** Adds a product to the catalogue; its firmwares list may be empty. */
    public synchronized void addProduct(JsonObject product) {
        products.add(product.deepCopy());
    }

    /**
     * Adds a firmware file to a product of the catalogue and returns its id; the product's
     * "firmwares" list gets the entry.
     */
    public synchronized int addFirmware(int vendorCode, int productCode, int microcontrollerId, String version, byte[] file) {
        JsonObject product = findProduct(vendorCode, productCode);
        if (product == null) throw new IllegalArgumentException("no product " + vendorCode + "/" + productCode);
        int id = firmwares.size() + 1;
        JsonObject firmware = new JsonObject();
        firmware.addProperty("id", id);
        firmware.addProperty("version", version);
        firmware.addProperty("microcontroller_id", microcontrollerId);
        firmware.addProperty("main", microcontrollerId == 0);
        firmwares.put(id, firmware);
        firmwareFiles.put(id, file.clone());
        product.getAsJsonArray("firmwares").add(firmware);
        return id;
    }

    /** Gives the user a capability beyond an ordinary user's (in the server's spelling, e.g. INSTALLER or RATE_APP), sent from the next answer on. */
    public synchronized void grantCapability(String email, String capability) {
        User user = userByEmail(email);
        if (!user.extraCapabilities.contains(capability)) user.extraCapabilities.add(capability);
    }

    /** The rating configuration every user gets with the rating info. */
    public synchronized void setRatingConfig(int maxAvgTime, int minSuccessConnections, int minDaysAppUse) {
        ratingConfig.addProperty("max_avg_time", maxAvgTime);
        ratingConfig.addProperty("min_success_connections", minSuccessConnections);
        ratingConfig.addProperty("min_days_app_use", minDaysAppUse);
    }

    /** The rating info the user's app last sent, or null. */
    public synchronized JsonObject ratingInfo(String email) {
        JsonObject info = userByEmail(email).ratingInfo;
        return info != null ? info.deepCopy() : null;
    }

    /**
     * Makes the link answer give this MD5 for the firmware instead of its file's (as for a file
     * damaged on the way); null gives the file's own again.
     */
    public synchronized void announceFirmwareMd5(int id, String md5) {
        if (md5 == null) announcedMd5.remove(id);
        else announcedMd5.put(id, md5);
    }

    /** How many times the firmware's file was downloaded. */
    public synchronized int firmwareDownloads(int id) {
        return firmwareDownloads.getOrDefault(id, 0);
    }

    /** A copy of the user's location with that avid, in the answers' shape, or null. */
    public synchronized JsonObject location(String email, long locationAvid) {
        User user = userByEmail(email);
        if (!user.locations.contains(locationAvid)) return null;
        return fullLocation(locations.get(locationAvid), "create", false);
    }

    /** A copy of one object (kind: devices, groups, scenes, ...) of a user's location, or null. */
    public synchronized JsonObject object(String email, long locationAvid, String kind, long key) {
        User user = userByEmail(email);
        if (!user.locations.contains(locationAvid)) return null;
        JsonObject object = locations.get(locationAvid).objects.get(kind).get(key);
        return object != null ? object.deepCopy() : null;
    }

    public synchronized long currentLocation(String email) {
        return userByEmail(email).currentLocation;
    }

    /** How many changes the user's log holds. */
    public synchronized int changeCount(String email) {
        return userByEmail(email).log.size();
    }

    // endregion

    // region helpers

    private long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String expirationText(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private User userByEmail(String email) {
        Long id = email != null ? usersByEmail.get(email.toLowerCase(Locale.US)) : null;
        if (id == null) throw new IllegalArgumentException("no user " + email);
        return users.get(id);
    }

    private JsonObject findProduct(int vendorCode, int productCode) {
        for (JsonObject product : products) {
            if (product.get("vendor_code").getAsInt() == vendorCode && product.get("product_code").getAsInt() == productCode) {
                return product;
            }
        }
        return null;
    }

    /** The user of the request's "Authorization: Token ..." header; 401 otherwise. */
    private User authorized(Request request) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("Token ")) throw new HttpError(401, "not authorized");
        Session session = sessionsByToken.get(header.substring("Token ".length()).trim());
        if (session == null) throw new HttpError(401, "unknown token");
        if (session.expiresAt < System.currentTimeMillis()) throw new HttpError(401, "token expired");
        return users.get(session.userId);
    }

    private Session newSession(User user) {
        Session session = new Session(user.id);
        session.token = newToken();
        session.refreshToken = newToken();
        session.expiresAt = System.currentTimeMillis() + tokenLifetimeMs;
        sessionsByToken.put(session.token, session);
        sessionsByRefresh.put(session.refreshToken, session);
        return session;
    }

    private JsonObject credentials(User user, Session session) {
        JsonObject credentials = new JsonObject();
        if (session != null) {
            credentials.addProperty("auth_token", session.token);
            credentials.addProperty("refresh_token", session.refreshToken);
            credentials.addProperty("expiration_date", expirationText(session.expiresAt));
        }
        credentials.addProperty("role", user.role);
        credentials.addProperty("email_verified", user.emailVerified);
        credentials.addProperty("email_verification", user.emailVerified ? "no" : "mandatory");
        credentials.addProperty("phone_verified", false);
        credentials.addProperty("phone_verification", "no");
        JsonArray capabilities = new JsonArray();
        for (String capability : USER_CAPABILITIES) capabilities.add(capability);
        for (String capability : user.extraCapabilities) capabilities.add(capability);
        credentials.add("capabilities", capabilities);
        return credentials;
    }

    private long latestTimestamp(User user) {
        return user.log.isEmpty() ? 0 : user.log.get(user.log.size() - 1).timestamp;
    }

    private Location newLocation(User user, long requestedAvid, String name) {
        long avid = requestedAvid > 0 && !locations.containsKey(requestedAvid) ? requestedAvid : nextLocationId;
        while (locations.containsKey(avid)) avid++;
        nextLocationId = Math.max(nextLocationId, avid + 1);
        Location location = new Location(avid);
        location.header.addProperty("name", name);
        location.header.addProperty("timezone", 0);
        location.header.addProperty("dst", 0);
        location.header.addProperty("passphrase", newToken().substring(0, 16));
        locations.put(avid, location);
        user.locations.add(avid);
        if (user.currentLocation == 0) user.currentLocation = avid;
        return location;
    }

    private JsonObject locationBody(Location location) {
        JsonObject body = location.header.deepCopy();
        for (String[] kind : KINDS) body.add(kind[0], new JsonArray());
        return body;
    }

    /** The whole location, every object with the given action. */
    private JsonObject fullLocation(Location location, String action, boolean regenerated) {
        JsonObject body = locationBody(location);
        if (regenerated) body.addProperty("regenerated_at", lastTimestamp);
        for (String[] kind : KINDS) {
            JsonArray list = body.getAsJsonArray(kind[0]);
            for (JsonObject object : location.objects.get(kind[0]).values()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("action", action);
                entry.add(kind[1], object.deepCopy());
                list.add(entry);
            }
        }
        JsonObject locationAction = new JsonObject();
        locationAction.addProperty("action", action);
        locationAction.add("location", body);
        return locationAction;
    }

    private void log(User user, JsonObject locationAction) {
        user.log.add(new LogEntry(nextTimestamp(), locationAction));
    }

    /** Logs one object's change as an update of its location. */
    private void logObject(User user, Location location, String[] kind, String action, JsonObject object) {
        JsonObject body = locationBody(location);
        JsonObject entry = new JsonObject();
        entry.addProperty("action", action);
        entry.add(kind[1], object.deepCopy());
        body.getAsJsonArray(kind[0]).add(entry);
        JsonObject locationAction = new JsonObject();
        locationAction.addProperty("action", "update");
        locationAction.add("location", body);
        log(user, locationAction);
    }

    private JsonArray changesSince(User user, long since) {
        JsonArray changes = new JsonArray();
        for (LogEntry entry : user.log) {
            if (entry.timestamp > since) changes.add(entry.locationAction.deepCopy());
        }
        return changes;
    }

    private JsonArray snapshot(User user, boolean regenerated) {
        JsonArray changes = new JsonArray();
        for (long avid : user.locations) changes.add(fullLocation(locations.get(avid), "create", regenerated));
        return changes;
    }

    private static String[] kindOfType(String type) {
        for (String[] kind : KINDS) {
            if (kind[1].equals(type)) return kind;
        }
        return null;
    }

    private static long keyOf(String[] kind, JsonObject data, long fallback) {
        JsonElement key = data.get(kind[2]);
        if (key != null && key.isJsonPrimitive() && key.getAsJsonPrimitive().isNumber()) return key.getAsLong();
        return fallback;
    }

    /** Merges an update into a stored object: the state by feature, members by avid, targets by index. */
    private static void merge(JsonObject stored, JsonObject update) {
        for (Map.Entry<String, JsonElement> field : update.entrySet()) {
            String name = field.getKey();
            JsonElement value = field.getValue();
            if ("state".equals(name) && value.isJsonArray() && stored.has("state") && stored.get("state").isJsonArray()) {
                stored.add("state", mergeList(stored.getAsJsonArray("state"), value.getAsJsonArray(), "feature", false));
            } else if ("members".equals(name) && value.isJsonArray() && stored.has("members") && stored.get("members").isJsonArray()) {
                stored.add("members", mergeList(stored.getAsJsonArray("members"), value.getAsJsonArray(), "avid", true));
            } else if ("targets".equals(name) && value.isJsonObject()) {
                JsonArray one = new JsonArray();
                one.add(value);
                stored.add("targets", stored.has("targets") && stored.get("targets").isJsonArray()
                        ? mergeList(stored.getAsJsonArray("targets"), one, "index", false) : one);
            } else if ("targets".equals(name) && value.isJsonArray() && stored.has("targets") && stored.get("targets").isJsonArray()) {
                stored.add("targets", mergeList(stored.getAsJsonArray("targets"), value.getAsJsonArray(), "index", false));
            } else if ("configuration".equals(name) && value.isJsonObject() && stored.has(name) && stored.get(name).isJsonObject()) {
                for (Map.Entry<String, JsonElement> c : value.getAsJsonObject().entrySet()) {
                    stored.getAsJsonObject(name).add(c.getKey(), c.getValue().deepCopy());
                }
            } else if (value.isJsonNull()) {
                stored.remove(name);
            } else {
                stored.add(name, value.deepCopy());
            }
        }
    }

    /** Replaces entries with the same key, appends new ones; with actions, "remove" drops the entry. */
    private static JsonArray mergeList(JsonArray stored, JsonArray update, String key, boolean withActions) {
        Map<String, JsonObject> byKey = new LinkedHashMap<>();
        for (JsonElement e : stored) {
            if (e.isJsonObject()) byKey.put(String.valueOf(e.getAsJsonObject().get(key)), e.getAsJsonObject());
        }
        for (JsonElement e : update) {
            if (!e.isJsonObject()) continue;
            JsonObject entry = e.getAsJsonObject().deepCopy();
            String k = String.valueOf(entry.get(key));
            if (withActions && entry.has("action") && "remove".equals(entry.get("action").getAsString())) {
                byKey.remove(k);
            } else {
                if (withActions) entry.addProperty("action", "add");
                byKey.put(k, entry);
            }
        }
        JsonArray merged = new JsonArray();
        for (JsonObject entry : byKey.values()) merged.add(entry);
        return merged;
    }

    private void seedCatalogue() {
        addProduct(product("Dimmable bulb", 30, 1, new String[]{"ON_OFF", "DIM", "SCHEDULING", "GROUPING", "SCENES", "CLOCK"}));
        addProduct(product("Tunable white downlight", 30, 2, new String[]{"ON_OFF", "DIM", "WHITE", "CCT_2700_5000", "TRIM", "SCHEDULING", "SCHEDULING_V2", "GROUPING", "SCENES", "CLOCK"}));
        addProduct(product("Colour strip", 30, 3, new String[]{"ON_OFF", "DIM", "RGB", "RGBW", "COLOR", "SCHEDULING", "GROUPING", "SCENES", "CLOCK"}));
        addProduct(product("Wall controller", 30, 16, new String[]{"CONTROLLER", "MULTIPLE_CONTROLLER", "CUSTOM_ASSOCIATION"}));
        addProduct(product("Motion sensor", 30, 17, new String[]{"CONTROLLER", "MOTION_SENSOR"}));
        addProduct(product("Remote access bridge", 30, 32, new String[]{"GATEWAY"}));
        addFirmware(30, 1, 0, "2.1.0", firmwareBytes(30, 1, "2.1.0"));
        addFirmware(30, 2, 0, "3.0.4", firmwareBytes(30, 2, "3.0.4"));
    }

    private static JsonObject product(String name, int vendorCode, int productCode, String[] features) {
        JsonObject product = new JsonObject();
        product.addProperty("name", name);
        product.addProperty("vendor_code", vendorCode);
        product.addProperty("product_code", productCode);
        product.addProperty("vendor_name", "Vendor");
        product.addProperty("micro_controllers", 1);
        JsonArray featureList = new JsonArray();
        for (String feature : features) featureList.add(feature);
        product.add("features", featureList);
        product.add("configurations", new JsonArray());
        product.add("firmwares", new JsonArray());
        return product;
    }

    /** A firmware file with a header naming the product and version, then filler. */
    private static byte[] firmwareBytes(int vendorCode, int productCode, String version) {
        byte[] header = ("FW " + vendorCode + "-" + productCode + " " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] file = new byte[4096];
        System.arraycopy(header, 0, file, 0, header.length);
        for (int i = header.length; i < file.length; i++) file[i] = (byte) (i * 31 + productCode);
        return file;
    }

    // endregion

    // region accounts and sessions

    private synchronized Response createSession(Request request) {
        JsonObject body = request.jsonObject();
        String email = body.has("email") && !body.get("email").isJsonNull() ? body.get("email").getAsString().trim().toLowerCase(Locale.US) : "";
        String password = body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : "";
        Long id = usersByEmail.get(email);
        if (id == null) throw new HttpError(401, "invalid e-mail or password");
        User user = users.get(id);
        if (!user.passwordHash.equals(sha256(user.salt + password))) throw new HttpError(401, "invalid e-mail or password");
        Session session = newSession(user);
        JsonObject answer = new JsonObject();
        answer.addProperty("updated_at", latestTimestamp(user));
        answer.addProperty("current_location", user.currentLocation);
        answer.add("credentials", credentials(user, session));
        return Response.json(answer);
    }

    /** New token and refresh token for the refresh token sent as "Authorization: RefreshToken ...". */
    private synchronized Response updateSession(Request request) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("RefreshToken ")) throw new HttpError(401, "refresh token required");
        Session old = sessionsByRefresh.remove(header.substring("RefreshToken ".length()).trim());
        if (old == null) throw new HttpError(401, "unknown refresh token");
        sessionsByToken.remove(old.token);
        User user = users.get(old.userId);
        Session session = newSession(user);
        JsonObject answer = new JsonObject();
        answer.addProperty("updated_at", latestTimestamp(user));
        answer.addProperty("current_location", user.currentLocation);
        answer.add("credentials", credentials(user, session));
        return Response.json(answer);
    }

    private synchronized Response createUser(Request request) {
        JsonObject body = request.jsonObject();
        String email = body.has("email") && !body.get("email").isJsonNull() ? body.get("email").getAsString().trim().toLowerCase(Locale.US) : "";
        String password = body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : "";
        if (!email.contains("@")) throw new HttpError(422, "invalid e-mail");
        if (password.length() < 4) throw new HttpError(422, "password too short");
        if (usersByEmail.containsKey(email)) throw new HttpError(422, "e-mail already registered");
        String salt = newToken();
        User user = new User(nextUserId++, email, salt, sha256(salt + password),
                body.has("first_name") && !body.get("first_name").isJsonNull() ? body.get("first_name").getAsString() : "",
                body.has("last_name") && !body.get("last_name").isJsonNull() ? body.get("last_name").getAsString() : "",
                body.has("marketing_opt_in") && !body.get("marketing_opt_in").isJsonNull() && body.get("marketing_opt_in").getAsBoolean());
        users.put(user.id, user);
        usersByEmail.put(email, user.id);
        Location home = newLocation(user, 0, "Home");
        log(user, fullLocation(home, "create", false));
        user.verificationToken = newToken();
        outbox.computeIfAbsent(email, k -> new ArrayList<>()).add(getUrl() + "/users/verify?token=" + user.verificationToken);
        Session session = newSession(user);
        JsonObject answer = new JsonObject();
        answer.addProperty("updated_at", latestTimestamp(user));
        answer.addProperty("current_location", user.currentLocation);
        answer.add("credentials", credentials(user, session));
        JsonObject userJson = new JsonObject();
        userJson.addProperty("id", user.id);
        answer.add("user", userJson);
        return Response.json(answer);
    }

    /** The link of the verification mail. */
    private synchronized Response verifyEmail(Request request) {
        String token = request.query.get("token");
        for (User user : users.values()) {
            if (token != null && token.equals(user.verificationToken)) {
                user.emailVerified = true;
                user.verificationToken = null;
                return Response.bytes("text/plain; charset=utf-8", ("E-mail " + user.email + " verified.").getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new HttpError(404, "unknown or used verification link");
    }

    private synchronized Response fetchUser(Request request) {
        User user = authorized(request);
        JsonObject answer = new JsonObject();
        answer.addProperty("email", user.email);
        answer.add("credentials", credentials(user, null));
        return Response.json(answer);
    }

    // endregion

    // region catalogue, firmware, pictures, rating

    private synchronized Response getProducts(Request request) {
        authorized(request);
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject product : products) list.add(product.deepCopy());
        answer.add("products", list);
        return Response.json(answer);
    }

    private synchronized Response getFirmwareImage(Request request) {
        authorized(request);
        int id = (int) request.longParam("id");
        byte[] file = firmwareFiles.get(id);
        if (file == null) throw new HttpError(404, "no firmware " + id);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("url", getUrl() + "/firmware-files/" + id + ".img");
        answer.addProperty("md5", announcedMd5.getOrDefault(id, md5(file)));
        return Response.json(answer);
    }

    /** The firmware file itself; the link is given out by getFirmwareImage, so it needs no token. */
    private synchronized Response getFirmwareFile(Request request) {
        String name = request.param("file");
        int id;
        try {
            id = Integer.parseInt(name.replaceFirst("\\.img$", ""));
        } catch (NumberFormatException e) {
            throw new HttpError(404, "no such file");
        }
        byte[] file = firmwareFiles.get(id);
        if (file == null) throw new HttpError(404, "no such file");
        firmwareDownloads.merge(id, 1, Integer::sum);
        return Response.bytes("application/octet-stream", file.clone());
    }

    private synchronized Response getPicture(Request request) {
        String name = request.param("file");
        long id;
        try {
            id = Long.parseLong(name.replaceFirst("\\.jpg$", ""));
        } catch (NumberFormatException e) {
            throw new HttpError(404, "no such picture");
        }
        byte[] picture = pictures.get(id);
        if (picture == null) throw new HttpError(404, "no such picture");
        return Response.bytes("image/jpeg", picture.clone());
    }

    private synchronized Response getRating(Request request) {
        User user = authorized(request);
        JsonObject answer = new JsonObject();
        answer.add("rating_config", ratingConfig.deepCopy());
        JsonObject info = user.ratingInfo;
        if (info == null) {
            info = new JsonObject();
            info.addProperty("rate_status", "under_review");
            info.addProperty("rating", 0);
            info.addProperty("days", 0);
        }
        answer.add("rating_info", info.deepCopy());
        return Response.json(answer);
    }

    private synchronized Response updateRating(Request request) {
        User user = authorized(request);
        JsonObject body = request.jsonObject();
        if (!body.has("rate_status")) throw new HttpError(400, "rate_status missing");
        user.ratingInfo = body.deepCopy();
        return Response.empty();
    }

    // endregion

    // region sync

    private JsonObject changesAnswer(User user, JsonArray changes) {
        JsonObject answer = new JsonObject();
        answer.addProperty("updated_at", latestTimestamp(user));
        answer.addProperty("current_location", user.currentLocation);
        answer.addProperty("more", 0);
        answer.addProperty("delay", 0);
        answer.add("changes", changes);
        return answer;
    }

    /** Everything (last_update 0) or the changes after last_update. */
    private synchronized Response getChanges(Request request) {
        User user = authorized(request);
        long since = request.longQuery("last_update", 0);
        return Response.json(changesAnswer(user, since <= 0 ? snapshot(user, false) : changesSince(user, since)));
    }

    /** The whole account again, marked as regenerated so the app replaces what it has. */
    private synchronized Response regenerateChanges(Request request) {
        User user = authorized(request);
        nextTimestamp();
        return Response.json(changesAnswer(user, snapshot(user, true)));
    }

    private synchronized Response pushChanges(Request request) {
        User user = authorized(request);
        JsonObject body = request.jsonObject();
        long since = body.has("updated_at") ? body.get("updated_at").getAsLong() : 0;
        JsonElement changes = body.get("changes");
        if (changes == null || !changes.isJsonArray()) throw new HttpError(400, "changes missing");
        // Checked whole before anything is applied, so a bad push changes nothing.
        for (JsonElement change : changes.getAsJsonArray()) validate(user, change);
        for (JsonElement change : changes.getAsJsonArray()) apply(user, change.getAsJsonObject());
        JsonObject answer = new JsonObject();
        answer.addProperty("updated_at", latestTimestamp(user));
        answer.add("changes", changesSince(user, since));
        return Response.json(answer);
    }

    private void validate(User user, JsonElement element) {
        if (!element.isJsonObject()) throw new HttpError(400, "a change must be an object");
        JsonObject change = element.getAsJsonObject();
        String action = string(change, "action");
        String type = string(change, "type");
        if (!"create".equals(action) && !"update".equals(action) && !"delete".equals(action)) {
            throw new HttpError(400, "bad action " + action);
        }
        if (!"location".equals(type) && kindOfType(type) == null) throw new HttpError(400, "bad type " + type);
        if (change.has("data") && !change.get("data").isJsonObject()) throw new HttpError(400, "data must be an object");
        if ("location".equals(type) && "create".equals(action)) return;
        long locationAvid = locationOfChange(user, change);
        if (!user.locations.contains(locationAvid)) throw new HttpError(404, "unknown location " + locationAvid);
        if (kindOfType(type) != null && !"create".equals(action)) {
            String[] kind = kindOfType(type);
            long key = keyOf(kind, data(change), change.has("avid") ? change.get("avid").getAsLong() : 0);
            Map<Long, JsonObject> objects = locations.get(locationAvid).objects.get(kind[0]);
            if (!objects.containsKey(key) && "update".equals(action)) throw new HttpError(404, "unknown " + type + " " + key);
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static JsonObject data(JsonObject change) {
        return change.has("data") && change.get("data").isJsonObject() ? change.getAsJsonObject("data") : new JsonObject();
    }

    private long locationOfChange(User user, JsonObject change) {
        long avid = change.has("location_avid") ? change.get("location_avid").getAsLong() : 0;
        if ("location".equals(string(change, "type")) && change.has("avid")) avid = change.get("avid").getAsLong();
        return avid > 0 ? avid : user.currentLocation;
    }

    private void apply(User user, JsonObject change) {
        String action = string(change, "action");
        String type = string(change, "type");
        JsonObject data = data(change).deepCopy();
        if ("location".equals(type)) {
            applyLocation(user, change, action, data);
            return;
        }
        String[] kind = kindOfType(type);
        Location location = locations.get(locationOfChange(user, change));
        Map<Long, JsonObject> objects = location.objects.get(kind[0]);
        long key = keyOf(kind, data, change.has("avid") ? change.get("avid").getAsLong() : 0);
        data.addProperty(kind[2], key);
        if ("delete".equals(action)) {
            JsonObject removed = objects.remove(key);
            JsonObject stub = new JsonObject();
            stub.addProperty(kind[2], key);
            if (removed != null && removed.has("target_avid")) stub.add("target_avid", removed.get("target_avid"));
            if (removed != null && removed.has("target_type")) stub.add("target_type", removed.get("target_type"));
            logObject(user, location, kind, "delete", stub);
            return;
        }
        if (!"countdowns".equals(kind[0]) && !"schedules".equals(kind[0]) && !"notifications".equals(kind[0])) {
            data.addProperty("location_avid", location.avid);
        }
        JsonObject stored = objects.get(key);
        String loggedAction = action;
        if (stored == null) {
            // A create, or an update of a countdown/schedule/notification that the server lacks.
            stored = new JsonObject();
            objects.put(key, stored);
            loggedAction = "create";
        }
        merge(stored, data);
        JsonObject logged = stored;
        if ("update".equals(loggedAction) && data.has("members")) {
            // The feed tells the members' changes (add, update, remove) as pushed, not the whole list.
            logged = stored.deepCopy();
            logged.add("members", data.get("members"));
        }
        logObject(user, location, kind, loggedAction, logged);
    }

    private void applyLocation(User user, JsonObject change, String action, JsonObject data) {
        if ("create".equals(action)) {
            long requested = change.has("avid") ? change.get("avid").getAsLong() : 0;
            String name = data.has("name") && !data.get("name").isJsonNull() ? data.get("name").getAsString() : "Location";
            Location location = newLocation(user, requested, name);
            data.remove("avid");
            merge(location.header, data);
            JsonObject locationAction = fullLocation(location, "create", false);
            if (requested > 0 && requested != location.avid) {
                locationAction.getAsJsonObject("location").addProperty("temp_avid", requested);
            }
            log(user, locationAction);
            return;
        }
        Location location = locations.get(locationOfChange(user, change));
        if ("delete".equals(action)) {
            locations.remove(location.avid);
            user.locations.remove(location.avid);
            if (user.currentLocation == location.avid) user.currentLocation = user.locations.isEmpty() ? 0 : user.locations.get(0);
            JsonObject body = locationBody(location);
            JsonObject locationAction = new JsonObject();
            locationAction.addProperty("action", "delete");
            locationAction.add("location", body);
            log(user, locationAction);
            return;
        }
        data.remove("avid");
        merge(location.header, data);
        JsonObject locationAction = new JsonObject();
        locationAction.addProperty("action", "update");
        locationAction.add("location", locationBody(location));
        log(user, locationAction);
    }

    /** A picture of an item: kept, served under /pictures, and set as the item's thumbnail. */
    private synchronized Response sendImage(Request request) {
        User user = authorized(request);
        long locationAvid = request.longParam("location");
        long itemAvid = request.longParam("item");
        String type = request.param("type");
        String kindName = "devices".equals(type) || "groups".equals(type) || "scenes".equals(type) ? type : null;
        if (kindName == null) throw new HttpError(400, "bad picture type " + type);
        if (!user.locations.contains(locationAvid)) throw new HttpError(404, "unknown location " + locationAvid);
        Location location = locations.get(locationAvid);
        JsonObject item = location.objects.get(kindName).get(itemAvid);
        if (item == null && "devices".equals(kindName)) {
            // Controllers and RABs are sent as devices too.
            for (String other : new String[]{"controllers", "rabs"}) {
                if (location.objects.get(other).containsKey(itemAvid)) {
                    kindName = other;
                    item = location.objects.get(other).get(itemAvid);
                }
            }
        }
        if (item == null) throw new HttpError(404, "unknown item " + itemAvid);
        JsonObject body = request.jsonObject();
        byte[] picture;
        try {
            picture = Base64.getMimeDecoder().decode(body.get("image").getAsString());
        } catch (RuntimeException e) {
            throw new HttpError(400, "image must be Base64");
        }
        long pictureId = nextPictureId++;
        pictures.put(pictureId, picture);
        item.addProperty("thumbnail", getUrl() + "/pictures/" + pictureId + ".jpg");
        String[] kind = null;
        for (String[] k : KINDS) if (k[0].equals(kindName)) kind = k;
        logObject(user, location, kind, "update", item);
        long since = body.has("updated_at") ? body.get("updated_at").getAsLong() : 0;
        JsonObject answer = new JsonObject();
        answer.addProperty("updated_at", latestTimestamp(user));
        answer.add("changes", changesSince(user, since));
        return Response.json(answer);
    }

    // endregion
}
