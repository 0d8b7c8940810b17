package com.ellefen.event;

import com.ellefen.ElleFenMod;
import com.ellefen.config.MobSpawnConfig;
import com.ellefen.config.ZoneConfig;
import com.ellefen.stats.SpawnStatistics;
import com.ellefen.zone.SafeLocationFinder;
import com.ellefen.zone.ZoneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Background tick handler.
 * Runs periodic tasks: zone ticking, stats ticking, despawn distance enforcement,
 * mob distribution balancing across players, and custom spawner mob generation.
 */
@Mod.EventBusSubscriber(modid = ElleFenMod.MODID)
public class ZoneTickHandler {

    private static final Random random = new Random();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase runs this logic once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        SpawnStatistics.getInstance().tick(server);

        // Periodic despawn distance enforcement (every 5 seconds)
        if (server.m_129921_() % 100 == 50) {
            checkDespawnDistance(server);
        }

        // Periodic mob distribution balancing (every 5 seconds, offset from despawn)
        if (server.m_129921_() % 100 == 80) {
            balanceMobDistribution(server);
        }

        // Custom spawner mob generation (every 2 seconds)
        if (server.m_129921_() % 40 == 0) {
            spawnConfigMobs(server);
        }

        // Everything above runs even when zones are disabled. Only zone ticking depends on this
        // flag.
        if (!ZoneConfig.ZONES_ENABLED.get()) return;

