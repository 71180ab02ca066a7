package com.Zallezo;

import java.io.IOException;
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

    public static synchronized ReplacementServer get() {
        if (sServer == null) {
            try {
                String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")),
                        StandardCharsets.UTF_8);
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
}
