/*
 * Gathers mob, zone, terrain and player statistics on the server and serves them as one JSON
 * snapshot. tick drives it: every 20 ticks it samples mob counts into ring-buffer histories, every
 * 60 ticks it refreshes entity positions, zone convergence rates and boost flags, and every 6000
 * ticks it rebuilds terrain maps. recordSpawn and recordKill add to lifetime counters from
 * outside. toJson reads these cached results together with live zone and player data, so its
 * output is only as fresh as the last sampling pass. State is held by one lazily created instance.
 */
package com.ellefen.stats;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ellefen.config.MobSpawnConfig;
import com.ellefen.config.ZoneConfig;
import com.ellefen.zone.MobGroup;
import com.ellefen.zone.SpawnZone;
import com.ellefen.zone.ZoneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.registries.ForgeRegistries;

public class SpawnStatistics {

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static SpawnStatistics instance;

    /**
     * One slot is filled per 20-tick sample, so 300 slots span 6000 ticks, about five minutes at
     * 20 ticks per second.
     */
    private static final int HISTORY_SIZE = 300;
    /**
     * totalMobHistory, zoneMobHistory and timestampHistory are parallel ring buffers that share
     * historyIndex. A slot with timestamp 0 has never been written.
     */
    private final int[] totalMobHistory = new int[HISTORY_SIZE];
    private final int[] zoneMobHistory = new int[HISTORY_SIZE];
    /**
     * One ring buffer per zone id, written at the same historyIndex as the global buffers. A zone
     * first seen mid-run has zeros in all earlier slots.
     */
    private final Map<String, int[]> perZoneHistory = new ConcurrentHashMap<>();
    private final long[] timestampHistory = new long[HISTORY_SIZE];
    /**
     * Points at the next slot to write, which is also the oldest slot once the buffer has wrapped.
     */
    private int historyIndex = 0;

    /**
     * These caches are replaced by reference on each sampling pass rather than changed in place,
     * so a reader always sees one complete map or list.
     */
    private volatile int cachedWorldMobCount = 0;
    private volatile Map<String, Integer> cachedMobCountByType = new ConcurrentHashMap<>();
    private volatile Map<String, Integer> cachedPlayerNearbyMobs = new ConcurrentHashMap<>();
    private volatile List<EntityPos> cachedEntityPositions = new ArrayList<>();

    /**
     * Keyed by zone id, plus the "__global__" key for the map covering all zones and players.
     */
    private final Map<String, TerrainData> terrainCache = new HashMap<>();
    /**
     * Stays 0 until the first scan, and tick treats 0 as "never scanned".
     */
    private long lastTerrainScan = 0;
    private static final long TERRAIN_SCAN_INTERVAL = 6000;
    /**
     * Limits the samples along a zone's longer side by raising the sampling step. The other side
     * is divided by the same step.
     */
    private static final int MAX_TERRAIN_SAMPLES = 128;

    /**
     * These three maps are written together by updateConvergence, keyed by zone id.
     * previousMobCounts is the baseline for the next step.
     */
    private final Map<String, Double> convergenceRates = new ConcurrentHashMap<>();
    private final Map<String, Integer> previousMobCounts = new ConcurrentHashMap<>();
    private final Map<String, Integer> lastStepGains = new ConcurrentHashMap<>();

    /**
     * True when at least one player inside the zone is entry-boosted at the last check, set by
     * updateBoostStatus.
     */
    private final Map<String, Boolean> zoneBoostActive = new ConcurrentHashMap<>();

    /**
     * Lifetime counters that only grow. A key is created on its first record call, and toJson
     * reads a missing key as 0.
     */
    private final Map<String, AtomicLong> totalSpawnedByEntity = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> totalKilledByEntity = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> totalSpawnedByZone = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> totalKilledByZone = new ConcurrentHashMap<>();

    /**
     * Snapshot of one mob taken by collectEntityPositions. zoneId is null unless isZoneMob is
     * true.
     */
    public static class EntityPos {
        public final double x, y, z;
        public final String type;
        public final boolean isZoneMob;
        public final String zoneId;

        public EntityPos(double x, double y, double z, String type, boolean isZoneMob, String zoneId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
            this.isZoneMob = isZoneMob;
            this.zoneId = zoneId;
        }
    }

    /**
     * A sampled top-down map. data holds width*height characters row by row along z, so cell (sx,
     * sz) is at index sz*width+sx and covers world x = offsetX+sx*scale, z = offsetZ+sz*scale.
     */
    public static class TerrainData {
        public int width;
        public int height;
        public int offsetX;
        public int offsetZ;
        public int scale;
        public String data;
        /**
         * String.hashCode of data widened to long, so the same map always gets the same hash.
         */
        public long hash;
    }

    private SpawnStatistics() {
    }

    /**
     * Not synchronized, so it is meant to be reached first from a single thread such as the server
     * thread.
     */
    public static SpawnStatistics getInstance() {
        if (instance == null) {
            instance = new SpawnStatistics();
        }
        return instance;
    }

