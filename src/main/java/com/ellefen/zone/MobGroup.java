/*
 * Holds the spawn settings and live state for one entity type in a zone: a cooldown measured from
 * the last spawn tick, a cap on alive mobs, optional health and attribute overrides where -1 means
 * unset, and spawn distances. Spawning code asks isOnCooldown and canSpawnMore, then reports
 * outcomes through onMobSpawned, onMobDied and the record methods. MobPersistenceManager calls
 * decrementAlive on chunk unload and onMobSpawned on restore. The diagnostic counters only grow;
 * no method here resets them.
 */
package com.ellefen.zone;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MobGroup {

    private final String entityId;
    private int cooldownTicks;
    private int maxAlive;
    private int currentAliveCount;
    /**
     * Starts at 0, so isOnCooldown reports true until the current tick reaches cooldownTicks.
     */
    private long lastSpawnTick;

    // health range (-1 = not set)
    private double healthMin = -1;
    private double healthMax = -1;

    // attribute overrides (-1 = not set)
    private double speed = -1;
    private double knockbackResistance = -1;
    private double followRange = -1;

    // per-group spawn distance
    private int spawnMinDistance;
    private int spawnMaxDistance;

    // diagnostic counters
    private final AtomicInteger spawnAttempts = new AtomicInteger(0);
    private final AtomicInteger spawnSuccesses = new AtomicInteger(0);
    private final AtomicInteger failNoLocation = new AtomicInteger(0);
    private final AtomicInteger failChunkUnloaded = new AtomicInteger(0);
    private final AtomicInteger balanceDespawned = new AtomicInteger(0);
    private final AtomicLong totalRetried = new AtomicLong(0);
    /**
     * Capped at 5 by addPendingRetry and cleared by consumeRetries.
     */
    private int pendingRetries = 0;

    // last effective cooldown used
    private int lastEffectiveCooldown = 0;

    public MobGroup(String entityId, int cooldownTicks, int maxAlive, int spawnMinDistance, int spawnMaxDistance) {
        this.entityId = entityId;
        this.cooldownTicks = cooldownTicks;
        this.maxAlive = maxAlive;
        this.spawnMinDistance = spawnMinDistance;
        this.spawnMaxDistance = spawnMaxDistance;
    }

    public boolean isOnCooldown(long currentTick) {
        // Example: with cooldownTicks 200 and lastSpawnTick 1000, ticks 1000 to 1199 are on
        // cooldown and 1200 is not.
        return currentTick - lastSpawnTick < cooldownTicks;
    }

    // divider 越大 cooldown 越短
    public boolean isOnCooldown(long currentTick, double cooldownDivider) {
        // A larger divider shortens the cooldown: 200 / 4 gives 50. Results below 1 are raised to
        // 1, so 200 / 400 gives 1. A divider of zero gives infinity, which the int cast turns into
        // Integer.MAX_VALUE. The value is stored for getLastEffectiveCooldown.
        this.lastEffectiveCooldown = (int) Math.max(1, cooldownTicks / cooldownDivider);
        return currentTick - lastSpawnTick < lastEffectiveCooldown;
    }

    public int getEffectiveCooldown(double cooldownDivider) {
        // Same computation as the two-argument isOnCooldown, but nothing is stored.
        return (int) Math.max(1, cooldownTicks / cooldownDivider);
    }

    public int getLastEffectiveCooldown() {
        // Falls back to cooldownTicks until the two-argument isOnCooldown has run, because the
        // stored value is at least 1 once set.
        return lastEffectiveCooldown > 0 ? lastEffectiveCooldown : cooldownTicks;
    }

    public boolean canSpawnMore() {
        return currentAliveCount < maxAlive;
    }

    /**
     * Raising the alive count and restarting the cooldown happen in one call, so every caller of
     * it also delays the next spawn.
     */
    public void onMobSpawned(long tick) {
        currentAliveCount++;
        lastSpawnTick = tick;
        spawnSuccesses.incrementAndGet();
    }

    public void onMobDied() {
        // Clamped at zero so surplus death reports never drive the count negative; decrementAlive
        // does the same.
        currentAliveCount = Math.max(0, currentAliveCount - 1);
    }

    public void recordSpawnAttempt() { spawnAttempts.incrementAndGet(); }
    public void recordFailNoLocation() { failNoLocation.incrementAndGet(); }
    public void recordFailChunkUnloaded() { failChunkUnloaded.incrementAndGet(); }
    public void recordBalanceDespawn() { balanceDespawned.incrementAndGet(); }

    public void addPendingRetry() {
        // At most 5 retries wait at once; further calls are ignored.
        if (pendingRetries < 5) pendingRetries++;
    }

    public int consumeRetries() {
        // Returns the pending count and adds it to totalRetried; with nothing pending it returns 0
        // and changes nothing.
        int retries = pendingRetries;
        if (retries > 0) {
            totalRetried.addAndGet(retries);
            pendingRetries = 0;
        }
        return retries;
    }

    public void decrementAlive() {
        currentAliveCount = Math.max(0, currentAliveCount - 1);
    }

    public void resetAliveCount() {
        this.currentAliveCount = 0;
    }

    public String getEntityId() { return entityId; }
    public int getCooldownTicks() { return cooldownTicks; }
    public int getMaxAlive() { return maxAlive; }
    public int getCurrentAliveCount() { return currentAliveCount; }
    public long getLastSpawnTick() { return lastSpawnTick; }
    public double getHealthMin() { return healthMin; }
    public double getHealthMax() { return healthMax; }
    public double getSpeed() { return speed; }
    public double getKnockbackResistance() { return knockbackResistance; }
    public double getFollowRange() { return followRange; }
    public int getSpawnMinDistance() { return spawnMinDistance; }
    public int getSpawnMaxDistance() { return spawnMaxDistance; }
    public int getSpawnAttempts() { return spawnAttempts.get(); }
    public int getSpawnSuccesses() { return spawnSuccesses.get(); }
    public int getFailNoLocation() { return failNoLocation.get(); }
    public int getFailChunkUnloaded() { return failChunkUnloaded.get(); }
    public int getBalanceDespawned() { return balanceDespawned.get(); }
    public long getTotalRetried() { return totalRetried.get(); }
    public int getPendingRetries() { return pendingRetries; }

    public void setAttributes(double healthMin, double healthMax, double speed, double knockbackResistance, double followRange) {
        this.healthMin = healthMin;
        this.healthMax = healthMax;
        this.speed = speed;
        this.knockbackResistance = knockbackResistance;
        this.followRange = followRange;
    }

    public void setCurrentAliveCount(int count) {
        // No clamp here, unlike onMobDied and decrementAlive.
        this.currentAliveCount = count;
    }

    // get random value between min and max, or -1 if not set
    public double getRandomHealth(Random random) {
        // Either bound below zero counts as unset and gives -1, and a min at or above max gives
        // min. Example: 10 to 20 with nextDouble 0.25 gives 12.5.
        if (healthMin < 0 || healthMax < 0) return -1;
        if (healthMin >= healthMax) return healthMin;
        return healthMin + random.nextDouble() * (healthMax - healthMin);
    }
}
