/*
 * Checks the convergence rate, the convergence ETA and the sampled history that SpawnStatistics
 * reports for one zone as it fills. StatisticsTest.start brings up a server with a zone "arena"
 * capped at 20 mobs and a single zombie group. The test ticks the server forward in steps and
 * reads a fresh toJson snapshot after each step. It expects the rate and ETA to track the last
 * sampled gain, and the ETA key to disappear once the zone has stopped gaining.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ellefen.stats.SpawnStatistics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvergenceTest {
    @TempDir
    Path dir;

    /**
     * Rebuilds the whole JSON on every call and walks zones → arena, so each assertion sees the
     * statistics as they stand after the latest ticks.
     */
    private static JsonObject zone(MinecraftServer server) {
        return SpawnStatistics.getInstance().toJson(server).getAsJsonObject("zones").getAsJsonObject("arena");
    }

    @Test
    void convergenceRateEtaAndHistoryFollowTheZoneFilling() throws Exception {
        // One zombie every 5 ticks towards 20, full at tick 100; statistics sample before the zone
        // spawns in a tick, so they see 11 at tick 60.
        MinecraftServer server = StatisticsTest.start(dir, ", \"maxMobs\": 20",
                "{\"entityId\": \"minecraft:zombie\", \"cooldownTicks\": 5, \"maxAlive\": 20}");
        try {
            Host.tick(server, 60);
            // 0.55 is the 11 counted at tick 60 divided by the cap of 20.
            assertEquals(0.55, zone(server).get("convergenceRate").getAsDouble());
            assertEquals(2, zone(server).get("convergenceETA").getAsInt()); // 8 to go, 11 gained in the last step
            Host.tick(server, 5);
            // Five ticks on, no new sample has been taken, so the ETA still comes from the tick-60
            // step.
            assertEquals(2, zone(server).get("convergenceETA").getAsInt()); // 7 to go, the same step

            JsonObject history = SpawnStatistics.getInstance().toJson(server).getAsJsonObject("history");
            JsonArray perZone = history.getAsJsonObject("perZone").getAsJsonArray("arena");
            // Three samples by tick 65, holding the counts 3, 7 and 11.
            assertEquals(3, history.getAsJsonArray("timestamps").size());
            assertEquals("[3,7,11]", perZone.toString());
            // The total matches the per-zone array because arena is the only zone.
            assertEquals("[3,7,11]", history.getAsJsonArray("totalMobs").toString());

            // The clock reaches 120, after the zone filled at tick 100.
            Host.tick(server, 55);
            assertEquals(1.0, zone(server).get("convergenceRate").getAsDouble());
            Host.tick(server, 60);
            // At tick 180 the zone has stayed full since the last sample, so the rate is 0.0 and
            // no ETA is written.
            assertEquals(0.0, zone(server).get("convergenceRate").getAsDouble());
            assertFalse(zone(server).has("convergenceETA"));
        } finally {
            // Runs in finally so the server stops even when an assertion fails.
            StandInLoader.stop(server);
        }
    }
}