    /**
     * Reads the tick counter once and runs each job when that value hits its multiple. Terrain
     * scans run on the first call and again once 6000 ticks have passed since the last scan. For
     * example, a first call at tick 1234 scans, and the next scan comes at tick 7234 or later. If
     * the counter is 0 at the first scan, lastTerrainScan stays 0 and the following call scans
     * again.
     */
    public void tick(MinecraftServer server) {
        long tick = server.m_129921_();
        // Mob sampling every 20 ticks fills one history slot each time.
        if (tick % 20 == 0) {
            sampleMobCounts(server);
        }
        // The 60-tick cadence is what toJson's ETA treats as a 3-second step.
        if (tick % 60 == 0) {
            collectEntityPositions(server);
            updateConvergence();
            updateBoostStatus(server);
        }
        if (tick - lastTerrainScan >= TERRAIN_SCAN_INTERVAL || lastTerrainScan == 0) {
            scanAllTerrain(server);
            lastTerrainScan = tick;
        }
    }

    /**
     * Counts every Mob that is not a Player across all levels, both in total and per registry id.
     * It also counts the Mobs around each player, then records the world total, the sum of zone
     * counts and each zone's count into the current history slot before advancing the index.
     */
    private void sampleMobCounts(MinecraftServer server) {
        int worldTotal = 0;
        Map<String, Integer> mobsByType = new HashMap<>();
        Map<String, Integer> playerNearby = new HashMap<>();

        // Builds new maps locally and publishes them only after every level is done, so toJson
        // never sees a half-built map.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Mobs without a registry key still count toward worldTotal but get no per-type
                // entry.
                if (entity instanceof Player) continue;
                if (entity instanceof Mob) {
                    worldTotal++;
                    ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                    if (rl != null) {
                        mobsByType.merge(rl.toString(), 1, Integer::sum);
                    }
                }
            }
            for (ServerPlayer player : level.m_6907_()) {
                int nearby = 0;
                // The loop only counts matches from the area query, using the area built from the
                // player's bounding box with 64.0. The filter keeps Mobs that are not Players, the
                // same rule used for the world total.
                for (Entity e : level.m_6249_((Entity) null, player.m_20191_().m_82400_(64.0), candidate -> candidate instanceof Mob && !(candidate instanceof Player))) {
                    nearby++;
                }
                // Keyed by display-name string. Two players with the same string share one entry,
                // and the last one written wins.
                playerNearby.put(player.m_7755_().getString(), nearby);
            }
        }

        cachedWorldMobCount = worldTotal;
        cachedMobCountByType = mobsByType;
        cachedPlayerNearbyMobs = playerNearby;

        // Zone counts come from each zone's own tracking, not from the entity scan above.
        ZoneManager manager = ZoneManager.getInstance();
        int zoneMobs = 0;
        for (SpawnZone zone : manager.getZones().values()) {
            int zc = zone.getCurrentMobCount();
            zoneMobs += zc;
            // Creates a zone's buffer the first time that zone is seen and writes only the current
            // slot.
            int[] zoneHist = perZoneHistory.computeIfAbsent(zone.getId(), k -> new int[HISTORY_SIZE]);
            zoneHist[historyIndex] = zc;
        }

        // All parallel buffers are written before the index moves. The modulo wraps 299 back to 0.
        totalMobHistory[historyIndex] = worldTotal;
        zoneMobHistory[historyIndex] = zoneMobs;
        timestampHistory[historyIndex] = System.currentTimeMillis();
        historyIndex = (historyIndex + 1) % HISTORY_SIZE;
    }

    /**
     * Rebuilds the full list of Mob positions across all levels and publishes it in one
     * assignment. toJson filters this list per zone, per player and for the global list.
     */
    private void collectEntityPositions(MinecraftServer server) {
        List<EntityPos> positions = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Same filter as sampleMobCounts, except that mobs without a registry key are
                // skipped entirely here.
                if (entity instanceof Player || !(entity instanceof Mob)) continue;
                ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                if (rl == null) continue;
                // The "ellefen_zone" persistent-data key marks zone-spawned mobs, and its value is
                // taken as the zone id.
                boolean isZone = entity.getPersistentData().m_128441_("ellefen_zone");
                // The zone id is read only when the "ellefen_zone" key is present; otherwise it
                // stays null.
                String zoneId = isZone ? entity.getPersistentData().m_128461_("ellefen_zone") : null;
                positions.add(new EntityPos(
                        entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        rl.toString(), isZone, zoneId
                ));
            }
        }
        cachedEntityPositions = positions;
    }

    /**
     * For each zone, computes the fraction of the last step's remaining gap that was closed. For
     * example, previous 10, current 15 and maxMobs 30 give a gap of 20 and a rate of 5/20 = 0.25.
     * If previous is already at or above the target, the rate is -1.0 when current is over the
     * target and 0 otherwise. A target of 0 or less always gives 0.
     */
    private void updateConvergence() {
        ZoneManager manager = ZoneManager.getInstance();
        for (SpawnZone zone : manager.getZones().values()) {
            int current = zone.getCurrentMobCount();
            // On a zone's first step the baseline is 0, so the rate is current/target.
            int previous = previousMobCounts.getOrDefault(zone.getId(), 0);
            int target = zone.getMaxMobs();

            double rate = 0;
            if (target > 0) {
                int gap = target - previous;
                if (gap > 0) {
                    rate = (double)(current - previous) / gap;
                } else if (current > target) {
                    rate = -1.0;
                }
            }
            convergenceRates.put(zone.getId(), rate);
            // The step's gain is kept for toJson's ETA; current becomes the next step's baseline.
            lastStepGains.put(zone.getId(), current - previous);
            previousMobCounts.put(zone.getId(), current);
        }
    }

    /**
     * Recomputes each zone's boost flag from the players currently inside it. A zone with the
     * boost off, or whose dimension has no loaded level, is stored as false.
     */
    private void updateBoostStatus(MinecraftServer server) {
        long tick = server.m_129921_();
        ZoneManager manager = ZoneManager.getInstance();
        for (SpawnZone zone : manager.getZones().values()) {
            if (!zone.isEntryBoostEnabled()) {
                zoneBoostActive.put(zone.getId(), false);
                continue;
            }
            ServerLevel level = getDimensionLevel(server, zone.getDimension());
            if (level == null) {
                zoneBoostActive.put(zone.getId(), false);
                continue;
            }
            // Stops at the first boosted player, because one is enough to flag the zone.
            List<ServerPlayer> players = zone.getPlayersInZone(level);
            boolean boosted = false;
            for (ServerPlayer player : players) {
                if (zone.isEntryBoosted(player.m_20148_(), tick)) {
                    boosted = true;
                    break;
                }
            }
            zoneBoostActive.put(zone.getId(), boosted);
        }
    }

    /**
     * Rebuilds each zone's terrain map and then the global map. Zones whose dimension string
     * matches no level are skipped, and their old cache entry is kept.
     */
    private void scanAllTerrain(MinecraftServer server) {
        ZoneManager manager = ZoneManager.getInstance();
        for (SpawnZone zone : manager.getZones().values()) {
            ServerLevel level = getDimensionLevel(server, zone.getDimension());
            if (level == null) continue;
            scanZoneTerrain(level, zone);
        }
        scanGlobalTerrain(server);
    }

    /**
     * Sizes the sample grid from the zone's bounding box and classifies one column per cell. For
     * example, a 300 by 100 box gives scale max(1, 300/128) = 2 and a 150 by 50 grid. A 100 by 40
     * box gives scale 1 and a 100 by 40 grid. Box sizes are truncated to int.
     */
    private void scanZoneTerrain(ServerLevel level, SpawnZone zone) {
        int zoneWidth = (int)(zone.getBoundingBox().f_82291_ - zone.getBoundingBox().f_82288_);
        int zoneDepth = (int)(zone.getBoundingBox().f_82293_ - zone.getBoundingBox().f_82290_);
        // Integer division keeps scale at least 1. The longer side can still exceed 128 samples,
        // since 300/2 is 150.
        int scale = Math.max(1, Math.max(zoneWidth, zoneDepth) / MAX_TERRAIN_SAMPLES);
        int sampleW = Math.max(1, zoneWidth / scale);
        int sampleH = Math.max(1, zoneDepth / scale);
        int offsetX = (int)zone.getBoundingBox().f_82288_;
        int offsetZ = (int)zone.getBoundingBox().f_82290_;

        StringBuilder data = new StringBuilder(sampleW * sampleH);
        // Rows go along z and columns along x, matching the index layout that TerrainData
        // describes.
        for (int sz = 0; sz < sampleH; sz++) {
            for (int sx = 0; sx < sampleW; sx++) {
                int worldX = offsetX + sx * scale;
                int worldZ = offsetZ + sz * scale;
                data.append(classifyBlock(level, worldX, worldZ));
            }
        }

        TerrainData td = new TerrainData();
        td.width = sampleW;
        td.height = sampleH;
        td.offsetX = offsetX;
        td.offsetZ = offsetZ;
        td.scale = scale;
        td.data = data.toString();
        td.hash = data.toString().hashCode();
        terrainCache.put(zone.getId(), td);
    }

    /**
     * Covers the union of every zone's box and a 100-block square around each online player,
     * padded by 30 blocks and sampled from one level. That level is the first zone's dimension, or
     * else the first player's. Boxes from other dimensions are still merged into the area.
     */
    private void scanGlobalTerrain(MinecraftServer server) {
        double gMinX = Double.MAX_VALUE, gMaxX = -Double.MAX_VALUE;
        double gMinZ = Double.MAX_VALUE, gMaxZ = -Double.MAX_VALUE;
        String targetDim = null;

        ZoneManager manager = ZoneManager.getInstance();
        // Zone bounds are merged whatever their dimension. Only targetDim follows the first zone.
        for (SpawnZone zone : manager.getZones().values()) {
            gMinX = Math.min(gMinX, zone.getBoundingBox().f_82288_);
            gMaxX = Math.max(gMaxX, zone.getBoundingBox().f_82291_);
            gMinZ = Math.min(gMinZ, zone.getBoundingBox().f_82290_);
            gMaxZ = Math.max(gMaxZ, zone.getBoundingBox().f_82293_);
            if (targetDim == null) targetDim = zone.getDimension();
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            gMinX = Math.min(gMinX, player.m_20185_() - 100);
            gMaxX = Math.max(gMaxX, player.m_20185_() + 100);
            gMinZ = Math.min(gMinZ, player.m_20189_() - 100);
            gMaxZ = Math.max(gMaxZ, player.m_20189_() + 100);
            if (targetDim == null) {
                targetDim = player.m_9236_().m_46472_().m_135782_().toString();
            }
        }

        // Nothing to scan when there are no zones and no players. The old "__global__" entry is
        // then kept.
        if (targetDim == null || gMinX > gMaxX) return;

        ServerLevel level = getDimensionLevel(server, targetDim);
        if (level == null) return;

        // Adds a 30-block margin on every side after merging.
        gMinX -= 30;
        gMaxX += 30;
        gMinZ -= 30;
        gMaxZ += 30;

        int width = (int)(gMaxX - gMinX);
        int depth = (int)(gMaxZ - gMinZ);
        // The step keeps the longer side near 256 samples. For example, x from -500 to 700 pads to
        // -530..730, a width of 1260, so scale is 1260/256 = 4 and there are 315 columns.
        int scale = Math.max(1, Math.max(width, depth) / 256);
        int sampleW = Math.max(1, width / scale);
        int sampleH = Math.max(1, depth / scale);
        int offsetX = (int)gMinX;
        int offsetZ = (int)gMinZ;

        StringBuilder data = new StringBuilder(sampleW * sampleH);
        for (int sz = 0; sz < sampleH; sz++) {
            for (int sx = 0; sx < sampleW; sx++) {
                int worldX = offsetX + sx * scale;
                int worldZ = offsetZ + sz * scale;
                data.append(classifyBlock(level, worldX, worldZ));
            }
        }

        TerrainData td = new TerrainData();
        td.width = sampleW;
        td.height = sampleH;
        td.offsetX = offsetX;
        td.offsetZ = offsetZ;
        td.scale = scale;
        td.data = data.toString();
        td.hash = data.toString().hashCode();
        terrainCache.put("__global__", td);
    }

    /**
     * Returns one terrain character for the column at (x, z). It gives ' ' when the level's check
     * at (x, 0, z) fails or the surface is out of range. Otherwise it classifies the top block
     * from the WORLD_SURFACE heightmap, then up to 5 blocks below it, and returns the first match.
     */
    private char classifyBlock(ServerLevel level, int x, int z) {
        if (!level.m_46749_(new BlockPos(x, 0, z))) {
            return ' ';
        }

        // The heightmap value minus 1 is the y of the topmost block in the column.
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        // Below the bound reported by the level there is no block to classify.
        if (y < level.m_141937_()) return ' ';

        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.m_8055_(pos);
        FluidState fluid = state.m_60819_();

        // Fluid is tested before the block, so a fluid-holding state with the first fluid tag
        // gives 'W' and one with the second gives 'L', whatever the block is. Other fluids fall
        // through to classifyState.
        if (!fluid.m_76178_()) {
            if (fluid.m_205070_(FluidTags.f_13131_)) return 'W';
            if (fluid.m_205070_(FluidTags.f_13132_)) return 'L';
        }

        // A match on the top block returns at once. Only an unclassified top block makes the loop
        // look further down.
        char result = classifyState(state, level, pos);
        if (result != ' ') return result;

        // Looks at most 5 blocks lower and never below the level bound, applying the same
        // fluid-then-block order at each step.
        for (int i = 0; i < 5 && y > level.m_141937_(); i++) {
            y--;
            pos = new BlockPos(x, y, z);
            state = level.m_8055_(pos);
            fluid = state.m_60819_();
            if (!fluid.m_76178_()) {
                if (fluid.m_205070_(FluidTags.f_13131_)) return 'W';
                if (fluid.m_205070_(FluidTags.f_13132_)) return 'L';
            }
            result = classifyState(state, level, pos);
            if (result != ' ') return result;
            // The walk stops at the first state for which m_60795_ holds, the same state
            // classifyState returns ' ' for at its start.
            if (state.m_60795_()) break;
        }

        return ' ';
    }

    // Maps a block state to a one-letter terrain code; ' ' means unclassified.
    private char classifyState(BlockState state, ServerLevel level, BlockPos pos) {
        // These checks are first-match-wins, so their order decides the letter for any block
        // listed in more than one group.
        if (state.m_60795_()) return ' ';

        // Each group matches exact blocks from the list. Two separate groups both return 'B'.
        if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50195_)) {
            return 'G';
        }

        if (state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_) || state.m_60713_(Blocks.f_50062_) ||
            state.m_60713_(Blocks.f_50394_) || state.m_60713_(Blocks.f_50471_) || state.m_60713_(Blocks.f_50473_)) {
            return 'D';
        }

        if (state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_152499_) ||
            state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50354_) || state.m_60713_(Blocks.f_50568_)) {
            return 'N';
        }

        if (state.m_60713_(Blocks.f_49994_)) {
            return 'V';
        }

        if (state.m_60713_(Blocks.f_50050_) || state.m_60713_(Blocks.f_50052_) ||
            state.m_60713_(Blocks.f_50051_) || state.m_60713_(Blocks.f_50053_) ||
            state.m_60713_(Blocks.f_50055_) || state.m_60713_(Blocks.f_50054_) ||
            state.m_60713_(Blocks.f_152470_) || state.m_60713_(Blocks.f_152471_) ||
            state.m_60713_(Blocks.f_220838_) || state.m_60713_(Blocks.f_271115_)) {
            return 'T';
        }

        if (state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50546_) ||
            state.m_60713_(Blocks.f_152549_) || state.m_60713_(Blocks.f_50093_) ||
            state.m_60713_(Blocks.f_152481_) || state.m_60713_(Blocks.f_220864_) ||
            state.m_60713_(Blocks.f_220834_)) {
            return 'B';
        }

        if (state.m_60713_(Blocks.f_49999_) || state.m_60713_(Blocks.f_50001_) ||
            state.m_60713_(Blocks.f_50000_) || state.m_60713_(Blocks.f_50002_) ||
            state.m_60713_(Blocks.f_50004_) || state.m_60713_(Blocks.f_50003_) ||
            state.m_60713_(Blocks.f_220832_) || state.m_60713_(Blocks.f_271170_) ||
            state.m_60713_(Blocks.f_50011_) || state.m_60713_(Blocks.f_50013_) ||
            state.m_60713_(Blocks.f_50012_) || state.m_60713_(Blocks.f_50014_) ||
            state.m_60713_(Blocks.f_50043_) || state.m_60713_(Blocks.f_50015_) ||
            state.m_60713_(Blocks.f_50705_) || state.m_60713_(Blocks.f_50742_) ||
            state.m_60713_(Blocks.f_50741_) || state.m_60713_(Blocks.f_50743_) ||
            state.m_60713_(Blocks.f_50745_) || state.m_60713_(Blocks.f_50744_) ||
            state.m_60713_(Blocks.f_220865_) || state.m_60713_(Blocks.f_271304_)) {
            return 'B';
        }

        if (state.m_60713_(Blocks.f_50352_) || state.m_60713_(Blocks.f_50129_) ||
            state.m_60713_(Blocks.f_50287_) || state.m_60713_(Blocks.f_50288_) ||
            state.m_60713_(Blocks.f_50301_) || state.m_60713_(Blocks.f_50299_) ||
            state.m_60713_(Blocks.f_50291_) || state.m_60713_(Blocks.f_50295_) ||
            state.m_60713_(Blocks.f_50296_) || state.m_60713_(Blocks.f_50297_) ||
            state.m_60713_(Blocks.f_50298_) || state.m_60713_(Blocks.f_50300_) ||
            state.m_60713_(Blocks.f_50294_) || state.m_60713_(Blocks.f_50302_) ||
            state.m_60713_(Blocks.f_50293_) || state.m_60713_(Blocks.f_50289_) ||
            state.m_60713_(Blocks.f_50290_) || state.m_60713_(Blocks.f_50292_)) {
            return 'C';
        }

        if (state.m_60713_(Blocks.f_50134_) || state.m_60713_(Blocks.f_50699_) ||
            state.m_60713_(Blocks.f_50690_) || state.m_60713_(Blocks.f_50135_) ||
            state.m_60713_(Blocks.f_50136_) || state.m_60713_(Blocks.f_50137_) ||
            state.m_60713_(Blocks.f_152597_) || state.m_60713_(Blocks.f_50730_)) {
            return 'R';
        }

        if (state.m_60713_(Blocks.f_50259_) || state.m_60713_(Blocks.f_50443_) ||
            state.m_60713_(Blocks.f_50492_) || state.m_60713_(Blocks.f_50441_)) {
            return 'E';
        }

        // Fallback for blocks not listed above: a state that passes the m_60804_ test at this
        // position is 'S', and anything else stays ' '.
        if (state.m_60804_(level, pos)) {
            return 'S';
        }

        return ' ';
    }

    /**
     * Adds one to the entity counter and one to the zone counter. ConcurrentHashMap rejects null
     * keys, so both ids must be non-null.
     */
    public void recordSpawn(String entityId, String zoneId) {
        totalSpawnedByEntity.computeIfAbsent(entityId, k -> new AtomicLong()).incrementAndGet();
        totalSpawnedByZone.computeIfAbsent(zoneId, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Mirror of recordSpawn for the kill counters, with the same non-null rule for both ids.
     */
    public void recordKill(String entityId, String zoneId) {
        totalKilledByEntity.computeIfAbsent(entityId, k -> new AtomicLong()).incrementAndGet();
        totalKilledByZone.computeIfAbsent(zoneId, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Builds the full snapshot: top-level totals, one object per zone, histories oldest first,
     * config values, per-player data, all cached entities and the global terrain map. Values come
     * from three sources: cached sampling results, lifetime counters and live calls on zones and
     * the server.
     */
    public JsonObject toJson(MinecraftServer server) {
        JsonObject root = new JsonObject();
        ZoneManager manager = ZoneManager.getInstance();

        root.addProperty("serverTick", server.m_129921_());
        root.addProperty("timestamp", System.currentTimeMillis());
        // totalMobs is the cached count from the last 20-tick sample, not a live count.
        root.addProperty("totalMobs", cachedWorldMobCount);
        root.addProperty("totalPlayers", server.m_7416_());

        int zoneMobTotal = 0;
        for (SpawnZone zone : manager.getZones().values()) {
            zoneMobTotal += zone.getCurrentMobCount();
        }
        root.addProperty("zoneMobs", zoneMobTotal);
        // A difference between a cached world total and live zone counts, so the two can come from
        // different moments.
        root.addProperty("naturalMobs", cachedWorldMobCount - zoneMobTotal);

        JsonObject mobsByTypeObj = new JsonObject();
        for (Map.Entry<String, Integer> entry : cachedMobCountByType.entrySet()) {
            mobsByTypeObj.addProperty(entry.getKey(), entry.getValue());
        }
        root.add("mobsByType", mobsByTypeObj);

        JsonObject zonesObj = new JsonObject();
        for (Map.Entry<String, SpawnZone> entry : manager.getZones().entrySet()) {
            SpawnZone zone = entry.getValue();
            JsonObject zoneObj = new JsonObject();

            zoneObj.addProperty("enabled", zone.isEnabled());
            zoneObj.addProperty("dimension", zone.getDimension());
            zoneObj.addProperty("currentMobs", zone.getCurrentMobCount());
            zoneObj.addProperty("maxMobs", zone.getMaxMobs());
            // Fill fraction of the zone, for example 15 of 30 gives 0.5. It is 0 when maxMobs is 0
            // or less.
            zoneObj.addProperty("stress", zone.getMaxMobs() > 0 ? (double)zone.getCurrentMobCount() / zone.getMaxMobs() : 0);
            zoneObj.addProperty("xpReward", zone.getXpReward());
            zoneObj.addProperty("despawnDistance", zone.getDespawnDistance());

            // Takes the smallest minimum and largest maximum over the zone's groups. With no
            // groups the values fall back to 16 and 40, and maxDist also becomes 40 when every
            // group's maximum is 0.
            int minDist = Integer.MAX_VALUE;
            int maxDist = 0;
            for (MobGroup g : zone.getMobGroups()) {
                minDist = Math.min(minDist, g.getSpawnMinDistance());
                maxDist = Math.max(maxDist, g.getSpawnMaxDistance());
            }
            if (minDist == Integer.MAX_VALUE) minDist = 16;
            if (maxDist == 0) maxDist = 40;
            zoneObj.addProperty("spawnMinDist", minDist);
            zoneObj.addProperty("spawnMaxDist", maxDist);

            // getOrDefault with a new AtomicLong reads a missing zone as 0 without adding the key.
            zoneObj.addProperty("totalSpawned", totalSpawnedByZone.getOrDefault(zone.getId(), new AtomicLong()).get());
            zoneObj.addProperty("totalKilled", totalKilledByZone.getOrDefault(zone.getId(), new AtomicLong()).get());

            JsonObject bounds = new JsonObject();
            JsonObject c1 = new JsonObject();
            c1.addProperty("x", zone.getCorner1().m_123341_());
            c1.addProperty("y", zone.getCorner1().m_123342_());
            c1.addProperty("z", zone.getCorner1().m_123343_());
            bounds.add("corner1", c1);
            JsonObject c2 = new JsonObject();
            c2.addProperty("x", zone.getCorner2().m_123341_());
            c2.addProperty("y", zone.getCorner2().m_123342_());
            c2.addProperty("z", zone.getCorner2().m_123343_());
            bounds.add("corner2", c2);
            zoneObj.add("bounds", bounds);

            double cooldownDivider = manager.getZoneCooldownDivider(zone, server);
            // Rounded to two decimals, for example 1.23456 becomes 1.23. The unrounded value is
            // passed to getEffectiveCooldown below.
            zoneObj.addProperty("cooldownDivider", Math.round(cooldownDivider * 100.0) / 100.0);

            ServerLevel zoneLevel = getDimensionLevel(server, zone.getDimension());
            List<ServerPlayer> zonePlayers = zoneLevel != null ? zone.getPlayersInZone(zoneLevel) : new ArrayList<>();
            // maxMobs split evenly over the players in the zone, never below 1. For example, 30
            // with 4 players gives 7, and 2 with 5 players gives 1. With no players, or no
            // matching level, it is the full maxMobs.
            int perPlayerShare = zonePlayers.size() > 0 ? Math.max(1, zone.getMaxMobs() / zonePlayers.size()) : zone.getMaxMobs();
            zoneObj.addProperty("perPlayerShare", perPlayerShare);

            JsonObject playerDistObj = new JsonObject();
            if (zoneLevel != null) {
                for (ServerPlayer zp : zonePlayers) {
                    // Live per-player counts from ZoneManager, keyed by display name. They are
                    // filled only when the zone's level exists.
                    int mobCount = manager.getZoneMobCountNear(zp, zoneLevel, zone);
                    playerDistObj.addProperty(zp.m_7755_().getString(), mobCount);
                }
            }
            zoneObj.add("playerDistribution", playerDistObj);

            JsonArray groupsArr = new JsonArray();
            for (MobGroup group : zone.getMobGroups()) {
                JsonObject gObj = new JsonObject();
                gObj.addProperty("entityId", group.getEntityId());
                gObj.addProperty("alive", group.getCurrentAliveCount());
                gObj.addProperty("maxAlive", group.getMaxAlive());
                gObj.addProperty("cooldownTicks", group.getCooldownTicks());
                // The cooldown is shown in ticks and in seconds at 20 ticks per second, rounded to
                // two decimals. For example, 130 ticks gives 6.5.
                int effectiveCooldown = group.getEffectiveCooldown(cooldownDivider);
                gObj.addProperty("effectiveCooldown", effectiveCooldown);
                gObj.addProperty("effectiveCooldownSec", Math.round(effectiveCooldown / 20.0 * 100.0) / 100.0);
                gObj.addProperty("spawnAttempts", group.getSpawnAttempts());
                gObj.addProperty("spawnSuccesses", group.getSpawnSuccesses());
                gObj.addProperty("failNoLocation", group.getFailNoLocation());
                gObj.addProperty("failChunkUnloaded", group.getFailChunkUnloaded());
                gObj.addProperty("balanceDespawned", group.getBalanceDespawned());
                gObj.addProperty("pendingRetries", group.getPendingRetries());
                gObj.addProperty("totalRetried", group.getTotalRetried());
                gObj.addProperty("spawnMinDistance", group.getSpawnMinDistance());
                gObj.addProperty("spawnMaxDistance", group.getSpawnMaxDistance());
                groupsArr.add(gObj);
            }
            zoneObj.add("mobGroups", groupsArr);

            JsonArray playersInZone = new JsonArray();
            // Scans levels by dimension string again, separately from zonePlayers. If an exception
            // occurs it is swallowed, and the names added before it are kept.
            try {
                for (ServerLevel lvl : server.m_129785_()) {
                    if (lvl.m_46472_().m_135782_().toString().equals(zone.getDimension())) {
                        for (ServerPlayer p : zone.getPlayersInZone(lvl)) {
                            playersInZone.add(p.m_7755_().getString());
                        }
                    }
                }
            } catch (Exception e) { }
            zoneObj.add("players", playersInZone);

            zoneObj.addProperty("entryBoostEnabled", zone.isEntryBoostEnabled());
            // Boost status is the value cached at the last 60-tick check, false if the zone has
            // never been checked.
            zoneObj.addProperty("boostActive", zoneBoostActive.getOrDefault(zone.getId(), false));
            zoneObj.addProperty("boostMultiplier", zone.getEntryBoostMultiplier());
            zoneObj.addProperty("balanceEnabled", zone.isBalanceEnabled());

            double convRate = convergenceRates.getOrDefault(zone.getId(), 0.0);
            // Rounded to three decimals. Zones not yet seen by updateConvergence report 0.
            zoneObj.addProperty("convergenceRate", Math.round(convRate * 1000.0) / 1000.0);
            int current = zone.getCurrentMobCount();
            int target = zone.getMaxMobs();
            // ETA assumes the gain of the last 3-second convergence step repeats every 3 seconds.
            // Example: gap 20 and gained 5 gives 12 seconds. The field is left out unless the
            // count is rising toward the target.
            if (target > current && convRate > 0) {
                int gap = target - current;
                int gained = lastStepGains.getOrDefault(zone.getId(), 0);
                if (gained > 0) {
                    double etaSec = (double) gap / gained * 3.0;
                    zoneObj.addProperty("convergenceETA", Math.round(etaSec));
                }
            }

            // The terrain map is included only after the zone has been scanned at least once.
            TerrainData td = terrainCache.get(zone.getId());
            if (td != null) {
                JsonObject terrainObj = new JsonObject();
                terrainObj.addProperty("w", td.width);
                terrainObj.addProperty("h", td.height);
                terrainObj.addProperty("ox", td.offsetX);
                terrainObj.addProperty("oz", td.offsetZ);
                terrainObj.addProperty("s", td.scale);
                terrainObj.addProperty("d", td.data);
                terrainObj.addProperty("hash", td.hash);
                zoneObj.add("terrain", terrainObj);
            }

            // Zone entities are cached positions kept when the zone box's m_82393_ test accepts
            // the point. Only x and z are emitted, at one decimal.
            JsonArray entitiesArr = new JsonArray();
            for (EntityPos ep : cachedEntityPositions) {
                if (zone.getBoundingBox().m_82393_(ep.x, ep.y, ep.z)) {
                    JsonObject eObj = new JsonObject();
                    eObj.addProperty("x", Math.round(ep.x * 10.0) / 10.0);
                    eObj.addProperty("z", Math.round(ep.z * 10.0) / 10.0);
                    eObj.addProperty("type", ep.type);
                    eObj.addProperty("zone", ep.isZoneMob);
                    entitiesArr.add(eObj);
                }
            }
            zoneObj.add("entities", entitiesArr);

            zonesObj.add(entry.getKey(), zoneObj);
        }
        root.add("zones", zonesObj);

        // Walks the ring from historyIndex, which is the oldest slot, and skips slots whose
        // timestamp is still 0. After 5 samples, for example, slots 5 to 299 are skipped and slots
        // 0 to 4 are emitted in order.
        JsonObject historyObj = new JsonObject();
        JsonArray timestamps = new JsonArray();
        JsonArray totalMobsHist = new JsonArray();
        JsonArray zoneMobsHist = new JsonArray();
        for (int i = 0; i < HISTORY_SIZE; i++) {
            int idx = (historyIndex + i) % HISTORY_SIZE;
            if (timestampHistory[idx] != 0) {
                timestamps.add(timestampHistory[idx]);
                totalMobsHist.add(totalMobHistory[idx]);
                zoneMobsHist.add(zoneMobHistory[idx]);
            }
        }
        historyObj.add("timestamps", timestamps);
        historyObj.add("totalMobs", totalMobsHist);
        historyObj.add("zoneMobs", zoneMobsHist);

        // Uses the global timestamp slots to choose entries, so every per-zone array lines up with
        // the timestamps array.
        JsonObject perZoneHistObj = new JsonObject();
        for (Map.Entry<String, int[]> entry : perZoneHistory.entrySet()) {
            JsonArray zh = new JsonArray();
            for (int i = 0; i < HISTORY_SIZE; i++) {
                int idx = (historyIndex + i) % HISTORY_SIZE;
                if (timestampHistory[idx] != 0) {
                    zh.add(entry.getValue()[idx]);
                }
            }
            perZoneHistObj.add(entry.getKey(), zh);
        }
        historyObj.add("perZone", perZoneHistObj);
        root.add("history", historyObj);

        // Any exception while reading config values is swallowed, and the keys added before it
        // stay in configObj.
        JsonObject configObj = new JsonObject();
        try {
            configObj.addProperty("whitelistMode", MobSpawnConfig.WHITELIST_MODE.get());
            configObj.addProperty("globalMobCap", MobSpawnConfig.GLOBAL_MOB_CAP.get());
            configObj.addProperty("mobLimitPerPlayer", MobSpawnConfig.MOB_LIMIT_PER_PLAYER.get());
            configObj.addProperty("zonesEnabled", ZoneConfig.ZONES_ENABLED.get());
            configObj.addProperty("persistenceEnabled", ZoneConfig.PERSISTENCE_ENABLED.get());
            configObj.addProperty("spawnMinDistance", MobSpawnConfig.SPAWN_MIN_DISTANCE.get());
            configObj.addProperty("spawnMaxDistance", MobSpawnConfig.SPAWN_MAX_DISTANCE.get());
            configObj.addProperty("despawnDistance", MobSpawnConfig.DESPAWN_DISTANCE.get());
        } catch (Exception e) { }
        root.add("config", configObj);

        JsonArray playersArr = new JsonArray();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            JsonObject pObj = new JsonObject();
            String name = player.m_7755_().getString();
            pObj.addProperty("name", name);
            pObj.addProperty("x", Math.round(player.m_20185_() * 10.0) / 10.0);
            pObj.addProperty("y", Math.round(player.m_20186_() * 10.0) / 10.0);
            pObj.addProperty("z", Math.round(player.m_20189_() * 10.0) / 10.0);
            pObj.addProperty("dimension", player.m_9236_().m_46472_().m_135782_().toString());
            // Looks up the cached count by the same display-name string used when sampling.
            // Players who joined after the last sample read 0.
            pObj.addProperty("nearbyMobs", cachedPlayerNearbyMobs.getOrDefault(name, 0));

            String playerZone = "";
            // Zone ids are joined with ", ". A player in no zone gets the empty string.
            Set<String> zones = manager.getPlayerCurrentZones().get(player.m_20148_());
            if (zones != null && !zones.isEmpty()) {
                playerZone = String.join(", ", zones);
            }
            pObj.addProperty("zone", playerZone);

            // Horizontal radius of at least 64 blocks, widened to the despawn distance when that
            // is larger. For example, 128 gives 128 and 32 gives 64. Distances are compared
            // squared, and cached entities from every dimension are tested.
            int radarRange = Math.max(64, MobSpawnConfig.DESPAWN_DISTANCE.get());
            JsonArray nearbyArr = new JsonArray();
            for (EntityPos ep : cachedEntityPositions) {
                double dx = ep.x - player.m_20185_();
                double dz = ep.z - player.m_20189_();
                if (dx * dx + dz * dz <= (double) radarRange * radarRange) {
                    JsonObject mObj = new JsonObject();
                    mObj.addProperty("x", Math.round(ep.x * 10.0) / 10.0);
                    mObj.addProperty("z", Math.round(ep.z * 10.0) / 10.0);
                    mObj.addProperty("type", ep.type);
                    mObj.addProperty("zone", ep.isZoneMob);
                    nearbyArr.add(mObj);
                }
            }
            pObj.add("nearbyEntities", nearbyArr);

            playersArr.add(pObj);
        }
        root.add("players", playersArr);

        // Every cached position, unfiltered, in the same x/z/type/zone shape used for zone and
        // player entities.
        JsonArray allEntities = new JsonArray();
        for (EntityPos ep : cachedEntityPositions) {
            JsonObject eObj = new JsonObject();
            eObj.addProperty("x", Math.round(ep.x * 10.0) / 10.0);
            eObj.addProperty("z", Math.round(ep.z * 10.0) / 10.0);
            eObj.addProperty("type", ep.type);
            eObj.addProperty("zone", ep.isZoneMob);
            allEntities.add(eObj);
        }
        root.add("allEntities", allEntities);

        // Present once scanGlobalTerrain has stored a map, and uses the same short keys as the
        // per-zone terrain object.
        TerrainData globalTd = terrainCache.get("__global__");
        if (globalTd != null) {
            JsonObject gtObj = new JsonObject();
            gtObj.addProperty("w", globalTd.width);
            gtObj.addProperty("h", globalTd.height);
            gtObj.addProperty("ox", globalTd.offsetX);
            gtObj.addProperty("oz", globalTd.offsetZ);
            gtObj.addProperty("s", globalTd.scale);
            gtObj.addProperty("d", globalTd.data);
            gtObj.addProperty("hash", globalTd.hash);
            root.add("globalTerrain", gtObj);
        }

        return root;
    }

    /**
     * Linear search over the loaded levels, matching their id strings against the given dimension
     * string. Returns null when none matches, and each caller checks for that.
     */
    private ServerLevel getDimensionLevel(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }
}
