package zallezo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zallezo.server.ServerState.ApiError;
import zallezo.server.ServerState.User;

/**
 * Stands in for the app's own REST server (the one at the app's api_base_url), which cannot be
 * had: a small working replacement on the JDK's HttpServer, keeping its state in memory and
 * computing every answer from what was stored or sent, after the contract the client code uses
 * (shared/server-api.md). Answers are {"ok":true,"response":...} or
 * {"ok":false,"error":{"code":int,"reason":string}}, always with HTTP 200, as the client reads
 * only the body. Pictures, catalog art and order pages are plain GETs that need no header.
 */
public final class ReplacementServer {

    private static final Logger LOG = Logger.getLogger("zallezo.server");
    private static final String API_KEY_HEADER = "x-zallezo-api-key";
    private static final String SESSION_HEADER = "x-zallezo-sessiontoken";
    private static final Pattern KEY = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*=.*", Pattern.DOTALL);

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final String mApiKey;
    private volatile JsonElement mConfig;
    private final String mBaseUrl;
    private final ServerState mState;
    private final Catalog mCatalog;
    private final List<String> mRequests = new ArrayList<>();

    private ReplacementServer(HttpServer server, String apiKey, String configJson) {
        mApiKey = Objects.requireNonNull(apiKey);
        mConfig = JsonParser.parseString(configJson == null ? "{}" : configJson);
        mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        mState = new ServerState(mBaseUrl);
        mCatalog = new Catalog(mBaseUrl);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). apiKey: the only accepted x-zallezo-api-key.
     *  configJson: the document served as-is by GET /configurations/android. */
    public static ReplacementServer start(int port, String apiKey, String configJson) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ReplacementServer replacement = new ReplacementServer(server, apiKey, configJson);
        server.start();
        return replacement;
    }

    /** "http://127.0.0.1:<port>/", the app's api_base_url. */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** Replaces the document served by GET /configurations/android. */
    public void setConfig(String configJson) {
        mConfig = JsonParser.parseString(configJson);
    }

    /**
     * Adds points to the user with this email, as the server's own rules (referral rewards) do;
     * no app route changes points.
     */
    public void awardPoints(String email, int points) {
        synchronized (mState) {
            mState.awardPoints(email, points);
        }
    }

    /** The feedback received by POST /app/feedback, oldest first. */
    public List<JsonObject> getFeedback() {
        synchronized (mState) {
            return new ArrayList<>(mState.mFeedback);
        }
    }

    /** "METHOD /path" of each request received, oldest first. */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** java zallezo.server.ReplacementServer [port] [apiKey] [configFile]: for running it by hand. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String apiKey = args.length > 1 ? args[1] : "local-api-key";
        Path config = Path.of(args.length > 2 ? args[2] : "src/main/assets/config.json");
        String configJson = Files.exists(config) ? Files.readString(config) : "{}";
        ReplacementServer server = start(port, apiKey, configJson);
        System.out.println("Replacement server at " + server.getBaseUrl() + " (api key " + apiKey + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = decode(exchange.getRequestURI().getRawPath());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (mRequests) {
                mRequests.add(method + " " + path);
            }
            if (method.equals("GET") && servePublic(exchange, path, query)) {
                return;
            }
            JsonElement response;
            try {
                if (!mApiKey.equals(exchange.getRequestHeaders().getFirst(API_KEY_HEADER))) {
                    throw new ApiError(1002, "Invalid api key");
                }
                String token = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                synchronized (mState) {
                    response = route(method, path, query, body, type, token);
                }
            } catch (ApiError e) {
                respondError(exchange, e.code, e.getMessage());
                return;
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("ok", true);
            envelope.add("response", response);
            respond(exchange, mGson.toJson(envelope).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "internal error", e);
            respondError(exchange, 1003, "Internal error");
        } finally {
            exchange.close();
        }
    }

    /** The JSON routes the app calls (server-api.md §3); "S" routes take a session when valid. */
    private JsonElement route(String method, String path, Map<String, String> q, byte[] body, String type,
                              String token) {
        ServerState s = mState;
        String route = method + " " + path;
        switch (route) {
            case "POST /users/register": return s.register(json(body));
            case "POST /users/login": return s.login(json(body));
            case "POST /users/loginWithPhone": return s.loginWithPhone(json(body));
            case "POST /users/createAnonymous": return s.createAnonymous();
            case "POST /users/anonymousToRegistered": return s.anonymousToRegistered(s.requireUser(token), json(body));
            case "POST /users/anonymousToExisting": return s.anonymousToExisting(s.requireUser(token), json(body));
            case "GET /users": return s.fetchUser(s.requireUser(token), q.get("fields"));
            case "PUT /users": return s.updateUser(s.requireUser(token), json(body));
            case "POST /users/changePassword": return s.changePassword(s.requireUser(token), json(body));
            case "POST /users/forgotPassword": return s.forgotPassword(json(body));
            case "POST /users/changeEmail": return s.changeEmail(s.requireUser(token), json(body));
            case "GET /users/restore": return s.restore(s.requireUser(token), token);
            case "POST /users/logout": return s.logout(s.requireUser(token), token, json(body));
            case "POST /users/bridgeFromParse": return s.bridgeFromParse(json(body));
            case "GET /app/whereami": return s.whereAmI(s.requireUser(token));
            case "POST /app/feedback": return s.feedback(s.optionalUser(token), json(body));
            case "POST /app/transactions": return s.transaction(s.optionalUser(token), json(body));
            case "POST /geo/validatezippr": return s.validate(s.requireUser(token), json(body));
            case "GET /geo/reverseGeocode": return s.reverseGeocode(s.optionalUser(token), q);
            case "GET /geo/autocomplete": return s.autocomplete(s.optionalUser(token), q);
            case "POST /revgeo/google2zippr": return s.revgeo(q, json(body));
            case "POST /zipprs": return s.create(s.requireUser(token), json(body));
            case "GET /zipprs": return s.fetch(q.get("zallezo_codes"));
            case "DELETE /zipprs": return s.delete(s.requireUser(token), q.get("zallezo_codes"));
            case "GET /zipprs/nearbyBuildingZipprs": return s.nearbyBuildings(s.optionalUser(token), q);
            case "POST /zipprs/share": return s.share(s.requireUser(token), json(body));
            case "POST /zipprs/photos/add":
            case "POST /zipprs/photos/replace": {
                User user = s.requireUser(token);
                Map<String, String> fields = new HashMap<>();
                byte[] image = multipart(body, type, fields);
                return s.photo(user, fields, image, path.endsWith("replace"));
            }
            case "GET /sequentialzipprs/zallezoWithoutPrefixCode": return s.sequential(q.get("zallezo"));
            case "PUT /subscriptions/add": return s.subscribe(s.requireUser(token), json(body), true);
            case "PUT /subscriptions/remove": return s.subscribe(s.requireUser(token), json(body), false);
            case "GET /configurations/android": return mConfig.deepCopy();
            case "GET /store": {
                User user = s.optionalUser(token);
                return mCatalog.store(user == null ? 0 : user.data.get("points").getAsInt());
            }
            case "GET /banners": {
                JsonObject place = q.containsKey("latitude") && q.containsKey("longitude")
                        ? s.addressNear(new double[]{ServerState.num(q.get("latitude")), ServerState.num(q.get("longitude"))})
                        : null;
                return mCatalog.banners(place == null ? null : ServerState.str(place, "countrycode"),
                        place == null ? null : ServerState.str(place, "city"));
            }
            case "GET /notifications": return s.notifications(s.requireUser(token), q);
            default:
                break;
        }
        if (method.equals("PUT") && path.startsWith("/zipprs/")) {
            return s.update(s.requireUser(token), path.substring("/zipprs/".length()), json(body));
        }
        if (method.equals("PUT") && path.startsWith("/notifications/")) {
            return s.updateNotification(s.requireUser(token), path.substring("/notifications/".length()), json(body));
        }
        if (method.equals("GET") && path.startsWith("/services/zipprs/")) {
            return mCatalog.servicesFor(s.zallezoForServices(path.substring("/services/zipprs/".length())));
        }
        throw new ApiError(1003, "No route " + route);
    }

    /** Pictures, catalog art, order pages and the email verification link: no headers needed. */
    private boolean servePublic(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/media/")) {
            byte[] image;
            synchronized (mState) {
                image = mState.media(path.substring("/media/".length()));
            }
            if (image == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                respond(exchange, image, "image/jpeg");
            }
            return true;
        }
        if (path.startsWith("/catalog/") && path.endsWith(".png")) {
            respond(exchange, Catalog.IMAGE, "image/png");
            return true;
        }
        String page = null;
        if (path.equals("/zip.pr/v3/internal/services/order") || path.equals("/store/order")) {
            page = mCatalog.orderPage(path, query);
        } else if (path.equals("/users/verifyEmail")) {
            synchronized (mState) {
                page = mState.verifyEmail(query.get("token")) ? "Your email is verified." : "This link is not valid.";
            }
        }
        if (page == null) {
            return false;
        }
        respond(exchange, ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8),
                "text/html; charset=utf-8");
        return true;
    }

    private void respondError(HttpExchange exchange, int code, String reason) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("reason", reason == null ? "" : reason);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ok", false);
        envelope.add("error", error);
        respond(exchange, mGson.toJson(envelope).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void respond(HttpExchange exchange, byte[] bytes, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object body; none or empty is {}. */
    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(1012, "Body must be a JSON object");
        }
    }

    /**
     * Query parameters as the client sends them: values not URL-encoded, so an '&' starts a new
     * parameter only when "name=" follows; percent escapes decoded, '+' kept as it is.
     */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        String last = null;
        for (String part : raw == null ? new String[0] : raw.split("&", -1)) {
            if (KEY.matcher(part).matches()) {
                int eq = part.indexOf('=');
                last = decode(part.substring(0, eq));
                params.put(last, decode(part.substring(eq + 1)));
            } else if (last != null && !part.isEmpty()) {
                params.put(last, params.get(last) + "&" + decode(part));
            }
        }
        return params;
    }

    /** Percent-decoding (UTF-8) that keeps '+' and leaves a stray '%' as it is. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int hi = i + 2 < bytes.length ? Character.digit(bytes[i + 1], 16) : -1;
            int lo = i + 2 < bytes.length ? Character.digit(bytes[i + 2], 16) : -1;
            if (bytes[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Parses a multipart/form-data body by hand, in any part order: text parts go into fields,
     * and the bytes of the part named "image" are returned.
     */
    private static byte[] multipart(byte[] body, String contentType, Map<String, String> fields) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            throw new ApiError(1012, "multipart/form-data expected");
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] image = null;
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length) + 2;
            int next = indexOf(data, delimiter, partStart);
            if (partStart < 2 || next < 0) {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd >= 0 && headerEnd < next) {
                String headers = new String(data, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(headers);
                byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
                if (name.find() && headers.contains("filename=")) {
                    image = name.group(1).equals("image") ? content : image;
                } else if (name.find(0)) {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return image;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
