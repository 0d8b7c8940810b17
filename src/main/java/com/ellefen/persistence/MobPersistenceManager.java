/*
 * Keeps zone mobs alive across chunk unloads by storing them in a per-chunk map that persists with
 * the level. onChunkUnload finds living entities tagged ellefen_zone inside the chunk, records
 * each as a SavedMob, drops it from ZoneManager tracking, lowers its group's alive count and
 * discards it. onChunkLoad takes that chunk's list out of the map, rebuilds each entity with its
 * tags, position and health, then tracks it again and reports it to its group through
 * onMobSpawned. m_7176_ and load write and read the map as a chunks list, and get supplies the
 * instance both chunk callbacks must share.
 */
package com.ellefen.persistence;

import com.ellefen.ElleFenMod;
import com.ellefen.zone.MobGroup;
import com.ellefen.zone.SpawnZone;
import com.ellefen.zone.ZoneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Persists zone mobs across chunk unloads using SavedData.
 * When a chunk is unloaded, zone mobs in that chunk are serialized and removed.
 * When the chunk is reloaded, the mobs are restored.
 */
public class MobPersistenceManager extends SavedData {

    /**
     * Key under which get stores and finds this data in the level's data storage.
     */
    private static final String DATA_NAME = "ellefen_persistence";

    // chunkKey -> list of saved mobs
    private final Map<Long, List<SavedMob>> savedMobsByChunk = new HashMap<>();

    /**
     * Fetches the instance through the level's data storage, passing load for stored data and the
     * no-argument constructor for a fresh one, keyed by DATA_NAME.
     */
    public static MobPersistenceManager get(ServerLevel level) {
        return level.m_8895_().m_164861_(
            MobPersistenceManager::load,
            MobPersistenceManager::new,
            DATA_NAME
        );
    }

    /**
     * Called when a chunk is about to unload. Save zone mobs from this chunk and remove them.
     */
    public void onChunkUnload(ServerLevel level, ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        // The packed chunk position is the map key shared with onChunkLoad and written as chunkKey
        // by m_7176_.
        long chunkKey = chunkPos.m_45588_();

        // Filled from a box spanning the chunk from the level's lower to upper height bound; the
        // upper x and z get +1 so the last block column lies inside the box.
        List<SavedMob> mobsToSave = new ArrayList<>();

        // scan for zone mobs in this chunk
        List<Entity> entities = level.m_6249_((Entity) null,
            new AABB(
                chunkPos.m_45604_(), level.m_141937_(), chunkPos.m_45605_(),
                chunkPos.m_45608_() + 1, level.m_151558_(), chunkPos.m_45609_() + 1
            ),
            e -> true
        );

        // Only living entities carrying the ellefen_zone tag are saved and removed. Everything
        // else in the chunk stays in the world.
        for (Entity entity : entities) {
            if (!entity.getPersistentData().m_128441_("ellefen_zone")) continue;
            if (!(entity instanceof LivingEntity living)) continue;

            // build save data
            ResourceLocation entityRL = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            // A type with no registry key is left in the world untouched, with no tracking or
            // count change.
            if (entityRL == null) continue;

            // Position is kept as exact doubles and health is read from the living view, but
            // rotation is not recorded.
            SavedMob saved = new SavedMob(
                entityRL.toString(),
                entity.getPersistentData().m_128461_("ellefen_zone"),
                entity.getPersistentData().m_128461_("ellefen_group"),
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                living.m_21223_()
            );
            mobsToSave.add(saved);

            // remove from tracking and decrement alive count
            ZoneManager.getInstance().removeTrackedEntity(entity.m_20148_());

            // find and decrement the group's alive count
            String zoneId = saved.getZoneId();
            String groupEntityId = saved.getGroupEntityId();
            // The group is matched by comparing its entity id with the saved group id; only the
            // first match is decremented, and an unknown zone leaves all counts as they were.
            SpawnZone zone = ZoneManager.getInstance().getZone(zoneId);
            if (zone != null) {
                for (MobGroup group : zone.getMobGroups()) {
                    if (group.getEntityId().equals(groupEntityId)) {
                        group.decrementAlive();
                        break;
                    }
                }
            }

            // discard the entity
            entity.m_146870_();
        }

        // Nothing is stored for a chunk with no zone mobs; otherwise put replaces any list already
        // under this key and m_77762_ flags the data as changed.
        if (!mobsToSave.isEmpty()) {
            savedMobsByChunk.put(chunkKey, mobsToSave);
            this.m_77762_();
            ElleFenMod.LOGGER.debug("Saved {} zone mobs in chunk [{}, {}]",
                mobsToSave.size(), chunkPos.f_45578_, chunkPos.f_45579_);
        }
    }

