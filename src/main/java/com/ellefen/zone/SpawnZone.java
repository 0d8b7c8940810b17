/*
 * Holds one spawn region: a box built from two corner blocks in a named dimension, its mob groups
 * and limits, and optional entry-boost, balance and sun-proof settings. The box answers whether a
 * block or entity lies inside it and which players of a level stand in it. Entry ticks per player
 * are recorded and removed by the caller, and they decide whether a recent arrival lowers spawn
 * cooldowns through the divider. The mob count is the sum of each group's own alive counter.
 */
package com.ellefen.zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class SpawnZone {

    private final String id;
    private final String dimension;
    private final BlockPos corner1;
    private final BlockPos corner2;
    /**
     * Built once from the corners and never rebuilt, so the region stays fixed for the life of the
     * zone.
     */
    private final AABB boundingBox;
    private final List<MobGroup> mobGroups;

    private boolean enabled;
    private int maxMobs;
    private int despawnDistance;
    private int xpReward;

    // Entry cooldown boost: per-player tracking
    private boolean entryBoostEnabled;
    private double entryBoostMultiplier;
    private int entryBoostDurationTicks;
    /**
     * Maps a player to the tick their entry was recorded. It is filled by recordPlayerEntry and
     * cleared by removePlayer, so leaving and coming back restarts the boost window.
     */
    private final Map<UUID, Long> playerEntryTimes = new HashMap<>();

    // Balance system
    private boolean balanceEnabled;
    private int balanceThreshold;
    private int balanceMaxDespawn;
    private boolean sunProof;

    public SpawnZone(String id, String dimension, BlockPos corner1, BlockPos corner2,
                     List<MobGroup> mobGroups, boolean enabled, int maxMobs,
                     int despawnDistance, int xpReward) {
        this.id = id;
        this.dimension = dimension;
        this.corner1 = corner1;
        this.corner2 = corner2;

        double minX = Math.min(corner1.m_123341_(), corner2.m_123341_());
        double minY = Math.min(corner1.m_123342_(), corner2.m_123342_());
        double minZ = Math.min(corner1.m_123343_(), corner2.m_123343_());
        // Adding 1 to each maximum makes the box cover the whole far corner block. Corners at 0
        // and 2 on an axis give a span from 0 to 3, three blocks wide, whichever corner holds the
        // larger value.
        double maxX = Math.max(corner1.m_123341_(), corner2.m_123341_()) + 1;
        double maxY = Math.max(corner1.m_123342_(), corner2.m_123342_()) + 1;
        double maxZ = Math.max(corner1.m_123343_(), corner2.m_123343_()) + 1;
        this.boundingBox = new AABB(minX, minY, minZ, maxX, maxY, maxZ);

        this.mobGroups = mobGroups;
        this.enabled = enabled;
        this.maxMobs = maxMobs;
        this.despawnDistance = despawnDistance;
        this.xpReward = xpReward;
    }

    public boolean containsPos(BlockPos pos) {
        // Tests the centre of the block, offset by 0.5 on each axis, so a block on the box's outer
        // edge still counts as inside.
        return boundingBox.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    public boolean containsEntity(Entity entity) {
        // Tests the entity's exact coordinates against the same box, not the block it stands in.
        return boundingBox.m_82393_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    public List<ServerPlayer> getPlayersInZone(ServerLevel level) {
        List<ServerPlayer> result = new ArrayList<>();
        // Only players of the given level are checked; the box carries no dimension of its own, so
        // the caller must pass the zone's level.
        for (ServerPlayer player : level.m_6907_()) {
            if (containsPos(player.m_20183_())) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Check if a player is still within their entry boost window.
     */
    public boolean isEntryBoosted(UUID playerUUID, long currentTick) {
        if (!entryBoostEnabled) return false;
        Long entryTime = playerEntryTimes.get(playerUUID);
        if (entryTime == null) return false;
        // True while fewer ticks than the duration have passed. A player who entered at tick 1000
        // with a 200-tick duration is boosted through tick 1199, and the boost ends at 1200.
        return (currentTick - entryTime) < entryBoostDurationTicks;
    }

    /**
     * Get the effective cooldown divider for spawning in this zone.
     * Returns the entry boost multiplier if entry boost is active for any player in the zone, otherwise 1.
     */
    public double getEffectiveCooldownDivider(ServerLevel level, long currentTick) {
        if (!entryBoostEnabled) return 1.0;

        // The first boosted player found ends the search and applies the multiplier to the whole
        // zone. Boosted players standing outside the box, or in another level, do not count.
        for (ServerPlayer player : getPlayersInZone(level)) {
            if (isEntryBoosted(player.m_20148_(), currentTick)) {
                return entryBoostMultiplier;
            }
        }
        return 1.0;
    }

    public int getCurrentMobCount() {
        int total = 0;
        for (MobGroup group : mobGroups) {
            // Relies on each group's own alive counter rather than a scan of the world, so it is
            // only as accurate as the spawn, death and despawn callbacks that update those
            // counters.
            total += group.getCurrentAliveCount();
        }
        return total;
    }

    public void recordPlayerEntry(UUID playerUUID, long tick) {
        playerEntryTimes.put(playerUUID, tick);
    }

    public void removePlayer(UUID playerUUID) {
        playerEntryTimes.remove(playerUUID);
    }

    // Getters
    public String getId() { return id; }
    public String getDimension() { return dimension; }
    public BlockPos getCorner1() { return corner1; }
    public BlockPos getCorner2() { return corner2; }
    public AABB getBoundingBox() { return boundingBox; }
    public List<MobGroup> getMobGroups() { return mobGroups; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getMaxMobs() { return maxMobs; }
    public int getDespawnDistance() { return despawnDistance; }
    public int getXpReward() { return xpReward; }
    public boolean isEntryBoostEnabled() { return entryBoostEnabled; }
    public double getEntryBoostMultiplier() { return entryBoostMultiplier; }
    public int getEntryBoostDurationTicks() { return entryBoostDurationTicks; }
    public boolean isBalanceEnabled() { return balanceEnabled; }
    public int getBalanceThreshold() { return balanceThreshold; }
    public int getBalanceMaxDespawn() { return balanceMaxDespawn; }

    // Setters
    public void setEntryBoost(boolean enabled, double multiplier, int durationTicks) {
        this.entryBoostEnabled = enabled;
        this.entryBoostMultiplier = multiplier;
        this.entryBoostDurationTicks = durationTicks;
    }

    public void setBalance(boolean enabled, int threshold, int maxDespawn) {
        this.balanceEnabled = enabled;
        this.balanceThreshold = threshold;
        this.balanceMaxDespawn = maxDespawn;
    }

    public boolean isSunProof() { return sunProof; }
    public void setSunProof(boolean sunProof) { this.sunProof = sunProof; }
}
