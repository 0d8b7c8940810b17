/*
 * Immutable record of one zone mob: its entity type id, zone id, group entity id, position and
 * health. serialize writes these fields to a CompoundTag under fixed keys, and deserialize reads
 * the same keys back, so the two must stay in step.
 */
package com.ellefen.persistence;

import net.minecraft.nbt.CompoundTag;

/**
 * Serializable representation of a zone mob for chunk persistence.
 */
public class SavedMob {

    private final String entityId;
    private final String zoneId;
    private final String groupEntityId;
    private final double x;
    private final double y;
    private final double z;
    /**
     * Kept as a float, the type MobPersistenceManager reads from m_21223_ and passes to m_21153_.
     */
    private final float health;

    public SavedMob(String entityId, String zoneId, String groupEntityId,
                    double x, double y, double z, float health) {
        this.entityId = entityId;
        this.zoneId = zoneId;
        this.groupEntityId = groupEntityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.health = health;
    }

    /**
     * Coordinates are written as doubles and health as a float, matching the reads in deserialize;
     * a renamed key here needs the same change there or stored data will no longer match.
     */
    public CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("entityId", entityId);
        tag.m_128359_("zoneId", zoneId);
        tag.m_128359_("groupEntityId", groupEntityId);
        tag.m_128347_("x", x);
        tag.m_128347_("y", y);
        tag.m_128347_("z", z);
        tag.m_128350_("health", health);
        return tag;
    }

    public static SavedMob deserialize(CompoundTag tag) {
        return new SavedMob(
            tag.m_128461_("entityId"),
            tag.m_128461_("zoneId"),
            tag.m_128461_("groupEntityId"),
            tag.m_128459_("x"),
            tag.m_128459_("y"),
            tag.m_128459_("z"),
            tag.m_128457_("health")
        );
    }

    public String getEntityId() { return entityId; }
    public String getZoneId() { return zoneId; }
    public String getGroupEntityId() { return groupEntityId; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getHealth() { return health; }
}