    /**
     * Called when a chunk is loaded. Restore saved mobs if any.
     */
    public void onChunkLoad(ServerLevel level, ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        long chunkKey = chunkPos.m_45588_();

        // Removing rather than reading means each saved list is restored at most once, and entries
        // that fail below are not put back.
        List<SavedMob> savedMobs = savedMobsByChunk.remove(chunkKey);
        if (savedMobs == null || savedMobs.isEmpty()) return;

        int restored = 0;
        for (SavedMob saved : savedMobs) {
            // recreate entity
            ResourceLocation entityRL = new ResourceLocation(saved.getEntityId());
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityRL);
            // A saved type id that no longer resolves, or a type whose m_20615_ returns null, is
            // skipped.
            if (entityType == null) continue;

            Entity entity = entityType.m_20615_(level);
            if (entity == null) continue;

            // Yaw and pitch were not saved, so both are set to zero.
            entity.m_7678_(saved.getX(), saved.getY(), saved.getZ(), 0.0F, 0.0F);
            entity.getPersistentData().m_128359_("ellefen_zone", saved.getZoneId());
            entity.getPersistentData().m_128359_("ellefen_group", saved.getGroupEntityId());

            // restore health
            if (entity instanceof LivingEntity living) {
                AttributeInstance healthAttr = living.m_21051_(Attributes.f_22276_);
                // A saved health of zero or less leaves the new entity's default health. When the
                // saved value exceeds the attribute's m_22115_ value, the attribute is raised
                // first, so a mob saved at 30 against an attribute of 20 comes back with the
                // attribute at 30.
                if (healthAttr != null && saved.getHealth() > 0) {
                    if (saved.getHealth() > healthAttr.m_22115_()) {
                        healthAttr.m_22100_(saved.getHealth());
                    }
                    living.m_21153_(saved.getHealth());
                }
            }

            // Tracking and group counts change only when m_7967_ accepts the entity.
            if (level.m_7967_(entity)) {
                restored++;
                // tracked again, the counterpart of removeTrackedEntity on unload
                ZoneManager.getInstance().trackEntity(entity.m_20148_());

                // update group alive count
                SpawnZone zone = ZoneManager.getInstance().getZone(saved.getZoneId());
                if (zone != null) {
                    for (MobGroup group : zone.getMobGroups()) {
                        if (group.getEntityId().equals(saved.getGroupEntityId())) {
                            // onMobSpawned also sets the group's last spawn tick to the current
                            // server tick and counts a spawn success, so a restore restarts that
                            // group's cooldown.
                            group.onMobSpawned(level.m_7654_().m_129921_());
                            break;
                        }
                    }
                }
            }
        }

        if (restored > 0) {
            this.m_77762_();
            ElleFenMod.LOGGER.debug("Restored {} zone mobs in chunk [{}, {}]",
                restored, chunkPos.f_45578_, chunkPos.f_45579_);
        }
    }

    // ---- NBT serialization ----

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes one compound per chunk, holding chunkKey as a long and its mobs as a list of
        // SavedMob.serialize tags, all under chunks; load reads this same layout.
        ListTag chunksList = new ListTag();

        for (var entry : savedMobsByChunk.entrySet()) {
            CompoundTag chunkTag = new CompoundTag();
            chunkTag.m_128356_("chunkKey", entry.getKey());

            ListTag mobsList = new ListTag();
            for (SavedMob mob : entry.getValue()) {
                mobsList.add(mob.serialize());
            }
            chunkTag.m_128365_("mobs", mobsList);

            chunksList.add(chunkTag);
        }

        tag.m_128365_("chunks", chunksList);
        return tag;
    }

    /**
     * Rebuilds the map entry by entry from the chunks list, keeping each chunk's mobs in stored
     * order.
     */
    public static MobPersistenceManager load(CompoundTag tag) {
        MobPersistenceManager manager = new MobPersistenceManager();

        ListTag chunksList = tag.m_128437_("chunks", 10);
        for (int i = 0; i < chunksList.size(); i++) {
            CompoundTag chunkTag = chunksList.m_128728_(i);
            long chunkKey = chunkTag.m_128454_("chunkKey");

            ListTag mobsList = chunkTag.m_128437_("mobs", 10);
            List<SavedMob> mobs = new ArrayList<>();
            for (int j = 0; j < mobsList.size(); j++) {
                mobs.add(SavedMob.deserialize(mobsList.m_128728_(j)));
            }

            manager.savedMobsByChunk.put(chunkKey, mobs);
        }

        return manager;
    }
}
