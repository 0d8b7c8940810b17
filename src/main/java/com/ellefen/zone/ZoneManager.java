/*
 * Runs every zone from the server tick. It tracks which enabled zones each online player stands
 * in, spawns each group's mobs near the least loaded player while the zone is under its cap, and
 * despawns or thins out zone mobs on staggered schedules. Each spawned mob carries its zone id and
 * group entity id in persistent data, and its UUID goes into a shared tracked set. The despawn,
 * balance, death and counting paths all go through both the tags and the set. Group alive counters
 * rise on spawn, fall on death, despawn and balance, and are reset by reload.
 */
package com.ellefen.zone;

import com.ellefen.ElleFenMod;
import com.ellefen.config.MobSpawnConfig;
import com.ellefen.stats.SpawnStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class ZoneManager {

    /**
     * Created on the first getInstance call and then reused.
     */
    private static ZoneManager instance;

    /**
     * Insertion-ordered, so ticking, logging and tracking visit zones in the order they were
     * added. Adding a zone with an existing id replaces it in its old position.
     */
    private final Map<String, SpawnZone> zones = new LinkedHashMap<>();
    /**
     * Maps a player UUID to the ids of the enabled zones they stood in at the last tracking pass.
     * Each new pass is compared against it to spot entries and exits.
     */
    private final Map<UUID, Set<String>> playerCurrentZones = new HashMap<>();
    /**
     * UUIDs of mobs this manager spawned and still counts. onMobDeath ignores a UUID that despawn
     * or balance has already removed, so the same mob is not counted down twice.
     */
    private final Set<UUID> zoneManagedEntities = new HashSet<>();
    private final Random random = new Random();

    private ZoneManager() {}

    public static ZoneManager getInstance() {
        if (instance == null) {
            instance = new ZoneManager();
        }
        return instance;
    }

    public void addZone(SpawnZone zone) {
        zones.put(zone.getId(), zone);
    }

    public void clearZones() {
        zones.clear();
    }

    public SpawnZone getZone(String id) {
        return zones.get(id);
    }

    public Map<String, SpawnZone> getZones() {
        return Collections.unmodifiableMap(zones);
    }

    public Set<UUID> getZoneManagedEntities() {
        return Collections.unmodifiableSet(zoneManagedEntities);
    }

    /**
     * Main tick called from server tick event.
     */
    public void tick(MinecraftServer server) {
        // Every schedule below keys off this counter with its own remainder, which spreads
        // tracking, despawn, balance and logging across different ticks.
        long currentTick = server.m_129921_();

        // Player tracking every 3 seconds
        if (currentTick % 60 == 0) {
            updatePlayerTracking(server, currentTick);
        }

        // Diagnostic log every 10 seconds
        if (currentTick % 200 == 0 && !zones.isEmpty()) {
            for (SpawnZone zone : zones.values()) {
                if (!zone.isEnabled()) continue;
                ServerLevel lvl = getDimensionLevel(server, zone.getDimension());
                // A zone whose dimension is not loaded logs zero players instead of being skipped.
                int players = lvl != null ? zone.getPlayersInZone(lvl).size() : 0;
                ElleFenMod.LOGGER.info(
                        "Zone '{}': mobs={}/{}, players={}, managed={}",
                        zone.getId(), zone.getCurrentMobCount(), zone.getMaxMobs(),
                        players, zoneManagedEntities.size());
            }
        }

        // Zone spawning
        for (SpawnZone zone : zones.values()) {
            if (!zone.isEnabled()) continue;

            ServerLevel level = getDimensionLevel(server, zone.getDimension());
            if (level == null) continue;

            // Despawn and balance run before the checks below, so a zone that is full or has no
            // players left in it still lets go of its mobs.
            // Despawn check every 3 seconds
            if (currentTick % 60 == 30) {
                despawnOutOfRange(level, zone);
            }

            // Balance check every 5 seconds
            if (zone.isBalanceEnabled() && currentTick % 100 == 50) {
                balanceMobs(level, zone);
            }

            List<ServerPlayer> playersInZone = zone.getPlayersInZone(level);
            // With no players there is no one to spawn near. The zone's existing mobs were already
            // handled above.
            if (playersInZone.isEmpty()) continue;

            // Compares against the sum of group alive counters, not against a scan of the world.
            if (zone.getCurrentMobCount() >= zone.getMaxMobs()) continue;

            // Get entry boost divider
            double cooldownDivider = zone.getEffectiveCooldownDivider(level, currentTick);

            // Max mobs per player (zone max divided among players)
            int perPlayerShare = Math.max(1, zone.getMaxMobs() / playersInZone.size());

            // Every group uses the same divider and per-player share computed above. The share is
            // the cap divided evenly among players, at least 1: a cap of 20 with 3 players gives
            // 6, and a cap of 2 with 5 players gives 0, which is raised to 1.
            for (MobGroup group : zone.getMobGroups()) {
                if (group.isOnCooldown(currentTick, cooldownDivider)) continue;
                if (!group.canSpawnMore()) continue;

                // Re-check global limit inside loop
                if (zone.getCurrentMobCount() >= zone.getMaxMobs()) break;

                // Pending retries from earlier failures are taken out here and added as extra
                // attempts, so 2 pending retries give 3 attempts this tick.
                int retries = group.consumeRetries();
                int maxAttempts = 1 + retries;
                int failures = 0;

                // Each attempt rechecks the group and zone limits, because a successful spawn
                // raises both counts.
                for (int attempt = 0; attempt < maxAttempts; attempt++) {
                    if (!group.canSpawnMore()) break;
                    if (zone.getCurrentMobCount() >= zone.getMaxMobs()) break;

                    // Counted before any target or position is found, so attempts that find
                    // neither still show in the group's statistics.
                    group.recordSpawnAttempt();

                    // Find player with fewest mobs from this zone near them
                    ServerPlayer targetPlayer = chooseLeastLoadedPlayer(playersInZone, level, zone, perPlayerShare);
                    // Every player is at or above the share, so further attempts would find no one
                    // either. Breaking here ends the attempts without recording a failure, so no
                    // retry is queued for them.
                    if (targetPlayer == null) break;

                    // A null result means no fitting spot was found; it counts as a failure and
                    // the loop moves on to the next attempt.
                    BlockPos pos = SafeLocationFinder.findSpawnPosition(targetPlayer, zone, group, random);
                    if (pos == null) {
                        group.recordFailNoLocation();
                        failures++;
                        continue;
                    }

                    // Verify chunk is loaded (no force-loading)
                    if (!level.m_46749_(pos)) {
                        group.recordFailChunkUnloaded();
                        failures++;
                        continue;
                    }

                    // An unknown type, a mob discarded during setup or a refused world add all
                    // count as failures here.
                    boolean spawned = spawnMob(level, zone, group, pos, currentTick);
                    if (!spawned) {
                        failures++;
                    }
                }

                // Re-add pending retries for attempts that failed (chunk unloaded, no location, etc.)
                for (int i = 0; i < failures; i++) {
                    // Each failed attempt is carried forward as one pending retry. For example, 3
                    // attempts with 2 failures leave 2 retries for the group to consume later.
                    group.addPendingRetry();
                }
            }
        }
    }

    /**
     * Track which players are in which zones.
     */
    private void updatePlayerTracking(MinecraftServer server, long currentTick) {
        // Only online players are visited; a player who goes offline is cleaned up only through
        // onPlayerLogout.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerUUID = player.m_20148_();
            // The default set is not stored. A player with no earlier record has nothing to
            // compare against, so every zone they stand in counts as newly entered.
            Set<String> previousZones = playerCurrentZones.getOrDefault(playerUUID, new HashSet<>());
            Set<String> currentZonesSet = new HashSet<>();

            for (SpawnZone zone : zones.values()) {
                if (!zone.isEnabled()) continue;

                ServerLevel level = getDimensionLevel(server, zone.getDimension());
                if (level == null) continue;

                // The box holds coordinates only, so the player's dimension id must also equal the
                // zone's dimension string. Otherwise a player at the same coordinates in another
                // dimension would match.
                if (zone.containsPos(player.m_20183_())
                        && player.m_9236_().m_46472_().m_135782_().toString().equals(zone.getDimension())) {
                    currentZonesSet.add(zone.getId());

                    // Player entered this zone
                    if (!previousZones.contains(zone.getId())) {
                        // Only the change from outside to inside stamps the entry tick. Because
                        // tracking runs every 60 ticks, the stamp can trail the real entry by up
                        // to 59 ticks.
                        zone.recordPlayerEntry(playerUUID, currentTick);
                        ElleFenMod.LOGGER.debug("Player {} entered zone {}",
                                player.m_7755_().getString(), zone.getId());
                    }
                }
            }

            // Players who left zones
            for (String prevZone : previousZones) {
                // A zone the player was in before but is not in now, including one that has since
                // been disabled, drops the player's entry time. A zone id no longer in the map is
                // skipped.
                if (!currentZonesSet.contains(prevZone)) {
                    SpawnZone z = zones.get(prevZone);
                    if (z != null) {
                        z.removePlayer(playerUUID);
                    }
                }
            }

            // Replaced wholesale on each pass, so the stored set reflects the latest scan.
            playerCurrentZones.put(playerUUID, currentZonesSet);
        }
    }

    /**
     * Spawn a mob and apply attributes.
     * Returns true if mob was actually added to the world.
     */
    private boolean spawnMob(ServerLevel level, SpawnZone zone, MobGroup group,
                             BlockPos pos, long currentTick) {
        // The group's entity id string is looked up in the Forge entity type registry. A missing
        // type is logged and reported as a failed spawn.
        ResourceLocation entityRL = new ResourceLocation(group.getEntityId());
        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityRL);

        if (entityType == null) {
            ElleFenMod.LOGGER.warn("Zone {}: unknown entity type: {}", zone.getId(), group.getEntityId());
            return false;
        }

        Entity entity = entityType.m_20615_(level);
        if (entity == null) {
            ElleFenMod.LOGGER.warn("Zone {}: failed to create entity: {}", zone.getId(), group.getEntityId());
            return false;
        }

        // Adding 0.5 on two axes centres the mob on the block, and it is given a random angle
        // below 360.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                random.nextFloat() * 360f, 0);

        // Tag entity
        CompoundTag tag = entity.getPersistentData();
        // These two tags let despawn, balance, counting and death handling find the mob's zone and
        // group later. They stay on the entity even after the tracked UUID set is cleared.
        tag.m_128359_("ellefen_zone", zone.getId());
        tag.m_128359_("ellefen_group", group.getEntityId());

        // finalizeSpawn must be called before addFreshEntity
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(pos),
                    MobSpawnType.MOB_SUMMONED, null, null);

            // Verify entity wasn't discarded during finalizeSpawn (e.g. by another mod)
            if (entity.m_213877_()) {
                ElleFenMod.LOGGER.warn("Zone {}: {} was discarded during finalizeSpawn (another mod cancelled it)",
                        zone.getId(), group.getEntityId());
                return false;
            }

            // Sun-proof: equip helmet so mobs don't burn in daylight
            if (zone.isSunProof()) {
                mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42083_));
                mob.m_21409_(EquipmentSlot.HEAD, 0.0f);
            }
        }

        // Apply attributes after finalizeSpawn
        if (entity instanceof LivingEntity livingEntity) {
            // Attributes go to any living entity. A non-Mob type skips the setup and sun-proofing
            // above but still gets attributes if it is living.
            applyMobAttributes(livingEntity, group);
        }

        // Add to world
        if (level.m_7967_(entity)) {
            // Only a mob the world accepted is tracked, counted against its group and recorded in
            // statistics, so a refused add leaves no counter raised.
            zoneManagedEntities.add(entity.m_20148_());
            group.onMobSpawned(currentTick);
            SpawnStatistics.getInstance().recordSpawn(group.getEntityId(), zone.getId());
            ElleFenMod.LOGGER.debug("Zone {}: spawned {} at [{}, {}, {}]",
                    zone.getId(), group.getEntityId(),
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            return true;
        } else {
            ElleFenMod.LOGGER.warn("Zone {}: addFreshEntity FAILED for {} at [{}, {}, {}]",
                    zone.getId(), group.getEntityId(),
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            return false;
        }
    }

    /**
     * Apply health, speed, knockback resistance, and follow range to a spawned mob.
     * Uses per-group random health, falling back to global config, then vanilla default.
     */
    private void applyMobAttributes(LivingEntity entity, MobGroup group) {
        // Health: per-group range > global config > vanilla default
        double healthVal = group.getRandomHealth(random);
        // A negative value means the group sets no health, so the global per-entity config is
        // tried next.
        if (healthVal < 0) {
            MobSpawnConfig.MobEntry configEntry = MobSpawnConfig.getMobConfig(group.getEntityId());
            if (configEntry != null) {
                healthVal = configEntry.getRandomHealth(random);
            }
        }
        // Zero or a negative value after both lookups leaves the type's default health untouched.
        if (healthVal > 0) {
            AttributeInstance healthAttr = entity.m_21051_(Attributes.f_22276_);
            if (healthAttr != null) {
                // Current health is set along with the new maximum, so the mob starts at full
                // health.
                healthAttr.m_22100_(healthVal);
                entity.m_21153_((float) healthVal);
            }
        }

        // Speed
        double speedVal = group.getSpeed();
        // Speed, knockback and follow range treat only negatives as unset, so unlike health a
        // value of 0 is applied.
        if (speedVal < 0) {
            MobSpawnConfig.MobEntry configEntry = MobSpawnConfig.getMobConfig(group.getEntityId());
            if (configEntry != null && configEntry.speed >= 0) speedVal = configEntry.speed;
        }
        if (speedVal >= 0) {
            AttributeInstance speedAttr = entity.m_21051_(Attributes.f_22279_);
            if (speedAttr != null) speedAttr.m_22100_(speedVal);
        }

        // Knockback resistance
        double kbVal = group.getKnockbackResistance();
        if (kbVal < 0) {
            MobSpawnConfig.MobEntry configEntry = MobSpawnConfig.getMobConfig(group.getEntityId());
            if (configEntry != null && configEntry.knockbackResistance >= 0) kbVal = configEntry.knockbackResistance;
        }
        if (kbVal >= 0) {
            AttributeInstance kbAttr = entity.m_21051_(Attributes.f_22278_);
            if (kbAttr != null) kbAttr.m_22100_(kbVal);
        }

        // Follow range (aggro range in blocks)
        double followVal = group.getFollowRange();
        if (followVal < 0) {
            MobSpawnConfig.MobEntry configEntry = MobSpawnConfig.getMobConfig(group.getEntityId());
            // The config values are not checked for negatives here. With aggro 16 and follow 32
            // the result is 32, and if both are negative the value stays negative and nothing is
            // applied.
            if (configEntry != null) {
                // Use the larger of aggroRange and followRange
                followVal = Math.max(configEntry.aggroRange, configEntry.followRange);
            }
        }
        if (followVal >= 0) {
            AttributeInstance followAttr = entity.m_21051_(Attributes.f_22277_);
            if (followAttr != null) followAttr.m_22100_(followVal);
        }
    }

    /**
     * Choose the player with the fewest zone mobs near them.
     */
    private ServerPlayer chooseLeastLoadedPlayer(List<ServerPlayer> players, ServerLevel level,
                                                  SpawnZone zone, int maxPerPlayer) {
        // Returns null both for an empty list and when every player has reached the share.
        if (players.isEmpty()) return null;

        ServerPlayer best = null;
        int bestCount = Integer.MAX_VALUE;

        for (ServerPlayer player : players) {
            int count = countZoneMobsNear(player, level, zone);
            // A player already at the share is never chosen. Among the rest the lowest count wins,
            // and on a tie the earlier player in the list is kept because the comparison is
            // strict.
            if (count >= maxPerPlayer) continue;
            if (count < bestCount) {
                bestCount = count;
                best = player;
            }
        }

        return best;
    }

    /**
     * Count zone-managed mobs near a player (within zone's despawn distance).
     */
    private int countZoneMobsNear(ServerPlayer player, ServerLevel level, SpawnZone zone) {
        int range = zone.getDespawnDistance();
        int count = 0;

        // The search area is built from the player's bounding box and the despawn distance. Only
        // Mob instances whose UUID is tracked and whose zone tag matches this zone are counted.
        for (Entity entity : level.m_6249_((Entity) null,
                player.m_20191_().m_82400_(range),
                e -> e instanceof Mob && zoneManagedEntities.contains(e.m_20148_())
                        && zone.getId().equals(e.getPersistentData().m_128461_("ellefen_zone")))) {
            count++;
        }

        return count;
    }

    /**
     * Despawn zone mobs that are outside the zone or too far from any player.
     */
    private void despawnOutOfRange(ServerLevel level, SpawnZone zone) {
        // Matches are gathered first and discarded after the scan, so the level's entity
        // collection is not changed while it is being iterated.
        List<Entity> toDespawn = new ArrayList<>();

        // Walks every entity the level yields and filters by tracked UUID, living type and this
        // zone's tag.
        for (Entity entity : level.m_8583_()) {
            if (!zoneManagedEntities.contains(entity.m_20148_())) continue;
            if (!(entity instanceof LivingEntity)) continue;

            CompoundTag tag = entity.getPersistentData();
            if (!zone.getId().equals(tag.m_128461_("ellefen_zone"))) continue;

            // Despawn if outside zone bounds
            if (!zone.containsEntity(entity)) {
                // A mob outside the box is despawned no matter how close a player is.
                toDespawn.add(entity);
                continue;
            }

            // Despawn if no player nearby (within despawn distance)
            boolean playerNearby = false;
            // Fetched again for each matching mob. If the zone has no players, every remaining mob
            // of this zone is despawned.
            List<ServerPlayer> zonePlayers = zone.getPlayersInZone(level);
            for (ServerPlayer player : zonePlayers) {
                double dist = entity.m_20270_(player);
                // The distance check is inclusive, so a player at exactly the despawn distance
                // keeps the mob.
                if (dist <= zone.getDespawnDistance()) {
                    playerNearby = true;
                    break;
                }
            }

            if (zonePlayers.isEmpty() || !playerNearby) {
                toDespawn.add(entity);
            }
        }

        for (Entity entity : toDespawn) {
            // The group tag is read before discarding, so the right alive counter can be lowered
            // afterwards.
            String groupEntityId = entity.getPersistentData().m_128461_("ellefen_group");
            entity.m_146870_();
            zoneManagedEntities.remove(entity.m_20148_());

            // Find matching group and update alive count
            for (MobGroup group : zone.getMobGroups()) {
                // Groups are matched by entity id, so when two groups in a zone share an id, the
                // first one in the list takes the decrement.
                if (group.getEntityId().equals(groupEntityId)) {
                    group.decrementAlive();
                    break;
                }
            }
        }
    }

    /**
     * Balance system: despawn excess mobs near overloaded players.
     */
    private void balanceMobs(ServerLevel level, SpawnZone zone) {
        List<ServerPlayer> players = zone.getPlayersInZone(level);
        // Balancing needs at least two players; with only one player there is no other player to
        // shift mobs toward.
        if (players.size() < 2) return;

        // Count mobs near each player
        Map<ServerPlayer, List<Entity>> playerMobs = new HashMap<>();
        // Unlike countZoneMobsNear, this filter does not require a Mob instance, so any tracked
        // entity tagged for the zone counts.
        for (ServerPlayer player : players) {
            List<Entity> nearby = level.m_6249_((Entity) null,
                    player.m_20191_().m_82400_(zone.getDespawnDistance()),
                    e -> zoneManagedEntities.contains(e.m_20148_())
                            && zone.getId().equals(e.getPersistentData().m_128461_("ellefen_zone")));
            playerMobs.put(player, nearby);
        }

        // Find max overloaded player
        ServerPlayer overloaded = null;
        int maxCount = 0;
        for (var entry : playerMobs.entrySet()) {
            // The strict comparison keeps the first player found on a tie. A HashMap has no fixed
            // iteration order, so which of two tied players gets thinned is not predictable.
            if (entry.getValue().size() > maxCount) {
                maxCount = entry.getValue().size();
                overloaded = entry.getKey();
            }
        }

        // Nothing happens unless the busiest player's count is above the threshold.
        if (overloaded == null || maxCount <= zone.getBalanceThreshold()) return;

        // Despawn excess
        List<Entity> mobs = playerMobs.get(overloaded);
        // Removes the excess over the threshold, capped per pass. With threshold 5, cap 3 and 10
        // mobs, min(3, 5) gives 3, and the next balance pass 100 ticks later can remove more.
        int toRemove = Math.min(zone.getBalanceMaxDespawn(), maxCount - zone.getBalanceThreshold());

        // Takes mobs in the order the level search returned them; the size bound stops the loop
        // from running past the list.
        for (int i = 0; i < toRemove && i < mobs.size(); i++) {
            Entity entity = mobs.get(i);
            String groupEntityId = entity.getPersistentData().m_128461_("ellefen_group");
            entity.m_146870_();
            zoneManagedEntities.remove(entity.m_20148_());

            for (MobGroup group : zone.getMobGroups()) {
                if (group.getEntityId().equals(groupEntityId)) {
                    group.decrementAlive();
                    // Balance despawns are also counted separately in the group's statistics.
                    group.recordBalanceDespawn();
                    break;
                }
            }
        }
    }

    /**
     * Get the cooldown divider for a zone.
     */
    public double getZoneCooldownDivider(SpawnZone zone, MinecraftServer server) {
        // Falls back to 1.0, meaning no boost, when the server or the zone's dimension level is
        // not available.
        if (server == null) return 1.0;
        ServerLevel level = getDimensionLevel(server, zone.getDimension());
        if (level == null) return 1.0;
        return zone.getEffectiveCooldownDivider(level, server.m_129921_());
    }

    /**
     * Count zone mobs near a player for a specific zone.
     */
    public int getZoneMobCountNear(ServerPlayer player, ServerLevel level, SpawnZone zone) {
        return countZoneMobsNear(player, level, zone);
    }

    /**
     * Called when a zone-managed mob dies.
     */
    public void onMobDeath(Entity entity) {
        // Removing the UUID from the tracked set first means a mob already dropped by despawn,
        // balance or reload is ignored, so it is never counted down twice.
        if (!zoneManagedEntities.remove(entity.m_20148_())) return;

        CompoundTag tag = entity.getPersistentData();
        String zoneId = tag.m_128461_("ellefen_zone");
        String groupEntityId = tag.m_128461_("ellefen_group");

        SpawnZone zone = zones.get(zoneId);
        // If the zone has been removed since the mob spawned, there is nothing to update.
        if (zone == null) return;

        for (MobGroup group : zone.getMobGroups()) {
            if (group.getEntityId().equals(groupEntityId)) {
                // As in despawn, the first group with a matching entity id is the one updated.
                group.onMobDied();
                break;
            }
        }
    }

    /**
     * Stop tracking an entity UUID as zone-managed.
     */
    public void removeTrackedEntity(UUID entityUUID) {
        zoneManagedEntities.remove(entityUUID);
    }

    /**
     * Track an entity UUID as zone-managed again, as when a saved zone mob is restored.
     */
    public void trackEntity(UUID entityUUID) {
        // Only the UUID is added; group alive counters are not touched here.
        zoneManagedEntities.add(entityUUID);
    }

    public boolean isZoneManagedEntity(Entity entity) {
        if (entity == null) return false;
        // Goes by the persistent zone tag rather than the tracked set, so a tagged mob still
        // counts here after reload clears the set.
        return entity.getPersistentData().m_128441_("ellefen_zone");
    }

    public void onPlayerLogout(UUID playerUUID) {
        // Drops the player's zone memory and their entry times in every zone, so logging back in
        // inside a zone counts as a fresh entry.
        playerCurrentZones.remove(playerUUID);
        for (SpawnZone zone : zones.values()) {
            zone.removePlayer(playerUUID);
        }
    }

    /**
     * Get a ServerLevel by dimension ID string.
     */
    private ServerLevel getDimensionLevel(MinecraftServer server, String dimension) {
        // Compares each loaded level's dimension id, as a string, with the zone's dimension and
        // returns null when no level matches.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Keeps the zones but zeroes every group's alive count and forgets player zones and tracked
     * UUIDs. Mobs already in the world then stop counting toward any cap, and this manager no
     * longer despawns them unless they are tracked again.
     */
    public void reload() {
        for (SpawnZone zone : zones.values()) {
            for (MobGroup group : zone.getMobGroups()) {
                group.resetAliveCount();
            }
        }
        playerCurrentZones.clear();
        zoneManagedEntities.clear();
    }

    public void shutdown() {
        // Unlike reload, this also drops every zone, leaving the manager empty until zones are
        // added again.
        zones.clear();
        playerCurrentZones.clear();
        zoneManagedEntities.clear();
    }

    public Map<UUID, Set<String>> getPlayerCurrentZones() {
        return Collections.unmodifiableMap(playerCurrentZones);
    }
}
