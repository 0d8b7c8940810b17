package com.ellefen.event;

import com.ellefen.ElleFenMod;
import com.ellefen.config.MobSpawnConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Event handler for controlling mob spawning.
 */
@Mod.EventBusSubscriber(modid = ElleFenMod.MODID)
public class SpawnControlEvents {

    /**
     * One shared Random serves the spawn chance rolls and the health range rolls.
     */
    private static final Random random = new Random();

    // Track entities we've already processed to avoid double-processing
    private static final Set<UUID> processedEntities = new HashSet<>();

    /**
     * Check if the entity has the ClanHordeMob tag (bypass all spawn controls).
     */
    private static boolean isClansHordeMob(Entity entity) {
        // Only living entities carry this flag, so any other entity never counts as a horde mob.
        if (entity instanceof LivingEntity livingEntity) {
            CompoundTag persistentData = livingEntity.getPersistentData();
            return persistentData.m_128471_("ClanHordeMob");
        }
        return false;
    }

    /**
     * Check if the entity should be processed by our spawn control.
     */
    private static boolean shouldControlEntity(Entity entity) {
        // Don't control players
        if (entity instanceof Player) {
            return false;
        }

        // Skip mobs that are part of zone system
        if (entity instanceof LivingEntity living && living.getPersistentData().m_128441_("ellefen_zone")) {
            return false;
        }

        // Skip mobs already processed by custom spawn system
        if (entity instanceof LivingEntity living && living.getPersistentData().m_128471_("ellefen_custom_spawn")) {
            return false;
        }

        // Bypass Clans horde mobs
        if (isClansHordeMob(entity)) {
            ElleFenMod.LOGGER.debug("Allowing Clans horde mob: {}", entity.m_6095_());
            return false;
        }

        // Check if mob is passthrough
        ResourceLocation entityRL = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Passthrough ids skip every check and also never receive custom attributes.
        if (entityRL != null && MobSpawnConfig.isPassthrough(entityRL.toString())) {
            return false;
        }

        // Check if it's a hostile mob or if control_all_mobs is enabled
        if (entity instanceof Mob) {
            // MONSTER types are always controlled; other Mob types only when CONTROL_ALL_MOBS is
            // on. Non-Mob entities are never controlled.
            MobCategory category = entity.m_6095_().m_20674_();
            return category == MobCategory.MONSTER || MobSpawnConfig.CONTROL_ALL_MOBS.get();
        }

        return false;
    }

