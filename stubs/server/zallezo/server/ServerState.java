package zallezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * In-memory state of the replacement REST server (users, sessions, zallezos, pictures,
 * subscriptions, notifications, logs) and the rules that compute every answer from it.
 * Each public method answers one route and is called under the server's single lock; it returns
 * the "response" value or throws {@link ApiError} with the code the app knows.
 */
final class ServerState {

    private static final Logger LOG = Logger.getLogger("zallezo.server");

    /** An error answer: {"ok":false,"error":{"code":code,"reason":message}}. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    static final class User {
        final String id;
        final JsonObject data = new JsonObject();
        String salt;
        String passHash;
        String parseId;
        double[] lastLocation;
        /** Received zallezo codes, in subscription order, with the user's own title ("" = none). */
        final LinkedHashMap<String, String> received = new LinkedHashMap<>();
        final LinkedHashSet<String> favorites = new LinkedHashSet<>();
        final List<JsonObject> notifications = new ArrayList<>();

        User(String id) {
            this.id = id;
        }

        boolean isAnonymous() {
            return "anonymous_user".equals(str(data, "authdata"));
        }
    }

    static final class Zallezo {
        final JsonObject data = new JsonObject();
        boolean deleted;
        /** Code of the building a flat zallezo was made from, if any. */
        String building;
    }

    static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;
    private static final long NOTIFICATION_LIFETIME = 30L * 24 * 3600 * 1000;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final List<String> USER_WHITELIST = List.of("name", "city", "countrycode");
    /** Public address fields, narrowest first, with the distance (m) over which each is shared. */
    private static final String[] GEO_FIELDS = {"road_name", "landmark", "sublocality", "postal_code",
            "locality", "city", "state", "country", "countrycode"};
    private static final double[] GEO_RADIUS = {150, 150, 2000, 2000, 10000, 25000, 300000, 2000000, 2000000};
    private static final double[] GEO_ZOOM = {17, 17, 15, 14, 13, 12, 7, 5, 5};

    private final String mBaseUrl;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    /** Every zallezo ever created by code; deleted ones stay so that no code is issued twice. */
    private final Map<String, Zallezo> mZipprs = new LinkedHashMap<>();
    private final Map<String, byte[]> mMedia = new HashMap<>();
    private final Map<String, List<JsonObject>> mSearchTokens = new HashMap<>();
    private final Map<String, String[]> mVerifyTokens = new HashMap<>();
    private final Map<String, String> mResetTokens = new HashMap<>();
    final List<JsonObject> mTransactions = new ArrayList<>();
    final List<JsonObject> mFeedback = new ArrayList<>();
    final List<JsonObject> mShares = new ArrayList<>();
    final List<String> mLoggedOutInstallations = new ArrayList<>();
    private long mLastTime;

    ServerState(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    // ---- sessions --------------------------------------------------------------------------

    /** The user of a valid token, or 1001 (the only case the app logs out on). */
    User requireUser(String token) {
        User user = optionalUser(token);
        if (user == null) {
            throw new ApiError(1001, "Invalid session token");
        }
        return user;
    }

    User optionalUser(String token) {
        String id = token == null ? null : mSessions.get(token);
        return id == null ? null : mUsers.get(id);
    }

    private String newSession(User user) {
        String token = randomId(32);
        mSessions.put(token, user.id);
        return token;
    }

    private void revokeSessions(User user) {
        mSessions.values().removeIf(user.id::equals);
    }

    // ---- users ----------------------------------------------------------------------------

    JsonObject register(JsonObject b) {
        String email = lower(str(b, "username"));
        // Not sent by the app either: a phone number and no username makes a user of a phone
        // number alone, with no email (as phone sign-ups made them); the app asks him for one.
        // His password and name are checked as anyone's (the address is a reserved .invalid one).
        boolean phoneOnly = email == null && !digits(str(b, "phone_number")).isEmpty();
        checkAccount(phoneOnly ? "phone-user@phone.invalid" : email, str(b, "password"), str(b, "name"), null);
        User user = newUser();
        setAccount(user, email, str(b, "password"), str(b, "name"), bool(b, "email_verified"));
        if (phoneOnly) {
            user.data.remove("username");
            user.data.remove("email");
        }
        String cc = str(b, "countrycode");
        if (!isEmpty(cc)) {
            user.data.addProperty("countrycode", cc.toUpperCase(Locale.ROOT));
        }
        // Not sent by the app; lets a user be given a phone number for phone login.
        String phone = digits(str(b, "phone_number"));
        if (!phone.isEmpty()) {
            user.data.addProperty("phone_number", phone);
        }
        sendVerificationIfNeeded(user);
        return onboarding(user, newSession(user));
    }

    JsonObject login(JsonObject b) {
        User user = findByEmail(lower(str(b, "username")));
        if (user == null) {
            throw new ApiError(1007, "User not found");
        }
        checkPassword(user, str(b, "password"));
        return restoreState(user, newSession(user));
    }

    JsonObject loginWithPhone(JsonObject b) {
        User user = findByPhone(digits(str(b, "phone_number")), str(b, "countrycode"));
        if (user == null) {
            throw new ApiError(1007, "User not found");
        }
        checkPassword(user, str(b, "password"));
        return restoreState(user, newSession(user));
    }

    JsonObject createAnonymous() {
        User user = newUser();
        user.data.addProperty("authdata", "anonymous_user");
        return onboarding(user, newSession(user));
    }

    /** Same user id and the same session; only the account fields are set. */
    JsonObject anonymousToRegistered(User user, JsonObject b) {
        if (!user.isAnonymous()) {
            throw new ApiError(1014, "Not an anonymous user");
        }
        String email = lower(str(b, "username"));
        checkAccount(email, str(b, "password"), str(b, "name"), user);
        setAccount(user, email, str(b, "password"), str(b, "name"), bool(b, "email_verified"));
        sendVerificationIfNeeded(user);
        JsonObject result = new JsonObject();
        result.add("user", user.data.deepCopy());
        return result;
    }

    /** Moves the anonymous user's zallezos and subscriptions into the existing account. */
    JsonObject anonymousToExisting(User anon, JsonObject b) {
        if (!anon.isAnonymous()) {
            throw new ApiError(1014, "Not an anonymous user");
        }
        User user = findByEmail(lower(str(b, "username")));
        if (user == null) {
            throw new ApiError(1007, "User not found");
        }
        checkPassword(user, str(b, "password"));
        for (Zallezo z : mZipprs.values()) {
            if (anon.id.equals(str(z.data, "user_objectid"))) {
                z.data.addProperty("user_objectid", user.id);
            }
        }
        for (Map.Entry<String, String> e : anon.received.entrySet()) {
            Zallezo z = mZipprs.get(e.getKey());
            if (z != null && !user.id.equals(str(z.data, "user_objectid"))) {
                user.received.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        user.favorites.addAll(anon.favorites);
        user.notifications.addAll(anon.notifications);
        revokeSessions(anon);
        mUsers.remove(anon.id);
        return restoreState(user, newSession(user));
    }

    JsonObject fetchUser(User user, String fields) {
        if (fields == null) {
            return user.data.deepCopy();
        }
        JsonObject result = new JsonObject();
        for (String field : fields.split(",")) {
            JsonElement value = user.data.get(field.trim());
            if (value != null) {
                result.add(field.trim(), value.deepCopy());
            }
        }
        return result;
    }

    JsonObject updateUser(User user, JsonObject b) {
        for (String key : b.keySet()) {
            if (!USER_WHITELIST.contains(key)) {
                throw new ApiError(1006, "Field cannot be updated: " + key);
            }
        }
        for (String key : USER_WHITELIST) {
            if (!b.has(key)) {
                continue;
            }
            String value = str(b, key);
            if (key.equals("name") && isEmpty(value)) {
                continue;
            }
            if (value == null) {
                user.data.remove(key);
            } else {
                user.data.addProperty(key, key.equals("countrycode") ? value.toUpperCase(Locale.ROOT) : value);
            }
        }
        return user.data.deepCopy();
    }

    JsonObject changePassword(User user, JsonObject b) {
        checkPassword(user, str(b, "old_password"), 1021, "Incorrect old password");
        String password = str(b, "new_password");
        checkPasswordLength(password);
        if (b.has("confirm_password") && !password.equals(str(b, "confirm_password"))) {
            throw new ApiError(1012, "Passwords do not match");
        }
        setPassword(user, password);
        revokeSessions(user);
        JsonObject result = new JsonObject();
        result.addProperty("x-zallezo-sessiontoken", newSession(user));
        return result;
    }

    /** Makes a reset token for a known email or phone; delivering it is outside the app. */
    JsonObject forgotPassword(JsonObject b) {
        User user;
        if (b.has("email")) {
            String email = lower(str(b, "email"));
            checkEmailFormat(email);
            user = findByEmail(email);
        } else {
            user = findByPhone(digits(str(b, "phone_number")), str(b, "countrycode"));
        }
        if (user == null) {
            throw new ApiError(1007, "User not found");
        }
        String token = randomId(24);
        mResetTokens.put(token, user.id);
        LOG.info("password reset token for " + user.id + ": " + token);
        return new JsonObject();
    }

    /** Changes the email, or with the current address re-sends the verification ("resend"). */
    JsonObject changeEmail(User user, JsonObject b) {
        String email = lower(str(b, "email"));
        checkEmail(email, user);
        if (!email.equals(str(user.data, "email"))) {
            user.data.addProperty("username", email);
            user.data.addProperty("email", email);
            user.data.addProperty("email_verified", bool(b, "email_verified"));
        }
        sendVerificationIfNeeded(user);
        return user.data.deepCopy();
    }

    /** The link of a verification mail: marks the email verified if it is still the user's. */
    boolean verifyEmail(String token) {
        String[] entry = token == null ? null : mVerifyTokens.remove(token);
        User user = entry == null ? null : mUsers.get(entry[0]);
        if (user == null || !entry[1].equals(str(user.data, "email"))) {
            return false;
        }
        user.data.addProperty("email_verified", true);
        return true;
    }

    JsonObject restore(User user, String token) {
        return restoreState(user, token);
    }

    /** Replaces the user's subscriptions with the device's lists, then ends the session. */
    JsonObject logout(User user, String token, JsonObject b) {
        JsonObject subscriptions = obj(b, "subscriptions");
        if (subscriptions != null) {
            user.received.clear();
            for (JsonElement e : arr(subscriptions, "received")) {
                String code = codeOf(e);
                if (live(code) != null) {
                    String title = e.isJsonObject() ? str(e.getAsJsonObject(), "title") : null;
                    user.received.put(code, title == null ? "" : title);
                }
            }
            user.favorites.clear();
            JsonObject favorites = obj(subscriptions, "favorites");
            for (JsonElement e : favorites == null ? new JsonArray() : arr(favorites, "zallezo_codes")) {
                String code = codeOf(e);
                if (live(code) != null) {
                    user.favorites.add(code);
                }
            }
        }
        if (str(b, "installation_objectid") != null) {
            mLoggedOutInstallations.add(str(b, "installation_objectid"));
        }
        mSessions.remove(token);
        return new JsonObject();
    }

    /**
     * Maps a legacy Parse user to a user here, creating an anonymous one on first sight. The
     * Parse session itself cannot be checked by this replacement; it must only be present.
     */
    JsonObject bridgeFromParse(JsonObject b) {
        String parseId = str(b, "parse_user_objectid");
        if (isEmpty(parseId) || isEmpty(str(b, "parse_session_token"))) {
            throw new ApiError(1012, "Parse user and session required");
        }
        User user = null;
        for (User u : mUsers.values()) {
            if (parseId.equals(u.parseId)) {
                user = u;
            }
        }
        if (user == null) {
            user = newUser();
            user.parseId = parseId;
            user.data.addProperty("authdata", "anonymous_user");
        }
        return restoreState(user, newSession(user));
    }

    /** City of the stored address nearest to where the user was last seen, else the user's own. */
    JsonObject whereAmI(User user) {
        String city = null;
        if (user.lastLocation != null) {
            Zallezo z = nearestWith("city", user.lastLocation[0], user.lastLocation[1], 50000);
            city = z == null ? null : str(obj(z.data, "address"), "city");
        }
        if (isEmpty(city)) {
            city = str(user.data, "city");
        }
        if (isEmpty(city)) {
            long newest = -1;
            for (Zallezo z : mZipprs.values()) {
                String c = str(obj(z.data, "address"), "city");
                if (!z.deleted && user.id.equals(str(z.data, "user_objectid")) && !isEmpty(c)
                        && z.data.get("createdAt").getAsLong() > newest) {
                    newest = z.data.get("createdAt").getAsLong();
                    city = c;
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("city", city == null ? "" : city);
        return result;
    }

    void awardPoints(String email, int points) {
        User user = findByEmail(lower(email));
        if (user == null) {
            throw new ApiError(1007, "User not found");
        }
        user.data.addProperty("points", user.data.get("points").getAsInt() + points);
    }

    JsonObject feedback(User user, JsonObject b) {
        JsonObject entry = b.deepCopy();
        entry.addProperty("user_objectid", user == null ? null : user.id);
        entry.addProperty("createdAt", now());
        mFeedback.add(entry);
        return new JsonObject();
    }

    // ---- zallezos --------------------------------------------------------------------------

    /** Compares the sent postal code with other users' stored addresses within 2 km. */
    JsonObject validate(User user, JsonObject b) {
        String postal = str(obj(obj(b, "zallezo"), "address"), "postal_code");
        double[] point = location(obj(b, "location"));
        user.lastLocation = point;
        int near = 0;
        int agree = 0;
        for (Zallezo z : mZipprs.values()) {
            String other = str(obj(z.data, "address"), "postal_code");
            if (z.deleted || isEmpty(other) || user.id.equals(str(z.data, "user_objectid"))
                    || distance(point, locationOf(z)) > 2000) {
                continue;
            }
            near++;
            if (other.trim().equalsIgnoreCase(postal == null ? "" : postal.trim())) {
                agree++;
            }
        }
        String status = near == 0 || isEmpty(postal) ? "CAN_NOT_DETERMINE"
                : agree == near ? "VALID" : agree > 0 ? "SEMI_VALID" : "INVALID";
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        return result;
    }

    /** Creates a zallezo owned by the user; identity and derived keys sent are ignored. */
    JsonObject create(User user, JsonObject b) {
        double[] point = location(obj(b, "location"));
        JsonObject address = obj(b, "address");
        if (address == null) {
            throw new ApiError(1020, "Invalid address format");
        }
        int type = b.has("zp_type") && b.get("zp_type").isJsonPrimitive() ? b.get("zp_type").getAsInt() : 2;
        Zallezo z = new Zallezo();
        if (str(b, "zallezo") != null) {
            // Built from another zallezo (a flat in a building): a plain zallezo of its own.
            z.building = live(str(b, "zallezo")) == null ? null : str(b, "zallezo").toUpperCase(Locale.ROOT);
            type = type == 1 ? 1 : 2;
        } else if (type != 1 && type != 3 && type != 5 && type != 6 && type != 7) {
            type = 2;
        }
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(i < 4 ? (char) ('A' + mRandom.nextInt(26)) : (char) ('0' + mRandom.nextInt(10)));
            }
            code = sb.toString();
        } while (mZipprs.containsKey(code));
        String id = randomId(10);
        long time = now();
        JsonObject d = z.data;
        d.addProperty("objectId", id);
        d.addProperty("_id", id);
        d.addProperty("zallezo", code);
        d.addProperty("version", 1);
        d.addProperty("user_objectid", user.id);
        d.addProperty("zp_type", type);
        d.addProperty("countrycode", isEmpty(str(b, "countrycode")) ? "XX" : str(b, "countrycode").toUpperCase(Locale.ROOT));
        d.addProperty("zp_url", mBaseUrl + code);
        d.addProperty("createdAt", time);
        d.addProperty("updatedAt", time);
        d.addProperty("title", "");
        applyEditable(z, b);
        mZipprs.put(code, z);
        user.lastLocation = point;
        return out(z, null);
    }

    JsonObject update(User user, String code, JsonObject b) {
        Zallezo z = owned(user, code);
        applyEditable(z, b);
        z.data.addProperty("version", z.data.get("version").getAsInt() + 1);
        z.data.addProperty("updatedAt", now());
        user.lastLocation = locationOf(z);
        return out(z, null);
    }

    JsonObject delete(User user, String code) {
        Zallezo z = owned(user, code);
        z.deleted = true;
        for (User u : mUsers.values()) {
            u.received.remove(str(z.data, "zallezo"));
            u.favorites.remove(str(z.data, "zallezo"));
        }
        return new JsonObject();
    }

    /** Found, live zallezos in request order; unknown codes are left out. */
    JsonArray fetch(String codes) {
        JsonArray result = new JsonArray();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String code : codes == null ? new String[0] : codes.split(",")) {
            Zallezo z = live(code);
            if (z != null && seen.add(str(z.data, "zallezo"))) {
                result.add(out(z, null));
            }
        }
        return result;
    }

    /** Codes whose part after the letter prefix is the query, or that end with it. */
    JsonObject sequential(String query) {
        String q = query == null ? "" : query.trim().toUpperCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (Zallezo z : mZipprs.values()) {
            String code = str(z.data, "zallezo");
            String rest = code.replaceFirst("^[A-Z]+", "");
            if (!z.deleted && !q.isEmpty() && (rest.equals(q) || code.endsWith(q)) && list.size() < 20) {
                list.add(out(z, null));
            }
        }
        JsonObject result = new JsonObject();
        result.add("zipprs", list);
        return result;
    }

    /** Building zallezos (zp_type 6) within radius metres, nearest first, at most limit. */
    JsonArray nearbyBuildings(User user, Map<String, String> q) {
        double[] point = {num(q.get("latitude")), num(q.get("longitude"))};
        double radius = q.containsKey("radius") ? num(q.get("radius")) : 500;
        int limit = q.containsKey("limit") ? (int) num(q.get("limit")) : 20;
        if (user != null) {
            user.lastLocation = point;
        }
        List<Zallezo> found = new ArrayList<>();
        for (Zallezo z : mZipprs.values()) {
            if (!z.deleted && z.data.get("zp_type").getAsInt() == 6 && distance(point, locationOf(z)) <= radius) {
                found.add(z);
            }
        }
        found.sort(Comparator.comparingDouble(z -> distance(point, locationOf(z))));
        JsonArray result = new JsonArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            result.add(out(found.get(i), null));
        }
        return result;
    }

    /**
     * Adds or replaces the first-listed picture. The thumbnail URL serves the same bytes: scaling
     * would need java.awt, which this plain server does not use.
     */
    JsonObject photo(User user, Map<String, String> fields, byte[] image, boolean replace) {
        Zallezo z = owned(user, fields.get("zallezo_code"));
        if (image == null || image.length == 0) {
            throw new ApiError(1012, "Image missing");
        }
        if (image.length > MAX_IMAGE_BYTES) {
            throw new ApiError(1010, "Image too large");
        }
        JsonObject media = obj(z.data, "zallezo_media");
        if (media == null) {
            media = new JsonObject();
            media.add("images", new JsonArray());
            z.data.add("zallezo_media", media);
        }
        JsonArray images = media.getAsJsonArray("images");
        String mediaId = randomId(12);
        JsonObject picture = new JsonObject();
        picture.addProperty("media_id", mediaId);
        JsonObject full = new JsonObject();
        full.addProperty("url", mBaseUrl + "media/" + mediaId + ".jpg");
        full.addProperty("size", image.length);
        picture.add("default", full);
        JsonObject thumb = new JsonObject();
        thumb.addProperty("url", mBaseUrl + "media/" + mediaId + "_thumb.jpg");
        picture.add("thumbnail", thumb);
        if (replace) {
            int index = -1;
            for (int i = 0; i < images.size(); i++) {
                if (String.valueOf(fields.get("media_id")).equals(str(images.get(i).getAsJsonObject(), "media_id"))) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new ApiError(1016, "Image not found");
            }
            images.set(index, picture);
        } else {
            JsonArray reordered = new JsonArray();
            reordered.add(picture);
            reordered.addAll(images);
            media.add("images", reordered);
        }
        mMedia.put(mediaId, image);
        z.data.addProperty("version", z.data.get("version").getAsInt() + 1);
        z.data.addProperty("updatedAt", now());
        return picture.deepCopy();
    }

    /** Bytes of a stored picture by its file name ("<media_id>.jpg" or "<media_id>_thumb.jpg"). */
    byte[] media(String name) {
        return mMedia.get(name.replaceFirst("(_thumb)?\\.jpg$", ""));
    }

    /**
     * Finds registered users by any email or phone number of each contact; each one found gets
     * the zallezo in his received list and a notification. Unmatched contacts are only logged.
     */
    JsonObject share(User user, JsonObject b) {
        Zallezo z = live(str(b, "zallezo_code"));
        if (z == null) {
            throw new ApiError(1008, "Zallezo not found");
        }
        String code = str(z.data, "zallezo");
        String title = str(z.data, "title");
        String message = str(b, "custom_message");
        LinkedHashSet<User> receivers = new LinkedHashSet<>();
        for (JsonElement c : arr(b, "contacts")) {
            if (!c.isJsonObject()) {
                continue;
            }
            for (User u : mUsers.values()) {
                if (u == user || u.isAnonymous()) {
                    continue;
                }
                for (JsonElement e : arr(c.getAsJsonObject(), "emails")) {
                    if (e.isJsonPrimitive() && e.getAsString().trim().equalsIgnoreCase(str(u.data, "email"))) {
                        receivers.add(u);
                    }
                }
                for (JsonElement p : arr(c.getAsJsonObject(), "phone_numbers")) {
                    if (p.isJsonPrimitive() && samePhone(digits(p.getAsString()), str(u.data, "phone_number"))) {
                        receivers.add(u);
                    }
                }
            }
        }
        String sender = isEmpty(str(user.data, "name")) ? "Someone" : str(user.data, "name");
        for (User u : receivers) {
            if (!u.id.equals(str(z.data, "user_objectid"))) {
                u.received.putIfAbsent(code, "");
            }
            JsonObject push = new JsonObject();
            push.addProperty("alert", sender + " shared " + title + " (" + code + ") with you"
                    + (isEmpty(message) ? "" : ": " + message));
            push.addProperty("a", "fz");
            push.addProperty("t", 0);
            push.addProperty("d", false);
            // the push's object id is the notification's own, which the app marks acted
            String id = randomId(16);
            push.addProperty("o", id);
            push.addProperty("action_data", code);
            JsonObject n = new JsonObject();
            long time = now();
            n.addProperty("_id", id);
            n.addProperty("createdAt", time);
            n.addProperty("expiresAt", time + NOTIFICATION_LIFETIME);
            n.addProperty("status", "received");
            n.add("push_data", push);
            u.notifications.add(n);
        }
        JsonObject log = b.deepCopy();
        log.addProperty("sender", user.id);
        log.addProperty("matched", receivers.size());
        mShares.add(log);
        JsonObject result = new JsonObject();
        result.addProperty("matched", receivers.size());
        return result;
    }

    /** The live zallezo with this code as the app sees it, or 1008. */
    JsonObject zallezoForServices(String code) {
        Zallezo z = live(code);
        if (z == null) {
            throw new ApiError(1008, "Zallezo not found");
        }
        return out(z, null);
    }

    // ---- subscriptions ----------------------------------------------------------------------

    JsonObject subscribe(User user, JsonObject b, boolean add) {
        for (JsonElement e : arr(b, "received")) {
            String code = codeOf(e);
            if (!add) {
                user.received.remove(code);
            } else if (live(code) != null) {
                String title = e.isJsonObject() ? str(e.getAsJsonObject(), "title") : null;
                user.received.put(code, title == null ? "" : title);
            }
        }
        for (JsonElement e : arr(b, "favorites")) {
            String code = codeOf(e);
            if (!add) {
                user.favorites.remove(code);
            } else if (live(code) != null) {
                user.favorites.add(code);
            }
        }
        return new JsonObject();
    }

    // ---- geo --------------------------------------------------------------------------------

    /** The address of a chosen recommendation, else one pieced from stored addresses nearby. */
    JsonObject reverseGeocode(User user, Map<String, String> q) {
        double[] point = {num(q.get("latitude")), num(q.get("longitude"))};
        if (user != null) {
            user.lastLocation = point;
        }
        JsonObject address = null;
        List<JsonObject> recs = mSearchTokens.get(q.get("search_token"));
        double best = Double.MAX_VALUE;
        for (JsonObject rec : recs == null ? new ArrayList<JsonObject>() : recs) {
            double d = distance(point, location(obj(rec, "location")));
            if (str(rec, "matched_address_field").equals(q.get("matched_address_field")) && d < best) {
                best = d;
                address = obj(rec, "address").deepCopy();
            }
        }
        if (address == null) {
            address = addressNear(point);
        }
        JsonArray list = new JsonArray();
        if (address.size() > 0) {
            address.addProperty("zp_v", 3);
            list.add(address);
        }
        JsonObject result = new JsonObject();
        result.add("addresses", list);
        return result;
    }

    /** Public address parts of stored zallezos that contain the text, nearest first. */
    JsonObject autocomplete(User user, Map<String, String> q) {
        String text = q.get("search_string") == null ? "" : q.get("search_string");
        String needle = text.trim().toLowerCase(Locale.ROOT);
        double[] point = {num(q.get("latitude")), num(q.get("longitude"))};
        if (user != null) {
            user.lastLocation = point;
        }
        Map<String, Zallezo> nearest = new LinkedHashMap<>();
        Map<String, Integer> fieldOf = new HashMap<>();
        for (Zallezo z : mZipprs.values()) {
            JsonObject address = obj(z.data, "address");
            for (int f = 0; f < GEO_FIELDS.length - 1 && !z.deleted && !needle.isEmpty(); f++) {
                String value = str(address, GEO_FIELDS[f]);
                if (value == null || !value.toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                String key = GEO_FIELDS[f] + "|" + value.trim().toLowerCase(Locale.ROOT);
                Zallezo old = nearest.get(key);
                if (old == null || distance(point, locationOf(z)) < distance(point, locationOf(old))) {
                    nearest.put(key, z);
                    fieldOf.put(key, f);
                }
            }
        }
        List<String> keys = new ArrayList<>(nearest.keySet());
        keys.sort(Comparator.comparingDouble(k -> distance(point, locationOf(nearest.get(k)))));
        JsonArray recs = new JsonArray();
        List<JsonObject> kept = new ArrayList<>();
        for (int i = 0; i < keys.size() && i < 10; i++) {
            Zallezo z = nearest.get(keys.get(i));
            int f = fieldOf.get(keys.get(i));
            JsonObject source = obj(z.data, "address");
            JsonObject address = new JsonObject();
            List<String> broader = new ArrayList<>();
            for (int g = f; g < GEO_FIELDS.length; g++) {
                String value = str(source, GEO_FIELDS[g]);
                if (!isEmpty(value) && (g == f || g >= 2)) {
                    address.addProperty(GEO_FIELDS[g], value);
                    if (g > f && g != 3 && g < GEO_FIELDS.length - 1 && !broader.contains(value)) {
                        broader.add(value);
                    }
                }
            }
            String primary = str(source, GEO_FIELDS[f]);
            String secondary = String.join(", ", broader);
            JsonObject rec = new JsonObject();
            rec.addProperty("display_string", secondary.isEmpty() ? primary : primary + ", " + secondary);
            rec.addProperty("formatted_primary_string", primary);
            rec.addProperty("formatted_secondary_string", secondary);
            rec.add("location", z.data.get("location").deepCopy());
            rec.addProperty("zoom_level", GEO_ZOOM[f]);
            rec.addProperty("matched_address_field", GEO_FIELDS[f]);
            recs.add(rec.deepCopy());
            rec.add("address", address);
            kept.add(rec);
        }
        String token = randomId(16);
        mSearchTokens.put(token, kept);
        JsonObject result = new JsonObject();
        result.addProperty("search_string", text);
        result.addProperty("search_token", token);
        result.add("recommendations", recs);
        return result;
    }

    /**
     * Turns the device geocoder's addresses (Gson form of android.location.Address) into one
     * address, the first item winning and later ones filling gaps; without items, the stored
     * addresses nearby. The location answered is the requested point.
     */
    JsonObject revgeo(Map<String, String> q, JsonObject b) {
        double[] point = {num(q.get("latitude")), num(q.get("longitude"))};
        String[][] map = {{"road_name", "mThoroughfare"}, {"sublocality", "mSubLocality"},
                {"locality", "mLocality"}, {"locality", "mSubAdminArea"}, {"city", "mLocality"},
                {"city", "mSubAdminArea"}, {"state", "mAdminArea"}, {"postal_code", "mPostalCode"},
                {"country", "mCountryName"}, {"countrycode", "mCountryCode"}};
        JsonObject address = new JsonObject();
        for (JsonElement item : arr(b, "addresses")) {
            for (String[] m : map) {
                String value = item.isJsonObject() ? str(item.getAsJsonObject(), m[1]) : null;
                if (!isEmpty(value) && !address.has(m[0])) {
                    address.addProperty(m[0], value);
                }
            }
        }
        if (address.size() == 0) {
            address = addressNear(point);
        }
        address.addProperty("zp_v", 3);
        JsonArray list = new JsonArray();
        list.add(address);
        JsonObject location = new JsonObject();
        location.addProperty("latitude", point[0]);
        location.addProperty("longitude", point[1]);
        JsonObject result = new JsonObject();
        result.add("addresses", list);
        result.add("location", location);
        return result;
    }

    // ---- notifications and logs -------------------------------------------------------------

    /** The user's unexpired notifications created after "after", newest first, at most "limit". */
    JsonArray notifications(User user, Map<String, String> q) {
        long after = q.containsKey("after") ? (long) num(q.get("after")) : 0;
        int limit = q.containsKey("limit") ? (int) num(q.get("limit")) : 50;
        long time = now();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject n : user.notifications) {
            long created = n.get("createdAt").getAsLong();
            if (created > after && n.get("expiresAt").getAsLong() >= time) {
                found.add(n);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject n) -> n.get("createdAt").getAsLong()).reversed());
        JsonArray result = new JsonArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            result.add(found.get(i).deepCopy());
        }
        return result;
    }

    JsonObject updateNotification(User user, String id, JsonObject b) {
        for (JsonObject n : user.notifications) {
            if (n.get("_id").getAsString().equals(id)) {
                String status = str(b, "status");
                if (!"acted".equals(status) && !"received".equals(status)) {
                    throw new ApiError(1012, "Invalid status");
                }
                n.addProperty("status", status);
                return n.deepCopy();
            }
        }
        throw new ApiError(1015, "Not your notification");
    }

    JsonObject transaction(User user, JsonObject b) {
        JsonObject entry = b.deepCopy();
        entry.remove("zp_api_key");
        entry.addProperty("session_user", user == null ? null : user.id);
        entry.addProperty("receivedAt", now());
        mTransactions.add(entry);
        return new JsonObject();
    }

    // ---- helpers ----------------------------------------------------------------------------

    private User newUser() {
        User user = new User(randomId(10));
        user.data.addProperty("_id", user.id);
        user.data.addProperty("email_verified", false);
        user.data.addProperty("points", 0);
        user.data.addProperty("ref_code", randomId(6).toUpperCase(Locale.ROOT));
        mUsers.put(user.id, user);
        return user;
    }

    private void checkAccount(String email, String password, String name, User self) {
        checkEmail(email, self);
        checkPasswordLength(password);
        if (name == null || name.trim().isEmpty() || name.trim().length() > 50) {
            throw new ApiError(1013, "Name must be 1 to 50 characters");
        }
    }

    /** A well-formed email that no user but self has. */
    private void checkEmail(String email, User self) {
        checkEmailFormat(email);
        User other = findByEmail(email);
        if (other != null && other != self) {
            throw new ApiError(1004, "Username or email already taken");
        }
    }

    private static void checkEmailFormat(String email) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new ApiError(1005, "Invalid email");
        }
    }

    private static void checkPasswordLength(String password) {
        if (password == null || password.length() < 6 || password.length() > 15) {
            throw new ApiError(1011, "Password must be 6 to 15 characters");
        }
    }

    private void setAccount(User user, String email, String password, String name, boolean verified) {
        user.data.addProperty("username", email);
        user.data.addProperty("email", email);
        user.data.addProperty("name", name.trim());
        user.data.addProperty("email_verified", verified);
        user.data.remove("authdata");
        setPassword(user, password);
    }

    private void setPassword(User user, String password) {
        user.salt = randomId(16);
        user.passHash = hash(user.salt, password);
    }

    private void checkPassword(User user, String password) {
        checkPassword(user, password, 1009, "Invalid credentials");
    }

    private void checkPassword(User user, String password, int code, String reason) {
        if (user.passHash == null || password == null || !user.passHash.equals(hash(user.salt, password))) {
            throw new ApiError(code, reason);
        }
    }

    private void sendVerificationIfNeeded(User user) {
        if (!bool(user.data, "email_verified") && str(user.data, "email") != null) {
            String token = randomId(24);
            mVerifyTokens.put(token, new String[]{user.id, str(user.data, "email")});
            LOG.info("verification link for " + str(user.data, "email") + ": " + mBaseUrl
                    + "users/verifyEmail?token=" + token);
        }
    }

    private User findByEmail(String email) {
        for (User u : mUsers.values()) {
            if (email != null && !u.isAnonymous() && (email.equalsIgnoreCase(str(u.data, "username"))
                    || email.equalsIgnoreCase(str(u.data, "email")))) {
                return u;
            }
        }
        return null;
    }

    /** Matches the number's digits, with or without a leading country dialling code. */
    private User findByPhone(String phone, String countryCode) {
        for (User u : mUsers.values()) {
            String cc = str(u.data, "countrycode");
            if (samePhone(phone, str(u.data, "phone_number"))
                    && (isEmpty(countryCode) || isEmpty(cc) || countryCode.equalsIgnoreCase(cc))) {
                return u;
            }
        }
        return null;
    }

    private static boolean samePhone(String a, String b) {
        if (isEmpty(a) || isEmpty(b) || Math.min(a.length(), b.length()) < 6) {
            return false;
        }
        String longer = a.length() >= b.length() ? a : b;
        String shorter = longer == a ? b : a;
        return longer.endsWith(shorter) && longer.length() - shorter.length() <= 3;
    }

    private JsonObject onboarding(User user, String token) {
        JsonObject result = new JsonObject();
        result.addProperty("x-zallezo-sessiontoken", token);
        result.add("user", user.data.deepCopy());
        return result;
    }

    /** Token, user, own zallezos (newest first), received ones (own titles) and favorites. */
    private JsonObject restoreState(User user, String token) {
        JsonObject result = onboarding(user, token);
        List<Zallezo> own = new ArrayList<>();
        for (Zallezo z : mZipprs.values()) {
            if (!z.deleted && user.id.equals(str(z.data, "user_objectid"))) {
                own.add(z);
            }
        }
        own.sort(Comparator.comparingLong((Zallezo z) -> z.data.get("createdAt").getAsLong()).reversed());
        JsonArray personal = new JsonArray();
        own.forEach(z -> personal.add(out(z, null)));
        JsonArray received = new JsonArray();
        user.received.forEach((code, title) -> {
            if (live(code) != null) {
                received.add(out(live(code), title));
            }
        });
        JsonArray favorites = new JsonArray();
        user.favorites.forEach(favorites::add);
        JsonObject personalObj = new JsonObject();
        personalObj.add("zipprs", personal);
        JsonObject receivedObj = new JsonObject();
        receivedObj.add("zipprs", received);
        JsonObject favoritesObj = new JsonObject();
        favoritesObj.add("zallezo_codes", favorites);
        JsonObject subscriptions = new JsonObject();
        subscriptions.add("received", receivedObj);
        subscriptions.add("favorites", favoritesObj);
        result.add("personal_zipprs", personalObj);
        result.add("subscriptions", subscriptions);
        return result;
    }

    /** The fields a create or an update may set; the country code follows the address. */
    private void applyEditable(Zallezo z, JsonObject b) {
        if (b.has("title") && b.get("title").isJsonPrimitive()) {
            z.data.addProperty("title", b.get("title").getAsString());
        }
        if (obj(b, "location") != null) {
            double[] point = location(obj(b, "location"));
            JsonObject location = new JsonObject();
            location.addProperty("latitude", point[0]);
            location.addProperty("longitude", point[1]);
            z.data.add("location", location);
        }
        JsonObject address = obj(b, "address");
        if (address != null) {
            z.data.add("address", address.deepCopy());
            String cc = str(address, "countrycode");
            if (!isEmpty(cc) && !cc.equalsIgnoreCase("XX")) {
                z.data.addProperty("countrycode", cc.toUpperCase(Locale.ROOT));
            }
        }
        if (obj(b, "map_info") != null) {
            z.data.add("map_info", obj(b, "map_info").deepCopy());
        }
        for (String key : new String[]{"map_src", "assumed_type"}) {
            if (str(b, key) != null) {
                z.data.addProperty(key, str(b, key));
            }
        }
    }

    private Zallezo live(String code) {
        Zallezo z = code == null ? null : mZipprs.get(code.trim().toUpperCase(Locale.ROOT));
        return z == null || z.deleted ? null : z;
    }

    private Zallezo owned(User user, String code) {
        Zallezo z = live(code);
        if (z == null) {
            throw new ApiError(1008, "Zallezo not found");
        }
        if (!user.id.equals(str(z.data, "user_objectid"))) {
            throw new ApiError(1015, "Access denied");
        }
        return z;
    }

    private static JsonObject out(Zallezo z, String ownTitle) {
        JsonObject copy = z.data.deepCopy();
        if (!isEmpty(ownTitle)) {
            copy.addProperty("title", ownTitle);
        }
        JsonObject media = obj(copy, "zallezo_media");
        if (media != null && media.getAsJsonArray("images").size() == 0) {
            copy.remove("zallezo_media");
        }
        return copy;
    }

    /** Each public field from the nearest stored address that has it within its radius. */
    JsonObject addressNear(double[] point) {
        JsonObject address = new JsonObject();
        for (int f = 0; f < GEO_FIELDS.length; f++) {
            Zallezo z = nearestWith(GEO_FIELDS[f], point[0], point[1], GEO_RADIUS[f]);
            if (z != null) {
                address.addProperty(GEO_FIELDS[f], str(obj(z.data, "address"), GEO_FIELDS[f]));
            }
        }
        return address;
    }

    private Zallezo nearestWith(String field, double lat, double lng, double radius) {
        Zallezo best = null;
        double bestDistance = radius;
        for (Zallezo z : mZipprs.values()) {
            String value = str(obj(z.data, "address"), field);
            double d = distance(new double[]{lat, lng}, locationOf(z));
            if (!z.deleted && !isEmpty(value) && !value.equalsIgnoreCase("XX") && d <= bestDistance) {
                best = z;
                bestDistance = d;
            }
        }
        return best;
    }

    private static double[] locationOf(Zallezo z) {
        return location(obj(z.data, "location"));
    }

    /** Latitude and longitude of a {latitude, longitude} object (numbers or numeric strings). */
    private static double[] location(JsonObject location) {
        try {
            return new double[]{location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble()};
        } catch (RuntimeException e) {
            throw new ApiError(1012, "Location with latitude and longitude required");
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** A double from query text, exponent form included; 1012 if it is not a number. */
    static double num(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            throw new ApiError(1012, "Number expected: " + text);
        }
    }

    /** A time in ms that never repeats, so "createdAt > after" paging never skips an item. */
    private long now() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return mLastTime;
    }

    private String randomId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : digest) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String codeOf(JsonElement e) {
        if (e.isJsonObject()) {
            String code = str(e.getAsJsonObject(), "zallezo_code");
            return code == null ? null : code.trim().toUpperCase(Locale.ROOT);
        }
        return e.isJsonPrimitive() ? e.getAsString().trim().toUpperCase(Locale.ROOT) : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean()
                ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
