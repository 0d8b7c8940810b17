/*
 * Changes what non-player living entities leave on death. The vanilla item list can be cleared,
 * then each configured drop entry rolls with the shared Random and, when it passes, adds an item
 * stack at the entity's position. Experience is either cancelled outright by config or raised by
 * the XP reward of the zone named in the entity's persistent data. Both handlers run at HIGHEST
 * priority, so later listeners see the already changed drops and experience.
 */
package com.ellefen.event;

import com.ellefen.ElleFenMod;
import com.ellefen.config.MobDropsConfig;
import com.ellefen.zone.SpawnZone;
import com.ellefen.zone.ZoneManager;

import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Event handler for controlling mob drops and experience.
 */
@Mod.EventBusSubscriber(modid = ElleFenMod.MODID)
public class DropControlEvents {

    /**
     * One Random is shared by the chance roll and the count roll of every entry, across all
     * deaths.
     */
    private static final Random random = new Random();

    /**
     * Handle item drops when a living entity dies.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();

        // Don't modify player drops
        if (entity instanceof Player) {
            return;
        }

        // A null key ends the handler before any clearing, so an unregistered type keeps its
        // vanilla drops.
        ResourceLocation entityRL = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (entityRL == null) {
            return;
        }

        String entityId = entityRL.toString();

        // Clear vanilla drops if configured
        if (MobDropsConfig.DISABLE_VANILLA_DROPS.get()) {
            // Clearing comes before custom drops are appended, so with the flag on only the
            // entries added below remain.
            event.getDrops().clear();
            ElleFenMod.LOGGER.debug("Cleared vanilla drops for {}", entityId);
        }

        // Add custom drops
        List<MobDropsConfig.DropEntry> customDrops = MobDropsConfig.getDropsForEntity(entityId);

        if (!customDrops.isEmpty()) {
            for (MobDropsConfig.DropEntry drop : customDrops) {
                // Each entry rolls on its own, so one death can yield several configured items or
                // none.
                if (drop.shouldDrop(random)) {
                    ResourceLocation itemRL = new ResourceLocation(drop.item);
                    // An unknown id reads as air from the registry, so it is looked up only when known.
                    Item item = ForgeRegistries.ITEMS.containsKey(itemRL) ? ForgeRegistries.ITEMS.getValue(itemRL) : null;

                    if (item != null) {
                        int count = drop.getRandomCount(random);
                        ItemStack stack = new ItemStack(item, count);

                        // The item is placed at the entity's x and z with y raised by 0.5.
                        ItemEntity itemEntity = new ItemEntity(
                                entity.m_9236_(),
                                entity.m_20185_(), entity.m_20186_() + 0.5, entity.m_20189_(),
                                stack
                        );
                        itemEntity.m_32060_();
                        // The item is added to the event's list rather than spawned here, so later
                        // listeners can still alter or remove it.
                        event.getDrops().add(itemEntity);

                        ElleFenMod.LOGGER.debug("Added custom drop for {}: {}x {}",
                                entityId, count, drop.item);
                    } else {
                        // The warning appears only when the entry's roll passes, so a bad id with
                        // a low chance may rarely show up in logs.
                        ElleFenMod.LOGGER.warn("Unknown item in drops config: {}", drop.item);
                    }
                }
            }
        }
    }

    /**
     * Handle experience orb drops.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        // Don't modify player XP
        if (event.getEntity() instanceof Player) {
            return;
        }

        // Cancelling returns before the zone bonus, so this switch also removes zone XP rewards.
        if (MobDropsConfig.DISABLE_XP_DROPS.get()) {
            event.setCanceled(true);
            ElleFenMod.LOGGER.debug("Blocked XP drop from {}",
                    ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_()));
            return;
        }

        // Apply zone XP bonus if applicable
        if (event.getEntity().getPersistentData().m_128441_("ellefen_zone")) {
            String zoneId = event.getEntity().getPersistentData().m_128461_("ellefen_zone");
            SpawnZone zone = ZoneManager.getInstance().getZone(zoneId);

            // An unknown zone id or a reward of zero or less leaves XP unchanged. A base of 5 with
            // a reward of 10 gives 15.
            if (zone != null && zone.getXpReward() > 0) {
                event.setDroppedExperience(event.getDroppedExperience() + zone.getXpReward());
            }
        }
    }
}