        ZoneManager.getInstance().tick(server);
    }

    /**
     * Force-despawn mobs that are beyond despawn distance from all players.
     * Zone-tracked mobs, clan horde mobs, passthrough mobs and mobs the game never despawns are
     * excluded.
     */
    private static void checkDespawnDistance(MinecraftServer server) {
        int despawnDist = MobSpawnConfig.DESPAWN_DISTANCE.get();
        // A value of zero or below turns forced despawning off entirely.
        if (despawnDist <= 0) return;

        // Widened to double before squaring so large configured distances cannot overflow int. For
        // example, 128 gives 16384.
        double despawnDistSq = (double) despawnDist * despawnDist;

        for (ServerLevel level : server.m_129785_()) {
            List<Entity> toRemove = new ArrayList<>();

            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob mob)) continue;
                if (entity instanceof Player) continue;

                // Skip zone mobs
                if (entity.getPersistentData().m_128441_("ellefen_zone")) continue;

                // Skip clan horde mobs
                if (entity.getPersistentData().m_128471_("ClanHordeMob")) continue;

                // Skip passthrough mobs
                ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                if (rl != null && MobSpawnConfig.isPassthrough(rl.toString())) continue;

                // Check horizontal distance to nearest player
                double closestDistSq = Double.MAX_VALUE;
                // Only X and Z are compared, so height difference never matters. If the level has
                // no players, closestDistSq stays at MAX_VALUE and every eligible mob is removed.
                for (ServerPlayer player : level.m_6907_()) {
                    double dx = entity.m_20185_() - player.m_20185_();
                    double dz = entity.m_20189_() - player.m_20189_();
                    closestDistSq = Math.min(closestDistSq, dx * dx + dz * dz);
                }

                if (closestDistSq > despawnDistSq && !neverDespawns(mob, closestDistSq)) {
                    toRemove.add(entity);
                }
            }

            // Removal happens in a second pass, after the scan over the level's entities has
            // finished.
            for (Entity e : toRemove) {
                e.m_146870_();
            }

            if (!toRemove.isEmpty()) {
                ElleFenMod.LOGGER.debug("Force-despawned {} mobs beyond {} blocks",
                        toRemove.size(), despawnDist);
            }
        }
    }

    /**
     * The game's own rule for mobs it never despawns far from players: persistent or named mobs,
     * pets, villagers.
     */
    private static boolean neverDespawns(Mob mob, double distanceToPlayerSq) {
        return mob.m_21532_() || mob.m_8023_() || !mob.m_6785_(distanceToPlayerSq);
    }

    /**
     * Balance mob distribution across players.
     * For each dimension, if any player has more nearby mobs than the fair share,
     * despawn the farthest mobs belonging to that crowded player.
     * <p>
     * Fair share = per-player limit OR (global cap / player count), whichever applies.
     */
    private static void balanceMobDistribution(MinecraftServer server) {
        int limitPerPlayer = MobSpawnConfig.MOB_LIMIT_PER_PLAYER.get();
        int globalCap = MobSpawnConfig.GLOBAL_MOB_CAP.get();

        // No balancing needed if no limits configured
        if (limitPerPlayer <= 0 && globalCap <= 0) return;

        int checkRadius = MobSpawnConfig.MOB_CHECK_RADIUS.get();

        for (ServerLevel level : server.m_129785_()) {
            List<ServerPlayer> players = level.m_6907_();
            int playerCount = players.size();
            // With one player, fair share cannot shift mobs between players.
            if (playerCount <= 1) continue; // No balancing needed for single/no player

            // Calculate fair share: stricter of per-player limit and global cap / player count
            int fairShare = Integer.MAX_VALUE;
            if (limitPerPlayer > 0) fairShare = limitPerPlayer;
            if (globalCap > 0) {
                // The max(1, ...) keeps at least one mob per player when the cap is smaller than
                // the player count. With cap 2 and 5 players, the share is 1, not 0.
                fairShare = Math.min(fairShare, Math.max(1, globalCap / playerCount));
            }
            if (fairShare == Integer.MAX_VALUE) continue;

            // Tolerance buffer: 20% of fair share or at least 3 mobs
            int tolerance = Math.max(3, fairShare / 5);
            int threshold = fairShare + tolerance;

            // Build per-player mob lists
            Map<ServerPlayer, List<Entity>> playerMobs = new HashMap<>();

            // A mob inside the boxes of two players appears in both lists. It can be counted and
            // removed on behalf of either player. The order in which players are processed is not
            // fixed.
            for (ServerPlayer player : players) {
                AABB checkBox = player.m_20191_().m_82400_(checkRadius);
                // Unlike the spawner count, this list takes every Mob regardless of category. Zone
                // and clan horde mobs are left out, and so are mobs the game never despawns.
                List<Entity> mobs = new ArrayList<>(level.m_6249_((Entity) null, checkBox,
                        e -> e instanceof Mob m
                                && !(e instanceof Player)
                                && !e.getPersistentData().m_128441_("ellefen_zone")
                                && !e.getPersistentData().m_128471_("ClanHordeMob")
                                && !neverDespawns(m, m.m_20280_(player))
                ));
                playerMobs.put(player, mobs);
            }

            // Despawn excess mobs from crowded players
            for (Map.Entry<ServerPlayer, List<Entity>> entry : playerMobs.entrySet()) {
                List<Entity> mobs = entry.getValue();
                if (mobs.size() <= threshold) continue;

                ServerPlayer player = entry.getKey();
                // Excess trims down to fairShare, not to threshold. With fairShare 23 and
                // threshold 27, a player with 30 mobs loses the 7 farthest.
                int excess = mobs.size() - fairShare;

                // Sort by distance to this player, farthest first
                mobs.sort((a, b) -> Double.compare(
                        b.m_20280_(player),
                        a.m_20280_(player)
                ));

                int removed = 0;
                // Passthrough mobs are skipped but still use up a slot in the first excess
                // entries, so fewer than excess may be removed. Nothing further down the list is
                // taken instead.
                for (int i = 0; i < excess && i < mobs.size(); i++) {
                    Entity mob = mobs.get(i);
                    ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
                    if (rl != null && MobSpawnConfig.isPassthrough(rl.toString())) continue;
                    mob.m_146870_();
                    removed++;
                }

                if (removed > 0) {
                    ElleFenMod.LOGGER.debug("Balanced: removed {} excess mobs from {} (had {}, fair share {})",
                            removed, player.m_7755_().getString(), mobs.size(), fairShare);
                }
            }
        }
    }

    /**
     * Custom spawner: periodically spawn configured mobs near players
     * while mob count is below limits. Respects spawnChance weights.
     */
    private static void spawnConfigMobs(MinecraftServer server) {
        Set<String> configuredMobs = MobSpawnConfig.getConfiguredMobs();
        if (configuredMobs.isEmpty()) return;

        int limitPerPlayer = MobSpawnConfig.MOB_LIMIT_PER_PLAYER.get();
        int globalCap = MobSpawnConfig.GLOBAL_MOB_CAP.get();
        int checkRadius = MobSpawnConfig.MOB_CHECK_RADIUS.get();
        int spawnMinDist = MobSpawnConfig.SPAWN_MIN_DISTANCE.get();
        int spawnMaxDist = MobSpawnConfig.SPAWN_MAX_DISTANCE.get();

        // Fallback safety: if distances are 0 or negative, use hardcoded defaults
        if (spawnMinDist <= 0) spawnMinDist = 24;
        if (spawnMaxDist <= 0) spawnMaxDist = 96;

        // Build weighted spawn list from config
        List<String> mobIds = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int totalWeight = 0;

        for (String mobId : configuredMobs) {
            MobSpawnConfig.MobEntry entry = MobSpawnConfig.getMobConfig(mobId);
            // Weights are at least 1, so a zero or negative spawnChance, or a missing entry, still
            // leaves the mob selectable.
            int weight = entry != null ? Math.max(1, entry.spawnChance) : 1;
            mobIds.add(mobId);
            weights.add(weight);
            totalWeight += weight;
        }

        // Reached only if no weight was added. Every configured id contributes at least 1.
        if (totalWeight <= 0) return;

        for (ServerLevel level : server.m_129785_()) {
            List<ServerPlayer> players = level.m_6907_();
            if (players.isEmpty()) continue;

            int playerCount = players.size();

            // Calculate limit
            int effectiveLimit = Integer.MAX_VALUE;
            if (limitPerPlayer > 0) effectiveLimit = limitPerPlayer;
            if (globalCap > 0) {
                effectiveLimit = Math.min(effectiveLimit, Math.max(1, globalCap / playerCount));
            }

            // Check global cap first
            if (globalCap > 0) {
                int totalMobs = 0;
                for (Entity e : level.m_8583_()) {
                    if (e instanceof Mob && !(e instanceof Player)) {
                        MobCategory cat = e.m_6095_().m_20674_();
                        if (cat == MobCategory.MONSTER || MobSpawnConfig.CONTROL_ALL_MOBS.get()) {
                            totalMobs++;
                        }
                    }
                }
                // Counted once per level before any player is served. Spawns made for earlier
                // players in this loop do not count toward the cap for later ones.
                if (totalMobs >= globalCap) continue;
            }

            for (ServerPlayer player : players) {
                // Count nearby mobs for this player
                AABB checkBox = player.m_20191_().m_82400_(checkRadius);
                List<Entity> nearbyMobs = level.m_6249_((Entity) null, checkBox,
                        candidate -> candidate instanceof Mob
                                && !(candidate instanceof Player)
                                && (candidate.m_6095_().m_20674_() == MobCategory.MONSTER
                                        || MobSpawnConfig.CONTROL_ALL_MOBS.get()));

                // This count includes zone and clan horde mobs, unlike the balancing pass.
                int currentCount = nearbyMobs.size();
                if (effectiveLimit < Integer.MAX_VALUE && currentCount >= effectiveLimit) continue;

                // Spawn 1-3 mobs per cycle (weighted random)
                int toSpawn = 1 + random.nextInt(3);
                int spawned = 0;
                boolean debug = MobSpawnConfig.DEBUG_SPAWNER.get();

                for (int i = 0; i < toSpawn; i++) {
                    // Pick mob by weighted random
                    int roll = random.nextInt(totalWeight);
                    String entityId = mobIds.get(mobIds.size() - 1); // fallback
                    int cumulative = 0;
                    for (int j = 0; j < mobIds.size(); j++) {
                        cumulative += weights.get(j);
                        if (roll < cumulative) {
                            entityId = mobIds.get(j);
                            break;
                        }
                    }

                    // Find spawn position
                    BlockPos pos = SafeLocationFinder.findSpawnPositionAround(
                            player, spawnMinDist, spawnMaxDist, random);
                    // A failed position search loses this attempt without retrying. toSpawn is a
                    // number of attempts, and spawned may end lower.
                    if (pos == null) continue;

                    // Create and spawn the mob
                    ResourceLocation rl = new ResourceLocation(entityId);
                    EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                    if (entityType == null) {
                        if (debug) ElleFenMod.LOGGER.warn("[ElleFen] Custom spawner: entity type not found in registry: {}", entityId);
                        continue;
                    }

                    Entity entity;
                    try {
                        entity = entityType.m_20615_(level);
                    } catch (Exception e) {
                        if (debug) ElleFenMod.LOGGER.warn("[ElleFen] Custom spawner: failed to create {}: {}", entityId, e.getMessage());
                        continue;
                    }
                    if (entity == null) {
                        if (debug) ElleFenMod.LOGGER.warn("[ElleFen] Custom spawner: create() returned null for {}", entityId);
                        continue;
                    }
                    if (!(entity instanceof Mob mob)) {
                        if (debug) ElleFenMod.LOGGER.warn("[ElleFen] Custom spawner: {} is not a Mob (is {}), skipping", entityId, entity.getClass().getSimpleName());
                        // The created non-Mob entity is discarded before skipping so it is not
                        // left behind.
                        entity.m_146870_();
                        continue;
                    }

                    // Adding 0.5 centres the mob on the block's X and Z. The yaw is random in [0,
                    // 360).
                    mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                            random.nextFloat() * 360f, 0);

                    // Mark as custom spawner spawn before finalizeSpawn
                    mob.getPersistentData().m_128379_("ellefen_custom_spawn", true);

                    // Apply standard mob init
                    try {
                        mob.m_6518_(level, level.m_6436_(pos),
                                MobSpawnType.MOB_SUMMONED, null, null);
                    } catch (Exception e) {
                        // Log and discard instead of crashing the tick
                        if (debug) ElleFenMod.LOGGER.warn("[ElleFen] Custom spawner: finalizeSpawn failed for {}: {}", entityId, e.getMessage());
                        mob.m_146870_();
                        continue;
                    }

                    // Check if entity was removed during finalizeSpawn
                    if (mob.m_213877_()) {
                        if (debug) ElleFenMod.LOGGER.warn("[ElleFen] Custom spawner: {} was removed after finalizeSpawn (cancelled by another mod?)", entityId);
                        continue;
                    }

                    // Apply custom attributes from config
                    SpawnControlEvents.applyCustomAttributes(mob, entityId);

                    // Add to world
                    boolean added = level.m_7967_(mob);
                    // Only mobs the level actually accepted are counted in spawned.
                    if (added) {
                        spawned++;
                        if (debug) ElleFenMod.LOGGER.info("[ElleFen] Custom spawner: spawned {} at [{}, {}, {}]",
                                entityId, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    } else if (debug) {
                        ElleFenMod.LOGGER.warn("[ElleFen] Custom spawner: addFreshEntity failed for {}", entityId);
                    }
                }

                if (debug && spawned > 0) {
                    ElleFenMod.LOGGER.info("[ElleFen] Custom spawner: spawned {} mobs near {}", spawned, player.m_7755_().getString());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!ZoneConfig.ZONES_ENABLED.get()) return;

        Entity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;

        // Check if it's a zone mob
        if (entity.getPersistentData().m_128441_("ellefen_zone")) {
            // The group value is recorded as the kill's entity id, paired with the zone id.
            String zoneId = entity.getPersistentData().m_128461_("ellefen_zone");
            String entityId = entity.getPersistentData().m_128461_("ellefen_group");

            ZoneManager.getInstance().onMobDeath(entity);
            SpawnStatistics.getInstance().recordKill(entityId, zoneId);

            ElleFenMod.LOGGER.debug("Zone mob died: {} in zone {}", entityId, zoneId);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!ZoneConfig.ZONES_ENABLED.get()) return;

        ZoneManager.getInstance().onPlayerLogout(event.getEntity().m_20148_());
    }
}
