/*
 * Turns on the web dashboard at a free port and runs 20 ticks with one player. It then fetches the
 * page and the /api/stats JSON over HTTP. Once the server stops, the same request must fail.
 * freePort picks the port before the server starts, and get makes each request and requires status
 * 200.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebDashboardTest {
    @TempDir
    Path dir;

    static int freePort() throws IOException {
        // Binding port 0 makes the system choose an unused port; the socket is closed again before
        // returning, so the server can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        c.setConnectTimeout(2000);
        try {
            // getResponseCode throws IOException when nothing listens on the port, which the check
            // after the server stops depends on.
            assertEquals(200, c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    @Test
    void dashboardServesPageAndStatsUntilTheServerStops() throws Exception {
        int port = freePort();
        // No zone file is written, yet the stats must list example_zone, so that zone appears even
        // without a configured file.
        MinecraftServer server = Host.start(dir, "ellefen-zones.toml",
                "[zones]\nzonesEnabled = true\nwebEnabled = true\nwebPort = " + port + "\n");
        try {
            server.addPlayer("Alex", server.overworld(), 10, 64, 10);
            Host.tick(server, 20);
            assertTrue(get(port, "/").contains("/api/stats"));
            JsonObject stats = JsonParser.parseString(get(port, "/api/stats")).getAsJsonObject();
            // serverTick must equal exactly the 20 ticks run, so the counter starts at zero with
            // the server.
            assertEquals(20, stats.get("serverTick").getAsInt());
            assertEquals("Alex", stats.getAsJsonArray("players").get(0).getAsJsonObject().get("name").getAsString());
            assertTrue(stats.getAsJsonObject("zones").has("example_zone"));
        } finally {
            StandInLoader.stop(server);
        }
        // After the stop the port must refuse connections, so get throws IOException instead of
        // returning a page.
        assertThrows(IOException.class, () -> get(port, "/"));
    }
}
