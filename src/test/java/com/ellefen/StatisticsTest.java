/*
 * Checks the JSON snapshot that SpawnStatistics builds from a running server. The server has a
 * zone "arena" with one zombie group and an entry boost, and one player stands in that zone. After
 * 120 ticks the test reads the mob totals, the zone's entity list and boost state, the terrain
 * grid, the player entry and the history series. It checks that they all agree on the same three
 * zombies.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stats.SpawnStatistics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatisticsTest {
    @TempDir
    Path dir;

    /** No configured mobs, so the custom spawner adds nothing beside the zone's mobs. */
    static MinecraftServer start(Path dir, String zoneExtra, String group) throws Exception {
        // The mob file is an empty JSON object, so any mob present comes from the zone group. The
        // player at (50, 64, 50) is expected inside "arena", as the snapshot's player entry later
        // confirms.
        MinecraftServer server = Host.start(dir, "ellefen-mobs.json", "{}", "ellefen-zones.toml", PersistenceTest.ZONES_ON,
                "ellefen-zones.json", PersistenceTest.zone(zoneExtra, group));
        server.addPlayer("Alex", server.overworld(), 50, 64, 50);
        return server;
    }

    @Test
    void snapshotServesPositionsTerrainBoostAndPlayers() throws Exception {
        MinecraftServer server = start(dir, ", \"entryBoost\": {\"enabled\": true, \"durationTicks\": 1000}",
                "{\"entityId\": \"minecraft:zombie\", \"cooldownTicks\": 1, \"maxAlive\": 3}");
        try {
            // With cooldown 1 and maxAlive 3, 120 ticks leave the group full. That is why
            // totalMobs, the zone entity list and the player's nearby counts are all expected to
            // read 3.
            Host.tick(server, 120);
            JsonObject json = SpawnStatistics.getInstance().toJson(server);
            JsonObject zone = json.getAsJsonObject("zones").getAsJsonObject("arena");
            assertEquals(3, json.get("totalMobs").getAsInt());
            assertEquals(3, zone.getAsJsonArray("entities").size());
            assertTrue(zone.getAsJsonArray("entities").get(0).getAsJsonObject().get("zone").getAsBoolean());
            assertTrue(zone.get("boostActive").getAsBoolean());
            // The entryBoost object sets no multiplier, so the expected 4.0 is the value the zone
            // loading fills in when it is missing.
            assertEquals(4.0, zone.get("cooldownDivider").getAsDouble());

            JsonObject terrain = zone.getAsJsonObject("terrain");
            assertEquals(100, terrain.get("w").getAsInt());
            // A terrain width of 100 yields a 100 by 100 grid sent as one string with a character
            // per cell, so "d" must be 10000 characters long.
            assertEquals("G".repeat(100 * 100), terrain.get("d").getAsString());
            assertTrue(json.has("globalTerrain"));

            JsonObject player = json.getAsJsonArray("players").get(0).getAsJsonObject();
            assertEquals("arena", player.get("zone").getAsString());
            assertEquals(3, player.get("nearbyMobs").getAsInt());
            assertEquals(3, player.getAsJsonArray("nearbyEntities").size());
            JsonArray history = json.getAsJsonObject("history").getAsJsonArray("zoneMobs");
            // Six history samples are expected after 120 ticks, so changing the tick count above
            // can change this number.
            assertEquals(6, history.size());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            StandInLoader.stop(server);
        }
    }
}
