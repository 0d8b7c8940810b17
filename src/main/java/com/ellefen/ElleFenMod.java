/*
 * Wires the mod into Forge: the constructor registers the three config specs, adds two mod-bus
 * listeners and subscribes this instance to the Forge event bus for commands and server start and
 * stop. During common setup the drop, spawn and zone configs are read from disk and the active
 * settings are logged. A spawn predicate is OR-ed onto every registered MONSTER-category type in
 * the "minecraft" namespace, letting types that MobSpawnConfig allows pass the spawn check. The
 * web dashboard starts with the server only when both the zone and web flags are on, and it is
 * stopped together with ZoneManager when the server stops.
 */
package com.ellefen;

import com.ellefen.command.ReloadCommand;
import com.ellefen.config.MobDropsConfig;
import com.ellefen.config.MobSpawnConfig;
import com.ellefen.config.ZoneConfig;
import com.ellefen.web.WebServer;
import com.ellefen.zone.ZoneManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(ElleFenMod.MODID)
public class ElleFenMod {
    public static final String MODID = "ellefen";
    public static final String VERSION = "2.0.0";
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Runs while the mod is loading; the config specs are registered here, before any listener
     * runs, so commonSetup can read their values.
     */
    public ElleFenMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Register configs
        MobSpawnConfig.register();
        MobDropsConfig.register();
        ZoneConfig.register();

        // Register setup
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(ElleFenMod::onSpawnPlacementRegister);

        // Register event handlers
        MinecraftForge.EVENT_BUS.register(this);

        LOGGER.info("Mob Control v{} initialized!", VERSION);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda to Forge's main-thread queue after the parallel setup
        // phase, so the shared static maps are filled from one thread.
        event.enqueueWork(() -> {
            // Load all configs
            MobSpawnConfig.refreshMobSpawnMap();
            MobDropsConfig.refreshDropsMap();
            ZoneConfig.refreshZones();

            LOGGER.info("Mob Control config loaded!");
            LOGGER.info("Mob limit per player: {}", MobSpawnConfig.MOB_LIMIT_PER_PLAYER.get());
            LOGGER.info("Check radius: {} blocks", MobSpawnConfig.MOB_CHECK_RADIUS.get());
            LOGGER.info("Vanilla drops disabled: {}", MobDropsConfig.DISABLE_VANILLA_DROPS.get());
            LOGGER.info("XP drops disabled: {}", MobDropsConfig.DISABLE_XP_DROPS.get());
            LOGGER.info("Zones enabled: {}", ZoneConfig.ZONES_ENABLED.get());
            // Read after refreshZones above, so the count reflects the zones just loaded rather
            // than an empty manager.
            LOGGER.info("Zones loaded: {}", ZoneManager.getInstance().getZones().size());
            LOGGER.info("Web dashboard enabled: {}", ZoneConfig.WEB_ENABLED.get());
            LOGGER.info("Persistence enabled: {}", ZoneConfig.PERSISTENCE_ENABLED.get());
        });
    }

    /**
     * Register an additional spawn predicate for all vanilla monster types,
     * OR-ed with the existing one, that allows spawning for every mob permitted
     * by MobSpawnConfig. Modded monster types are skipped.
     */
    public static void onSpawnPlacementRegister(SpawnPlacementRegisterEvent event) {
        try {
            int count = 0;
            int skipped = 0;

            // Allows the spawn when the entity type is permitted by MobSpawnConfig.
            SpawnPlacements.SpawnPredicate lightBypass = (type, level, spawnType, pos, random) -> {
                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
                return id != null && MobSpawnConfig.isMobAllowed(id.toString());
            };

            for (EntityType<?> entityType : ForgeRegistries.ENTITY_TYPES) {
                // Only types whose m_20674_() is MobCategory.MONSTER get the predicate; every
                // other category is passed over without counting as skipped.
                if (entityType.m_20674_() != MobCategory.MONSTER) continue;
                ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(entityType);
                if (rl == null) continue;

                String ns = rl.m_135827_();
                // Only register vanilla minecraft mobs.
                if (!"minecraft".equals(ns)) {
                    skipped++;
                    continue;
                }

                try {
                    // With Operation.OR the spawn passes when either the type's existing predicate
                    // or this one returns true, so the predicate can only add spawns, never block
                    // them.
                    event.register(
                        entityType,
                        null,   // placement type
                        null,   // heightmap type
                        lightBypass,
                        SpawnPlacementRegisterEvent.Operation.OR
                    );
                    count++;
                } catch (Throwable e) {
                    // Skip entities that fail registration
                    skipped++;
                    LOGGER.warn("Skipped spawn placement for {}: {}", rl, e.getMessage());
                }
            }
            LOGGER.info("Registered light-bypass spawn placement for {} vanilla monster types ({} skipped)", count, skipped);
        } catch (Throwable e) {
            LOGGER.error("Failed to register spawn placements (light bypass disabled): {}", e.getMessage());
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        ReloadCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Both flags must be on; with zones disabled the dashboard stays off even if WEB_ENABLED
        // is true.
        if (ZoneConfig.ZONES_ENABLED.get() && ZoneConfig.WEB_ENABLED.get()) {
            int port = ZoneConfig.WEB_PORT.get();
            WebServer.start(port);
            LOGGER.info("Web dashboard started on port {}", port);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The web server is stopped before ZoneManager shuts down.
        WebServer.stop();
        ZoneManager.getInstance().shutdown();
        LOGGER.info("Mob Control shutdown complete");
    }
}
