// Stand-in for the host: a mob with equipment, drop chances and a persistence flag (as a name tag
// sets it); finalizeSpawn does nothing more. No mob rides another, and every mob may despawn when far.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean persistenceRequired;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** finalizeSpawn */
    public Object m_6518_(ServerLevel level, DifficultyInstance difficulty, MobSpawnType spawnType,
                          Object groupData, CompoundTag tag) {
        return groupData;
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** getItemBySlot: null when the slot is empty */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    /** setDropChance */
    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085F);
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        persistenceRequired = true;
    }

    /** isPersistenceRequired */
    public boolean m_21532_() {
        return persistenceRequired;
    }

    /** requiresCustomPersistence */
    public boolean m_8023_() {
        return false;
    }

    /** removeWhenFarAway */
    public boolean m_6785_(double distanceToClosestPlayerSq) {
        return true;
    }
}
