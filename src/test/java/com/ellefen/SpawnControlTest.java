/*
 * Tests spawn control from several angles: the light bypass in the spawn rule, the FinalizeSpawn
 * filter and the attributes it applies, the join fallback, PositionCheck results, whitelist,
 * blacklist and passthrough patterns, spawn chance, the per-player limit, the global cap and
 * distance bounds. Helpers create entities through Host, post Forge events on the bus and read
 * back either the cancel flag or the result. Tests that change settings rewrite
 * ellefen-common.toml with Host.write, and the next check uses the new values without a restart.
 * FixedRandom pins the chance draw, or fails the test if any draw happens.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.config.MobSpawnConfig;

import java.nio.file.Path;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.StandInLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnControlTest {
    /**
     * With both distances at 0 the distance check never cancels, as the limit checks below rely
     * on.
     */
    private static final String NO_DISTANCE = "spawnMinDistance = 0\nspawnMaxDistance = 0\n";

    @TempDir
    Path dir;

    /** A Random whose nextInt(100) returns a fixed value; with value -1 any draw fails the test. */
    private static final class FixedRandom extends Random {
        private final int value;

        FixedRandom(int value) {
            this.value = value;
        }

        @Override
        public int nextInt(int bound) {
            // A value of -1 means the code must decide without drawing at all.
            if (value < 0) throw new AssertionError("no random draw expected");
            // The draw must use bound 100, so a chance is read as a percentage.
            assertEquals(100, bound);
            return value;
        }
    }

    private MinecraftServer start(String common, String mobs) throws Exception {
        // Adds the [general] header, so callers pass only the key lines.
        return Host.start(dir, "ellefen-common.toml", "[general]\n" + common, "ellefen-mobs.json", mobs);
    }

    private static boolean cancelled(ServerLevel level, Mob mob, MobSpawnType type) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, type);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isSpawnCancelled();
    }

    private static boolean cancelled(ServerLevel level, String id, double x, double z) {
        // Creates the mob at y 64 as a natural spawn.
        return cancelled(level, Host.create(level, id, x, 64, z), MobSpawnType.NATURAL);
    }

    private static Event.Result position(ServerLevel level, String id, MobSpawnType type) {
        MobSpawnEvent.PositionCheck event = new MobSpawnEvent.PositionCheck(Host.create(level, id, 0, 64, 0), level, type);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    private static boolean spawnRule(ServerLevel level, String id) {
        // Calls SpawnPlacements.m_217074_ for the type as a natural spawn at 0,64,0, so the result
        // shows the rule check as the mod changes it.
        return SpawnPlacements.m_217074_(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id)), level,
                MobSpawnType.NATURAL, new BlockPos(0, 64, 0), new Random());
    }

    private static void join(ServerLevel level, int count, double x, double z) {
        for (int i = 0; i < count; i++) {
            // Places zombies one block apart along x, and each must be accepted into the level.
            assertTrue(level.m_7967_(Host.create(level, "minecraft:zombie", x + i, 64, z)));
        }
    }

    @Test
    void lightBypassAllowsConfiguredVanillaMonstersOnly() throws Exception {
        MinecraftServer server = start("", "{\"minecraft:zombie\": {}}");
        try {
            ServerLevel level = server.overworld();
            assertTrue(spawnRule(level, "minecraft:zombie"));
            assertFalse(spawnRule(level, "minecraft:skeleton"));
            assertTrue(MobSpawnConfig.isMobAllowed("customnpcs:customnpc"));
            // customnpcs is let through by the default passthrough pattern, yet its rule check
            // still fails; the bypass covers only mobs listed in the mobs file.
            assertFalse(spawnRule(level, "customnpcs:customnpc"));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void finalizeSpawnFiltersNaturalSpawnsAndAppliesAttributes() throws Exception {
        // The zombie at x 30 is 30 blocks from the player at the origin, inside the 24..128 band,
        // so only the filter and attributes decide.
        MinecraftServer server = start("spawnMinDistance = 24\nspawnMaxDistance = 128\n",
                "{\"minecraft:zombie\": {\"spawnChance\": 100, \"minHealth\": 30, \"maxHealth\": 30,"
                        + " \"speed\": 0.3, \"followRange\": 50, \"sunProof\": true}}");
        try {
            ServerLevel level = server.overworld();
            server.addPlayer("Alex", level, 0, 64, 0);
            Mob zombie = Host.create(level, "minecraft:zombie", 30, 64, 0);
            assertFalse(cancelled(level, zombie, MobSpawnType.NATURAL));
            // Max health and current health both become 30, and speed and follow range take their
            // configured values.
            assertEquals(30.0, zombie.m_21051_(Attributes.f_22276_).m_22115_());
            assertEquals(30.0F, zombie.m_21223_());
            assertEquals(0.3, zombie.m_21051_(Attributes.f_22279_).m_22115_());
            assertEquals(50.0, zombie.m_21051_(Attributes.f_22277_).m_22115_());
            // sunProof puts Items.f_42083_ in the head slot with a drop chance of 0.
            assertSame(Items.f_42083_, zombie.m_6844_(EquipmentSlot.HEAD).m_41720_());
            assertEquals(0.0F, zombie.getDropChance(EquipmentSlot.HEAD));

            assertTrue(cancelled(level, "minecraft:skeleton", 30, 0));
            // An unlisted skeleton is cancelled as a natural spawn, but these three spawn types
            // pass the filter.
            for (MobSpawnType type : new MobSpawnType[] {MobSpawnType.SPAWN_EGG, MobSpawnType.COMMAND, MobSpawnType.MOB_SUMMONED}) {
                assertFalse(cancelled(level, Host.create(level, "minecraft:skeleton", 30, 64, 0), type), type.name());
            }
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void joinFallbackRefusesDisallowedAndZeroChanceMobs() throws Exception {
        MinecraftServer server = start(NO_DISTANCE,
                "{\"minecraft:zombie\": {\"minHealth\": 30, \"maxHealth\": 30}, \"minecraft:creeper\": {\"spawnChance\": 0}}");
        try {
            ServerLevel level = server.overworld();
            // Without a FinalizeSpawn event the join itself refuses an unlisted mob and one with
            // spawnChance 0, and the listed zombie gets its attributes.
            assertFalse(level.m_7967_(Host.create(level, "minecraft:skeleton", 0, 64, 0)));
            assertFalse(level.m_7967_(Host.create(level, "minecraft:creeper", 0, 64, 0)));
            Mob zombie = Host.create(level, "minecraft:zombie", 0, 64, 0);
            assertTrue(level.m_7967_(zombie));
            assertEquals(30.0, zombie.m_21051_(Attributes.f_22276_).m_22115_());
            // Joining again when its chunk loads keeps the mob as it was.
            zombie.m_21153_(12.0F);
            level.unloadChunk(0, 0);
            level.loadChunk(0, 0);
            // The same object is still the level's first entity after the reload, so no new mob
            // was made.
            assertSame(zombie, level.m_8583_().iterator().next());
            assertEquals(12.0F, zombie.m_21223_());

            Mob egg = Host.create(level, "minecraft:skeleton", 0, 64, 0);
            // After a spawn-egg FinalizeSpawn the join accepts even the unlisted skeleton.
            assertFalse(cancelled(level, egg, MobSpawnType.SPAWN_EGG));
            assertTrue(level.m_7967_(egg));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void positionCheckDeniesAllowsOrLeavesDefault() throws Exception {
        MinecraftServer server = start(NO_DISTANCE, "{\"minecraft:zombie\": {}}");
        try {
            ServerLevel level = server.overworld();
            // DENY for a blocked natural spawn, ALLOW for an allowed one, and DEFAULT when the
            // spawn type is not natural.
            assertEquals(Event.Result.DENY, position(level, "minecraft:skeleton", MobSpawnType.NATURAL));
            assertEquals(Event.Result.ALLOW, position(level, "minecraft:zombie", MobSpawnType.NATURAL));
            assertEquals(Event.Result.DEFAULT, position(level, "minecraft:skeleton", MobSpawnType.SPAWN_EGG));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void whitelistBlacklistAndPassthroughPatterns() throws Exception {
        // The patterns are a mod wildcard, one exact id in mixed case, and a bare id with no
        // colon.
        String common = "passthroughMods = [\"customnpcs:*\", \"OtherMod:Boss\", \"plainid\"]\n" + NO_DISTANCE;
        MinecraftServer server = start("whitelistMode = true\n" + common, "{\"minecraft:zombie\": {}}");
        try {
            assertTrue(MobSpawnConfig.isMobAllowed("minecraft:zombie"));
            assertFalse(MobSpawnConfig.isMobAllowed("minecraft:skeleton"));
            // A blocked mob is refused without a draw, and a passthrough mob is allowed without
            // one.
            assertFalse(MobSpawnConfig.shouldSpawn("minecraft:skeleton", new FixedRandom(-1)));
            assertTrue(MobSpawnConfig.isMobAllowed("customnpcs:anything"));
            assertTrue(MobSpawnConfig.shouldSpawn("customnpcs:anything", new FixedRandom(-1)));
            // Matching ignores case, whether the pattern or the id holds the capitals.
            assertTrue(MobSpawnConfig.isMobAllowed("CustomNPCs:Guard"));
            assertTrue(MobSpawnConfig.isMobAllowed("othermod:boss"));
            assertFalse(MobSpawnConfig.isMobAllowed("othermod:minion"));
            assertTrue(MobSpawnConfig.isMobAllowed("PLAINID"));
            // An id without a colon has no mod id, so "customnpcs:*" does not match it.
            assertFalse(MobSpawnConfig.isMobAllowed("customnpcs"));

            // In blacklist mode the listed zombie is blocked, the unlisted skeleton passes without
            // a draw, and passthrough still wins.
            Host.write(dir, "ellefen-common.toml", "[general]\nwhitelistMode = false\n" + common);
            assertFalse(MobSpawnConfig.isMobAllowed("minecraft:zombie"));
            assertFalse(MobSpawnConfig.shouldSpawn("minecraft:zombie", new FixedRandom(-1)));
            assertTrue(MobSpawnConfig.isMobAllowed("minecraft:skeleton"));
            assertTrue(MobSpawnConfig.shouldSpawn("minecraft:skeleton", new FixedRandom(-1)));
            assertTrue(MobSpawnConfig.isMobAllowed("customnpcs:anything"));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void spawnChanceBoundsAndThreshold() throws Exception {
        MinecraftServer server = start(NO_DISTANCE, "{\"minecraft:zombie\": {\"spawnChance\": 0},"
                + " \"minecraft:skeleton\": {\"spawnChance\": 100}, \"minecraft:creeper\": {\"spawnChance\": -5},"
                + " \"minecraft:spider\": {\"spawnChance\": 150}, \"minecraft:husk\": {\"spawnChance\": 30}}");
        try {
            // Chances of 0 or less always fail and 100 or more always pass, with no draw in any of
            // these cases.
            assertFalse(MobSpawnConfig.shouldSpawn("minecraft:zombie", new FixedRandom(-1)));
            assertTrue(MobSpawnConfig.shouldSpawn("minecraft:skeleton", new FixedRandom(-1)));
            assertFalse(MobSpawnConfig.shouldSpawn("minecraft:creeper", new FixedRandom(-1)));
            assertTrue(MobSpawnConfig.shouldSpawn("minecraft:spider", new FixedRandom(-1)));
            // With a chance of 30, draws 0 and 29 spawn while 30 and 99 do not, so a mob spawns
            // only when draw < chance.
            assertTrue(MobSpawnConfig.shouldSpawn("minecraft:husk", new FixedRandom(0)));
            assertTrue(MobSpawnConfig.shouldSpawn("minecraft:husk", new FixedRandom(29)));
            assertFalse(MobSpawnConfig.shouldSpawn("minecraft:husk", new FixedRandom(30)));
            assertFalse(MobSpawnConfig.shouldSpawn("minecraft:husk", new FixedRandom(99)));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void perPlayerLimitGlobalCapAndDistanceBounds() throws Exception {
        // controlAllMobs false limits the counting to monsters.
        MinecraftServer server = start("controlAllMobs = false\nmobLimitPerPlayer = 3\nglobalMobCap = 100\n" + NO_DISTANCE,
                "{\"minecraft:zombie\": {}}");
        try {
            ServerLevel level = server.overworld();
            server.addPlayer("Alex", level, 0, 64, 0);
            server.addPlayer("Sam", level, 1000, 64, 0);
            // 100 shared by 2 players is 50 each; the per-player limit of 3 is stricter. Only
            // monsters are controlled, so the cows nearby do not count.
            join(level, 2, 2, 0);
            for (int i = 0; i < 3; i++) assertTrue(level.m_7967_(Host.create(level, "minecraft:cow", -2 - i, 64, 0)));
            // Two zombies stand near Alex, below the limit of 3; the third one makes the next
            // spawn fail, so a spawn is refused once the count reaches the limit.
            assertFalse(cancelled(level, "minecraft:zombie", 5, 0));
            join(level, 1, 4, 0);
            assertTrue(cancelled(level, "minecraft:zombie", 5, 0));

            for (Entity e : level.m_8583_()) {
                // Calls m_146870_ on every non-player, so the following counts start from the two
                // players alone.
                if (!(e instanceof Player)) e.m_146870_();
            }
            // No per-player limit: the cap of 4 shared by 2 players gives 2 each.
            Host.write(dir, "ellefen-common.toml", "[general]\nmobLimitPerPlayer = 0\nglobalMobCap = 4\n" + NO_DISTANCE);
            // One nearby zombie is under the share of 2; a second one reaches it.
            join(level, 1, 2, 0);
            assertFalse(cancelled(level, "minecraft:zombie", 5, 0));
            join(level, 1, 3, 0);
            assertTrue(cancelled(level, "minecraft:zombie", 5, 0));
            // Far from every player only the level-wide count of 4 applies.
            join(level, 1, 500, 500);
            // Zombies at 2,0, 3,0 and 500,500 make 3 in the level, below 4; the one added at
            // 501,500 makes 4, and the spawn is refused.
            assertFalse(cancelled(level, "minecraft:zombie", 500, 505));
            join(level, 1, 501, 500);
            assertTrue(cancelled(level, "minecraft:zombie", 500, 505));

            // A cap of 0 and a limit of 0 turn both limits off, so only the 10..20 distance band
            // from Alex at the origin decides.
            Host.write(dir, "ellefen-common.toml", "[general]\nglobalMobCap = 0\nmobLimitPerPlayer = 0\n"
                    + "spawnMinDistance = 10\nspawnMaxDistance = 20\n");
            // z -5 lies closer than 10 and z -25 lies beyond 20, so both are cancelled; z -15
            // falls inside the band.
            assertTrue(cancelled(level, "minecraft:zombie", 0, -5));
            assertFalse(cancelled(level, "minecraft:zombie", 0, -15));
            assertTrue(cancelled(level, "minecraft:zombie", 0, -25));
        } finally {
            StandInLoader.stop(server);
        }
    }
}
