/*
 * Forwards each chunk load and unload on a ServerLevel to the MobPersistenceManager for that
 * level, but only while both the zones and the persistence config switches are on.
 */
package com.ellefen.event;

import com.ellefen.ElleFenMod;
import com.ellefen.config.ZoneConfig;
import com.ellefen.persistence.MobPersistenceManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles chunk load/unload events for mob persistence.
 */
@Mod.EventBusSubscriber(modid = ElleFenMod.MODID)
public class ChunkPersistenceEvents {

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!ZoneConfig.ZONES_ENABLED.get() || !ZoneConfig.PERSISTENCE_ENABLED.get()) {
            return;
        }

        // The pattern check drops client-side levels and also supplies the typed level that the
        // manager lookup and the call below need.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The manager is fetched per event for the chunk's own level, so each dimension is handled
        // separately.
        MobPersistenceManager.get(level).onChunkUnload(level, event.getChunk());
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!ZoneConfig.ZONES_ENABLED.get() || !ZoneConfig.PERSISTENCE_ENABLED.get()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        MobPersistenceManager.get(level).onChunkLoad(level, event.getChunk());
    }
}