    /**
     * Intercept mob spawns using MobSpawnEvent.FinalizeSpawn.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobSpawnCheck(MobSpawnEvent.FinalizeSpawn event) {
        Entity entity = event.getEntity();
        Level level = entity.m_9236_();

        if (!shouldControlEntity(entity)) {
            return;
        }

        ResourceLocation entityRL = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityRL == null) {
            return;
        }

        String entityId = entityRL.toString();
        MobSpawnType spawnType = event.getSpawnType();

        // Allow spawn egg, command, and summon spawns
        if (spawnType == MobSpawnType.SPAWN_EGG ||
            spawnType == MobSpawnType.COMMAND ||
            spawnType == MobSpawnType.MOB_SUMMONED) {
            // Bypass spawns are recorded so the join handler neither re-rolls nor re-applies
            // attributes for them.
            processedEntities.add(entity.m_20148_());

            if (entity instanceof LivingEntity livingEntity) {
                applyCustomAttributes(livingEntity, entityId);
            }

            ElleFenMod.LOGGER.debug("Allowed {} spawn via {} (bypass)", entityId, spawnType);
            return;
        }

        // Check if mob is allowed
        if (!MobSpawnConfig.shouldSpawn(entityId, random)) {
            // A UUID is recorded only after the allow and chance check passes, and every later
            // cancellation removes it again.
            event.setSpawnCancelled(true);
            ElleFenMod.LOGGER.debug("Blocked spawn of {} (not allowed or failed chance check)", entityId);
            return;
        }

        // Mark as processed
        processedEntities.add(entity.m_20148_());

        // Check fair limit per player (with global cap fallback)
        int limitPerPlayer = MobSpawnConfig.MOB_LIMIT_PER_PLAYER.get();
        int globalCap = MobSpawnConfig.GLOBAL_MOB_CAP.get();

        if (level instanceof ServerLevel serverLevel) {
            int checkRadius = MobSpawnConfig.MOB_CHECK_RADIUS.get();
            // Clamped to at least 1 so the cap division below never divides by zero when no
            // players are present.
            int playerCount = Math.max(1, serverLevel.m_6907_().size());

            // Calculate effective limit
            int effectiveLimit = Integer.MAX_VALUE;

            // Apply per-player limit if set
            if (limitPerPlayer > 0) {
                effectiveLimit = limitPerPlayer;
            }

            // Apply global cap distributed among players if lower
            if (globalCap > 0) {
                // E.g. a cap of 100 shared by 3 players gives 33 each; a per-player limit of 40 is
                // then lowered to 33. With 200 players, 100/200 = 0 is raised to 1.
                int capPerPlayer = Math.max(1, globalCap / playerCount);
                effectiveLimit = Math.min(effectiveLimit, capPerPlayer);
            }

            // Check local mob count if we have a limit
            if (effectiveLimit < Integer.MAX_VALUE) {
                // Find nearest player to check around
                Player nearestPlayer = level.m_45930_(entity, checkRadius);
                // With no player inside checkRadius the local limit is skipped, but the level-wide
                // cap below still applies.
                if (nearestPlayer != null) {
                    // The counted area is the nearest player's bounding box grown by checkRadius
                    // on every side.
                    AABB checkBox = nearestPlayer.m_20191_().m_82400_(checkRadius);
                    List<Entity> nearbyMobs = level.m_6249_(entity, checkBox, e ->
                        e.m_6095_().m_20674_() == MobCategory.MONSTER ||
                        (MobSpawnConfig.CONTROL_ALL_MOBS.get() && e instanceof Mob));

                    // Using >= means reaching the limit blocks the next spawn; e.g. 33 nearby with
                    // a limit of 33 is blocked.
                    if (nearbyMobs.size() >= effectiveLimit) {
                        event.setSpawnCancelled(true);
                        processedEntities.remove(entity.m_20148_());
                        ElleFenMod.LOGGER.debug(
                            "Blocked spawn of {} (fair limit: {}/{}, {} players sharing {} cap)",
                            entityId, nearbyMobs.size(), effectiveLimit, playerCount, globalCap);
                        return;
                    }
                }
            }

            // Check the global cap across the whole level
            if (globalCap > 0) {
                int totalHostileMobs = 0;
                // Every entity in the level is scanned on each controlled spawn once a global cap
                // is set.
                for (Entity e : serverLevel.m_8583_()) {
                    // Counts with the same rule as shouldControlEntity, so the cap covers exactly
                    // the mobs this class controls.
                    if (e.m_6095_().m_20674_() == MobCategory.MONSTER ||
                        (MobSpawnConfig.CONTROL_ALL_MOBS.get() && e instanceof Mob)) {
                        totalHostileMobs++;
                    }
                }

                if (totalHostileMobs >= globalCap) {
                    event.setSpawnCancelled(true);
                    processedEntities.remove(entity.m_20148_());
                    ElleFenMod.LOGGER.debug("Blocked spawn of {} (global cap: {}/{})",
                            entityId, totalHostileMobs, globalCap);
                    return;
                }
            }
        }

        // Check minimum/maximum distance from players
        int spawnMinDist = MobSpawnConfig.SPAWN_MIN_DISTANCE.get();
        int spawnMaxDist = MobSpawnConfig.SPAWN_MAX_DISTANCE.get();

        // A distance of 0 disables that bound; each bound is checked on its own.
        if (spawnMinDist > 0 || spawnMaxDist > 0) {
            // With no players the distance stays at the maximum, so the minimum always passes and
            // any set maximum blocks.
            double closestDist = Double.MAX_VALUE;

            for (Player player : level.m_6907_()) {
                double dx = entity.m_20185_() - player.m_20185_();
                double dz = entity.m_20189_() - player.m_20189_();
                // Only horizontal distance counts and height is ignored; e.g. dx 3 and dz 4 give 5
                // blocks.
                double dist = Math.sqrt(dx * dx + dz * dz);
                closestDist = Math.min(closestDist, dist);
            }

            if (spawnMinDist > 0 && closestDist < spawnMinDist) {
                event.setSpawnCancelled(true);
                processedEntities.remove(entity.m_20148_());
                ElleFenMod.LOGGER.debug("Blocked spawn of {} (too close: {} < {} blocks)",
                        entityId, (int)closestDist, spawnMinDist);
                return;
            }

            if (spawnMaxDist > 0 && closestDist > spawnMaxDist) {
                event.setSpawnCancelled(true);
                processedEntities.remove(entity.m_20148_());
                ElleFenMod.LOGGER.debug("Blocked spawn of {} (too far: {} > {} blocks)",
                        entityId, (int)closestDist, spawnMaxDist);
                return;
            }
        }

        // Apply custom attributes
        if (entity instanceof LivingEntity livingEntity) {
            applyCustomAttributes(livingEntity, entityId);
        }
    }

    /**
     * Fallback handler for entity join events (handles cases where FinalizeSpawn didn't fire).
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        Level level = event.getLevel();

        // Only process on server side
        if (level.m_5776_()) {
            return;
        }

        if (!shouldControlEntity(entity)) {
            return;
        }

        // A mob that joined before (its chunk loaded again, or it changed dimension) keeps its roll
        // and attributes; the mark travels with its saved data.
        if (entity.getPersistentData().m_128471_("ellefen_spawn_checked")) {
            return;
        }
        entity.getPersistentData().m_128379_("ellefen_spawn_checked", true);

        // Skip if already processed by FinalizeSpawn
        if (processedEntities.remove(entity.m_20148_())) {
            return;
        }

        ResourceLocation entityRL = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityRL == null) {
            return;
        }

        String entityId = entityRL.toString();

        // Quick checks only
        if (!MobSpawnConfig.isMobAllowed(entityId)) {
            event.setCanceled(true);
            ElleFenMod.LOGGER.debug("Blocked join of {} (not in whitelist)", entityId);
            return;
        }

        if (!MobSpawnConfig.shouldSpawn(entityId, random)) {
            event.setCanceled(true);
            ElleFenMod.LOGGER.debug("Blocked join of {} (failed chance check)", entityId);
            return;
        }

        // Apply custom attributes
        if (entity instanceof LivingEntity livingEntity) {
            applyCustomAttributes(livingEntity, entityId);
        }
    }

    /**
     * Additional check during position validation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobSpawnPosition(MobSpawnEvent.PositionCheck event) {
        Entity entity = event.getEntity();

        if (!shouldControlEntity(entity)) {
            return;
        }

        // Check if spawn type should bypass
        MobSpawnType spawnType = event.getSpawnType();
        // Bypass spawn types leave the result unset, so the default position checks decide for
        // them.
        if (spawnType == MobSpawnType.SPAWN_EGG ||
            spawnType == MobSpawnType.COMMAND ||
            spawnType == MobSpawnType.MOB_SUMMONED) {
            return;
        }

        ResourceLocation entityRL = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityRL == null) {
            return;
        }

        String entityId = entityRL.toString();

        // Deny positions for mobs that aren't allowed, force-allow the rest
        if (!MobSpawnConfig.isMobAllowed(entityId)) {
            event.setResult(Event.Result.DENY);
            return;
        }

        // For allowed mobs ALLOW forces the position to be accepted instead of leaving it to the
        // default checks.
        event.setResult(Event.Result.ALLOW);
    }

    /**
     * Apply custom attributes to a mob based on its config.
     */
    public static void applyCustomAttributes(LivingEntity entity, String entityId) {
        // A mob with no config entry keeps all of its default attributes.
        MobSpawnConfig.MobEntry config = MobSpawnConfig.getMobConfig(entityId);
        if (config == null) {
            return;
        }

        boolean modified = false;

        // Apply custom health (supports min/max range)
        double customHealth = config.getRandomHealth(random);
        // A roll of 0 or less means no health override, and the log shows "default".
        if (customHealth > 0) {
            AttributeInstance maxHealthAttr = entity.m_21051_(Attributes.f_22276_);
            if (maxHealthAttr != null) {
                maxHealthAttr.m_22100_(customHealth);
                // Current health is set to the new maximum so the mob starts at full health.
                entity.m_21153_((float) customHealth);
                modified = true;
            }
        }

        // Apply speed if configured
        if (config.speed >= 0) {
            // Speed, knockback resistance and follow range use a negative value to mean "not
            // configured".
            AttributeInstance speedAttr = entity.m_21051_(Attributes.f_22279_);
            if (speedAttr != null) {
                speedAttr.m_22100_(config.speed);
                modified = true;
            }
        }

        // Apply knockback resistance if configured (0.0-1.0)
        if (config.knockbackResistance >= 0) {
            AttributeInstance kbResistAttr = entity.m_21051_(Attributes.f_22278_);
            if (kbResistAttr != null) {
                kbResistAttr.m_22100_(config.knockbackResistance);
                modified = true;
            }
        }

        // Apply aggro/follow range if configured
        // aggroRange acts as an alias for followRange if followRange isn't set
        double effectiveFollowRange = Math.max(config.aggroRange, config.followRange);
        // The larger of the two values wins; e.g. aggro 32 with follow -1 gives 32, and 16 with 24
        // gives 24.
        if (effectiveFollowRange >= 0) {
            AttributeInstance followRangeAttr = entity.m_21051_(Attributes.f_22277_);
            if (followRangeAttr != null) {
                followRangeAttr.m_22100_(effectiveFollowRange);
                modified = true;
            }
        }

        // Apply sun-proof (equip helmet to prevent sun burn for skeletons/zombies)
        if (config.sunProof && entity instanceof Mob mob) {
            // Equip a helmet so the mob doesn't burn in sunlight
            mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42083_));
            // Prevent the helmet from dropping
            mob.m_21409_(EquipmentSlot.HEAD, 0.0f);
            // The helmet's drop chance is set to 0 so killing a sun-proof mob does not give out
            // helmets.
            modified = true;
        }

        if (modified) {
            // Nothing is logged when no attribute changed or no matching attribute existed on the
            // entity.
            ElleFenMod.LOGGER.debug("Applied custom attributes to {}: health={}, speed={}, kbResist={}, aggroRange={}, followRange={}, sunProof={}",
                    entityId,
                    customHealth > 0 ? customHealth : "default",
                    config.speed >= 0 ? config.speed : "default",
                    config.knockbackResistance >= 0 ? config.knockbackResistance : "default",
                    config.aggroRange >= 0 ? config.aggroRange : "default",
                    config.followRange >= 0 ? config.followRange : "default",
                    config.sunProof);
        }
    }
}
