/*
 * Tests spawn zones end to end through ZoneManager, MobGroup, SpawnZone, SafeLocationFinder and
 * SpawnStatistics. Zone mobs spawn tagged and with set attributes up to maxAlive, and they despawn
 * when they stray or no player remains. A death lowers the group count, zone files load with
 * defaults, and an entry boost shortens the cooldown. Failed spots bank retries, and balance trims
 * crowds. Each test starts one server through start and keeps it in the server field for the stop
 * method to close. Results are read from the ZoneManager and SpawnStatistics singletons, from
 * group counters and from entity tags.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stats.SpawnStatistics;
import com.ellefen.zone.MobGroup;
import com.ellefen.zone.SafeLocationFinder;
import com.ellefen.zone.SpawnZone;
import com.ellefen.zone.ZoneManager;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZoneTest {
    @TempDir
    Path dir;

    private MinecraftServer server;

    private ServerLevel start(String zonesJson) throws Exception {
        return start(zonesJson, "");
    }

    private ServerLevel start(String zonesJson, String toml) throws Exception {
        // The extra TOML is appended after PersistenceTest.ZONES_ON, so its keys land in the last
        // section that text opens.
        server = Host.start(dir, "ellefen-zones.toml", PersistenceTest.ZONES_ON + toml, "ellefen-zones.json", zonesJson);
        return server.overworld();
    }

    private static String corners(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Builds the two corner objects of a zone box; the plain zone test gives corner1 above
        // corner2, so either order is accepted.
        return "\"corner1\": {\"x\": " + x1 + ", \"y\": " + y1 + ", \"z\": " + z1 + "}, "
                + "\"corner2\": {\"x\": " + x2 + ", \"y\": " + y2 + ", \"z\": " + z2 + "}";
    }

    @AfterEach
    void stop() {
        if (server != null) StandInLoader.stop(server);
    }

    private static List<Entity> zoneMobs(ServerLevel level, String zoneId) {
        List<Entity> mobs = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            // Keeps entities whose ellefen_zone tag equals zoneId, calling equals on zoneId so the
            // tag value read is never dereferenced.
            if (zoneId.equals(e.getPersistentData().m_128461_("ellefen_zone"))) mobs.add(e);
        }
        return mobs;
    }

    private static MobGroup group(String zoneId) {
        // Every zone in these tests has a single group, so index 0 is that group.
        return ZoneManager.getInstance().getZone(zoneId).getMobGroups().get(0);
    }

    private JsonObject zoneJson(String zoneId) {
        return SpawnStatistics.getInstance().toJson(server).getAsJsonObject("zones").getAsJsonObject(zoneId);
    }

    @Test
    void zoneSpawnsTaggedMobsWithAttributesUpToMaxAlive() throws Exception {
        ServerLevel level = start(PersistenceTest.zone(", \"sunProof\": true", "{\"entityId\": \"minecraft:zombie\","
                + " \"cooldownTicks\": 20, \"maxAlive\": 2, \"attributes\": {\"healthMin\": 30, \"healthMax\": 30, \"speed\": 0.3}}"));
        server.addPlayer("Alex", level, 50, 64, 50);
        // With cooldown 20 and maxAlive 2, 100 ticks allow more spawns than the cap. totalSpawned
        // must still be 2, so the group stops at the cap and does not replace anything.
        Host.tick(server, 100);

        List<Entity> mobs = zoneMobs(level, "arena");
        assertEquals(2, mobs.size());
        assertEquals(2, group("arena").getCurrentAliveCount());
        assertEquals(2, zoneJson("arena").get("totalSpawned").getAsInt());
        Mob mob = (Mob) mobs.get(0);
        SpawnZone zone = ZoneManager.getInstance().getZone("arena");
        assertTrue(zone.containsEntity(mob));
        assertEquals(64.0, mob.m_20186_());
        assertEquals("minecraft:zombie", mob.getPersistentData().m_128461_("ellefen_group"));
        // healthMin and healthMax are both 30, so the rolled health can only be 30.
        assertEquals(30.0F, mob.m_21223_());
        assertEquals(0.3, mob.m_21051_(Attributes.f_22279_).m_22115_());
        // With sunProof on, the mob wears the item f_42083_ on its head, and its drop chance of 0
        // keeps the item from dropping.
        assertEquals(Items.f_42083_, mob.m_6844_(EquipmentSlot.HEAD).m_41720_());
        assertEquals(0.0F, mob.getDropChance(EquipmentSlot.HEAD));
    }

    @Test
    void zoneUpkeepTracksPlayersAndDespawnsMobsLeftWithoutThem() throws Exception {
        ServerLevel level = start(PersistenceTest.zone("", "{\"entityId\": \"minecraft:zombie\", \"cooldownTicks\": 1, \"maxAlive\": 3}"));
        ServerPlayer alex = server.addPlayer("Alex", level, 50, 64, 50);
        Host.tick(server, 60);
        // The player's set of current zones must hold "arena" once upkeep has run.
        assertTrue(ZoneManager.getInstance().getPlayerCurrentZones().get(alex.m_20148_()).contains("arena"));
        assertEquals(3, zoneMobs(level, "arena").size());

        // A mob moved out of the zone is despawned at the next check and leaves its group.
        Entity strayed = zoneMobs(level, "arena").get(0);
        // x 150 lies outside the zone, so the next check despawns this mob within 30 ticks.
        strayed.m_7678_(150, 64, 50, 0, 0);
        Host.tick(server, 30);
        assertTrue(strayed.m_213877_());

        // The player walks out: the zone's mobs, now far from any player in it, go too.
        alex.m_7678_(300, 64, 300, 0, 0);
        // At (300, 64, 300) Alex is no longer in "arena", so all its mobs go. The alive count
        // falls to 0 and the player's zone set loses the entry.
        Host.tick(server, 60);
        assertEquals(0, zoneMobs(level, "arena").size());
        assertEquals(0, group("arena").getCurrentAliveCount());
        assertFalse(ZoneManager.getInstance().getPlayerCurrentZones().get(alex.m_20148_()).contains("arena"));

        server.removePlayer(alex);
        // On leaving, the player's entry is removed entirely, not just emptied.
        assertNull(ZoneManager.getInstance().getPlayerCurrentZones().get(alex.m_20148_()));
    }

    @Test
    void zoneMobDeathLowersItsGroupAndCountsTheKill() throws Exception {
        ServerLevel level = start(PersistenceTest.zone("", "{\"entityId\": \"minecraft:husk\", \"cooldownTicks\": 1, \"maxAlive\": 2}"));
        server.addPlayer("Alex", level, 50, 64, 50);
        Host.tick(server, 5);
        // The kill count is read as a baseline first, so the check stays relative to whatever was
        // counted before.
        int killed = zoneJson("arena").get("totalKilled").getAsInt();

        // Only the death event is posted and the entity is not actually killed. The group count
        // still drops from 2 to 1, and totalKilled rises by one.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent((LivingEntity) zoneMobs(level, "arena").get(0)));
        assertEquals(1, group("arena").getCurrentAliveCount());
        assertEquals(killed + 1, zoneJson("arena").get("totalKilled").getAsInt());
    }

    @Test
    void zoneFileFillsDefaultsSkipsAZoneWithoutACornerAndReplacesABrokenFile() throws Exception {
        start("{\"plain\": {" + corners(9, 70, 9, 0, 60, 0) + ", \"mobGroups\": [{\"entityId\": \"minecraft:zombie\"}]},"
                + " \"half\": {\"corner1\": {\"x\": 0, \"y\": 60, \"z\": 0}}}", "defaultDespawnDistance = 90\n");
        ZoneManager manager = ZoneManager.getInstance();
        // "half" has no corner2, so it is skipped while "plain" loads.
        assertNull(manager.getZone("half"));
        SpawnZone plain = manager.getZone("plain");
        assertTrue(plain.isEnabled());
        assertEquals("minecraft:overworld", plain.getDimension());
        assertEquals(50, plain.getMaxMobs());
        // defaultDespawnDistance 90 from the TOML fills the zone's missing despawn distance. The
        // other missing values must come out as 50 max mobs, 0 XP and every feature off.
        assertEquals(90, plain.getDespawnDistance());
        assertEquals(0, plain.getXpReward());
        assertFalse(plain.isEntryBoostEnabled() || plain.isBalanceEnabled() || plain.isSunProof());
        // The box spans whole blocks, so corners at x 9 and 0 give a maximum x of 10.0.
        assertEquals(10.0, plain.getBoundingBox().f_82291_);
        MobGroup group = plain.getMobGroups().get(0);
        // A group given only its entityId gets cooldown 60, maxAlive 10 and a spawn distance of 16
        // to 40.
        assertEquals(60, group.getCooldownTicks());
        assertEquals(10, group.getMaxAlive());
        assertEquals(16, group.getSpawnMinDistance());
        assertEquals(40, group.getSpawnMaxDistance());

        // A JSON array in place of an object is the broken file. A reload at permission level 4
        // must report 1 zone, load example_zone disabled and write it back to the file.
        Host.write(dir, "ellefen-zones.json", "[\"not\", \"an object\"]");
        List<String> answers = new ArrayList<>();
        server.getCommandDispatcher().execute("ellefen reload", new CommandSourceStack("Op", 4, answers::add));
        assertTrue(answers.get(0).contains("1 zones"));
        assertFalse(manager.getZone("example_zone").isEnabled());
        assertTrue(Host.read(dir, "ellefen-zones.json").contains("\"example_zone\""));
    }

    @Test
    void entryBoostDividesTheCooldownForItsDuration() throws Exception {
        // Cooldown 80 divided by 4 from the entry at tick 60 until tick 160: spawns at 60, 80, ..., 140.
        ServerLevel level = start(PersistenceTest.zone(", \"entryBoost\": {\"enabled\": true, \"multiplier\": 4.0, \"durationTicks\": 100}",
                "{\"entityId\": \"minecraft:zombie\", \"cooldownTicks\": 80, \"maxAlive\": 20}"));
        server.addPlayer("Alex", level, 50, 64, 50);
        Host.tick(server, 150);
        // Five spawns at ticks 60, 80, 100, 120 and 140 make five alive by tick 150. The reported
        // effectiveCooldown is 80 / 4 = 20.
        assertEquals(5, group("arena").getCurrentAliveCount());
        assertEquals(20, zoneJson("arena").getAsJsonArray("mobGroups").get(0).getAsJsonObject().get("effectiveCooldown").getAsInt());
        Host.tick(server, 69);
        // The boost ends at tick 160, so the next spawn falls at 140 + 80 = 220. At tick 219 there
        // are still five, and tick 220 brings the sixth.
        assertEquals(5, group("arena").getCurrentAliveCount());
        Host.tick(server, 1);
        assertEquals(6, group("arena").getCurrentAliveCount());
    }

    @Test
    void failedAttemptsBankRetriesUpToFiveThatLaterSpawnTogether() throws Exception {
        // The zone lies wholly in the air, so no spot is safe until a floor is laid.
        ServerLevel level = start("{\"sky\": {" + corners(0, 100, 0, 15, 120, 15)
                + ", \"mobGroups\": [{\"entityId\": \"minecraft:zombie\", \"cooldownTicks\": 1, \"maxAlive\": 5,"
                + " \"spawnMinDistance\": 4, \"spawnMaxDistance\": 8}]}}");
        // The player stands at y 110 inside the air-filled zone, so every spot the finder tries
        // lacks ground.
        server.addPlayer("Alex", level, 8, 110, 8);
        MobGroup group = group("sky");
        Host.tick(server, 2);
        // After two ticks there have been three attempts, all failing for lack of a location. Two
        // retries are banked and one has already been spent.
        assertEquals(3, group.getSpawnAttempts());
        assertEquals(3, group.getFailNoLocation());
        assertEquals(2, group.getPendingRetries());
        assertEquals(1, group.getTotalRetried());
        Host.tick(server, 4);
        // The bank stops at 5 however many more attempts fail.
        assertEquals(5, group.getPendingRetries());

        for (int x = 0; x < 16; x++) {
            // A stone floor at y 100 covers the whole zone, from x and z 0 to 15.
            for (int z = 0; z < 16; z++) level.setBlock(new BlockPos(x, 100, z), Blocks.STONE);
        }
        Host.tick(server, 1);
        // A single tick spends all five banked retries at once, filling maxAlive and emptying the
        // bank.
        assertEquals(5, group.getCurrentAliveCount());
        assertEquals(0, group.getPendingRetries());
    }

    @Test
    void safeSpotStaysInsideTheZoneOnSafeGround() throws Exception {
        ServerLevel level = start("{\"pen\": {" + corners(0, 60, 0, 3, 70, 3)
                + ", \"mobGroups\": [{\"entityId\": \"minecraft:zombie\"}]}}");
        ServerPlayer alex = server.addPlayer("Alex", level, 2, 64, 2);
        SpawnZone pen = ZoneManager.getInstance().getZone("pen");
        // A fixed seed makes the twenty picks repeat on every run.
        Random random = new Random(7);
        for (int i = 0; i < 20; i++) {
            BlockPos pos = SafeLocationFinder.findSpawnPosition(alex, pen, pen.getMobGroups().get(0), random);
            assertNotNull(pos);
            // Each pick stands at y 64 and must lie inside the zone's 4 by 4 box.
            assertEquals(64, pos.m_123342_());
            assertTrue(pen.containsPos(pos));
        }
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.f_49991_);
        }
        // A lava pool: its surface is not ground, and no mob stands inside it.
        assertNull(SafeLocationFinder.findSpawnPosition(alex, pen, pen.getMobGroups().get(0), random));
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.f_50450_);
        }
        // A solid block from the dangerous list is refused as ground.
        assertNull(SafeLocationFinder.findSpawnPosition(alex, pen, pen.getMobGroups().get(0), random));
    }

    @Test
    void balanceTrimsOnlyAboveTheThresholdAndAtMostMaxDespawnPerCycle() throws Exception {
        String groups = ", \"mobGroups\": [{\"entityId\": \"minecraft:zombie\", \"cooldownTicks\": 1, \"maxAlive\": 6}]";
        // The three zones share one box and one group but differ in threshold, with at most 3
        // despawns per cycle.
        ServerLevel level = start("{\"calm\": {" + corners(0, 60, 0, 99, 100, 99) + groups
                + ", \"balance\": {\"enabled\": true, \"threshold\": 6, \"maxDespawnPerCycle\": 3}},"
                + " \"busy\": {" + corners(0, 60, 0, 99, 100, 99) + groups
                + ", \"balance\": {\"enabled\": true, \"threshold\": 5, \"maxDespawnPerCycle\": 3}},"
                + " \"crowded\": {" + corners(0, 60, 0, 99, 100, 99) + groups
                + ", \"balance\": {\"enabled\": true, \"threshold\": 2, \"maxDespawnPerCycle\": 3}}}");
        server.addPlayer("Alex", level, 50, 64, 50);
        server.addPlayer("Blair", level, 52, 64, 50);
        // Six mobs of each zone stand near both players when the balance runs at tick 50.
        Host.tick(server, 50);
        // With six mobs each, calm at threshold 6 is not above it and loses none. Busy loses 6 − 5
        // = 1. Crowded would lose 6 − 2 = 4 but is held to maxDespawnPerCycle 3.
        assertEquals(0, group("calm").getBalanceDespawned());
        assertEquals(1, group("busy").getBalanceDespawned());
        assertEquals(3, group("crowded").getBalanceDespawned());
    }
}
