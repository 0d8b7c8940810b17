/*
 * Tests world-wide mob upkeep outside zones in three parts. Forced despawning removes far mobs.
 * Balancing trims the crowd near one player down to a fair share. The custom spawner places
 * configured mobs around a player and stops at a per-player limit or a global cap. Each test
 * starts a server from a common TOML and a mob JSON, places players and mobs with add and row, and
 * runs ticks. It then checks which mobs report m_213877_ as true, or which entities carry the
 * ellefen_custom_spawn flag.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.StandInLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldUpkeepTest {
    /** Blacklist mode with an empty mob file: every mob may join, and the custom spawner has nothing to spawn. */
    private static final String OPEN = "[general]\nwhitelistMode = false\n";

    @TempDir
    Path dir;

    private static Mob add(ServerLevel level, String id, double x, double z) {
        Mob mob = Host.create(level, id, x, 64, z);
        // The test fails at once if the level refuses the mob, so later counts never include a mob
        // that never joined.
        assertTrue(level.m_7967_(mob));
        return mob;
    }

    /** Mobs added in a row along x, from x0 on, one block apart. */
    private static List<Mob> row(ServerLevel level, int x0, int count) {
        List<Mob> mobs = new ArrayList<>();
        for (int i = 0; i < count; i++) mobs.add(add(level, "minecraft:zombie", x0 + i, 0));
        return mobs;
    }

    private static long alive(List<Mob> mobs) {
        // Counts the mobs whose m_213877_ is false; the tests expect that flag to turn true once
        // upkeep has removed a mob.
        return mobs.stream().filter(m -> !m.m_213877_()).count();
    }

    private static List<Entity> customSpawns(ServerLevel level) {
        List<Entity> found = new ArrayList<>();
        // Test-added mobs never get the ellefen_custom_spawn flag, so only the spawner's own
        // output is collected.
        for (Entity e : level.m_8583_()) {
            if (e.getPersistentData().m_128471_("ellefen_custom_spawn")) found.add(e);
        }
        return found;
    }

    @Test
    void forcedDespawnRemovesOnlyFarUnprotectedMobs() throws Exception {
        MinecraftServer server = Host.start(dir, "ellefen-common.toml", OPEN + "despawnDistance = 32\n",
                "ellefen-mobs.json", "{}");
        try {
            ServerLevel level = server.overworld();
            server.addPlayer("Alex", level, 0, 64, 0);
            // far is 100 blocks from Alex, well beyond despawnDistance 32. The other five are
            // either within 32 or carry something expected to protect them: a zone tag, the
            // ClanHordeMob flag, the customnpcs type, or m_21530_.
            Mob far = add(level, "minecraft:zombie", 100, 0);
            Mob near = add(level, "minecraft:zombie", 10, 0);
            Mob zoneMob = Host.create(level, "minecraft:zombie", 0, 64, 100);
            zoneMob.getPersistentData().m_128359_("ellefen_zone", "arena");
            assertTrue(level.m_7967_(zoneMob));
            Mob horde = Host.create(level, "minecraft:zombie", -100, 64, 0);
            horde.getPersistentData().m_128379_("ClanHordeMob", true);
            assertTrue(level.m_7967_(horde));
            Mob npc = add(level, "customnpcs:customnpc", 0, -100);
            Mob named = add(level, "minecraft:zombie", 100, 100);
            named.m_21530_();

            // The despawn pass is expected at tick 50: far survives 49 ticks, and one more tick
            // removes it.
            Host.tick(server, 49);
            assertFalse(far.m_213877_());
            Host.tick(server, 1);
            assertTrue(far.m_213877_());
            assertEquals(0, alive(List.of(far)));
            // Mobs as far away as 100 blocks survive here, so only the lack of protection, not
            // distance alone, decides removal.
            assertEquals(5, alive(List.of(near, zoneMob, horde, npc, named)));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void balanceTrimsTheCrowdedPlayerToFairShare() throws Exception {
        // fairShare 5, tolerance max(3, 5 / 5) = 3: more than 8 mobs near a player is too many.
        MinecraftServer server = Host.start(dir, "ellefen-common.toml", OPEN + "mobLimitPerPlayer = 5\nglobalMobCap = 0\n",
                "ellefen-mobs.json", "{}");
        try {
            ServerLevel level = server.overworld();
            server.addPlayer("Alex", level, 0, 64, 0);
            ServerPlayer bea = server.addPlayer("Bea", level, 1000, 64, 0);
            // The crowds are 1000 blocks apart, so each counts toward one player only. Alex has
            // ten zombies at x 2 to 11, of which nine are counted, which is over the threshold of
            // 8. Bea's three are under it.
            List<Mob> alex = row(level, 2, 10);
            List<Mob> beas = row(level, 1002, 3);
            alex.get(9).m_21530_(); // persistent, such as a named mob: kept and not counted

            Host.tick(server, 80);
            // Alex's nine counted mobs are cut back to the fair share of 5. The five kept are the
            // nearest ones, at x 2 to 6, and the four at x 7 to 10 go.
            assertEquals(5, alive(alex.subList(0, 5)));
            assertEquals(0, alive(alex.subList(5, 9)));
            assertFalse(alex.get(9).m_213877_());
            assertEquals(3, alive(beas));

            server.removePlayer(bea);
            // With Bea gone, these five at x 7 to 11 bring Alex back to ten counted mobs, above 8.
            // All must still survive, so nothing is trimmed while only one player is online.
            List<Mob> alone = row(level, 7, 5);
            Host.tick(server, 100);
            assertEquals(5, alive(alex.subList(0, 5)));
            assertEquals(5, alive(alone));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void balanceTrimsOnlyBeyondFairSharePlusTolerance() throws Exception {
        // fairShare = 50 / 2 players = 25, tolerance max(3, 25 / 5) = 5: threshold 30.
        MinecraftServer server = Host.start(dir, "ellefen-common.toml", OPEN + "mobLimitPerPlayer = 0\nglobalMobCap = 50\n",
                "ellefen-mobs.json", "{}");
        try {
            ServerLevel level = server.overworld();
            server.addPlayer("Alex", level, 0, 64, 0);
            server.addPlayer("Bea", level, 1000, 64, 0);
            // Alex has exactly the threshold of 30 and keeps them all. Bea has 31, one over, and
            // is cut down to the fair share of 25, not just back to 30.
            List<Mob> atThreshold = row(level, 1, 30);
            List<Mob> oneMore = row(level, 1001, 31);

            Host.tick(server, 80);
            assertEquals(30, alive(atThreshold));
            assertEquals(25, alive(oneMore));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void spawnerPlacesConfiguredMobsOnSafeSpotsAroundThePlayer() throws Exception {
        MinecraftServer server = Host.start(dir, "ellefen-common.toml", "[general]\nspawnMinDistance = 24\nspawnMaxDistance = 40\n",
                "ellefen-mobs.json", "{\"minecraft:husk\": {\"spawnChance\": 100}}");
        try {
            ServerLevel level = server.overworld();
            server.addPlayer("Alex", level, 0, 64, 0);
            // No custom spawn exists after 39 ticks but at least one exists after 40, so the
            // spawner's first pass falls on tick 40.
            Host.tick(server, 39);
            assertTrue(customSpawns(level).isEmpty());
            Host.tick(server, 1);

            List<Entity> spawned = customSpawns(level);
            // With spawnChance 100, one pass must yield between one and three husks.
            assertTrue(spawned.size() >= 1 && spawned.size() <= 3, "spawned " + spawned.size());
            for (Entity e : spawned) {
                assertEquals("minecraft:husk", ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString());
                // Every spawn stands at y 64, the height the player stands at.
                assertEquals(64.0, e.m_20186_());
                // The mob stands on the centre of the chosen block, up to 0.71 off the drawn point.
                double distance = Math.hypot(e.m_20185_(), e.m_20189_());
                assertTrue(distance >= 23 && distance <= 41, "distance " + distance);
            }
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void spawnerStopsAtThePlayerLimitAndTheGlobalCap() throws Exception {
        String husks = "{\"minecraft:husk\": {\"spawnChance\": 100}}";
        // Three husks near the player reach a limit of 3.
        Path limit = dir.resolve("limit");
        // Each server gets its own subdirectory so the two configurations are written to separate
        // files.
        MinecraftServer server = Host.start(limit, "ellefen-common.toml", "[general]\nmobLimitPerPlayer = 3\nglobalMobCap = 0\n",
                "ellefen-mobs.json", husks);
        try {
            server.addPlayer("Alex", server.overworld(), 0, 64, 0);
            // The three husks at x 5 to 7 are near the player and fill the limit of 3, so the pass
            // at tick 40 must spawn nothing.
            for (int x = 5; x < 8; x++) add(server.overworld(), "minecraft:husk", x, 0);
            Host.tick(server, 40);
            assertTrue(customSpawns(server.overworld()).isEmpty());
        } finally {
            StandInLoader.stop(server);
        }

        // Three husks outside the check radius: the player's own count is 0, but the cap of 3 is full.
        Path cap = dir.resolve("cap");
        server = Host.start(cap, "ellefen-common.toml", "[general]\nmobLimitPerPlayer = 0\nglobalMobCap = 3\n",
                "ellefen-mobs.json", husks);
        try {
            server.addPlayer("Alex", server.overworld(), 0, 64, 0);
            for (int x = 100; x < 103; x++) add(server.overworld(), "minecraft:husk", x, 0);
            Host.tick(server, 40);
            // Any custom spawn here would mean the cap ignored mobs outside the player's own
            // radius.
            assertTrue(customSpawns(server.overworld()).isEmpty());
        } finally {
            StandInLoader.stop(server);
        }
    }
}
