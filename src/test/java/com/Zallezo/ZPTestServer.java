/*
 * Starts one replacement REST server for the whole test run and lets tests call it directly. get()
 * reads the app's bundled config.json, starts the server with the test API key and keeps it in a
 * static field, so later calls reuse it; call() sends one request to its base URL with that key
 * and an optional session token, then unwraps the JSON reply.
 */
package com.Zallezo;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import zallezo.server.ReplacementServer;

/**
 * Starts the replacement REST server (stubs/server) once per run, on a free port of 127.0.0.1,
 * serving the app's bundled config.json. ShadowZPEndPoints points the app's api_base_url at it.
 */
public final class ZPTestServer {

    public static final String API_KEY = "zallezo-test-api-key";
    private static ReplacementServer sServer;

    private ZPTestServer() {
    }

    /**
     * Synchronized so that threads calling at once still start only one server.
     */
    public static synchronized ReplacementServer get() {
        if (sServer == null) {
            try {
                // A relative path, so it resolves against the working directory the tests run
                // from.
                String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")),
                        StandardCharsets.UTF_8);
                // Port 0 lets the system pick a free port.
                sServer = ReplacementServer.start(0, API_KEY, config);
            } catch (IOException e) {
                throw new IllegalStateException("replacement server didn't start", e);
            }
        }
        return sServer;
    }

    public static String baseUrl() {
        return get().getBaseUrl();
    }

    /** A call to the server, as a test's setup or check: its "response", else its "error" object. */
    public static Object call(String method, String path, JSONObject body, String token) throws Exception {
        // The path's first character is dropped, so "/users" is appended as "users".
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path.substring(1)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-zallezo-api-key", API_KEY);
        if (token != null) {
            c.setRequestProperty("x-zallezo-sessiontoken", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject envelope = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A reply with "ok" false yields its "error" object; a missing "ok" makes getBoolean
            // throw.
            return envelope.getBoolean("ok") ? envelope.get("response") : envelope.getJSONObject("error");
        }
    }
}
