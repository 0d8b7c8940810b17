// Stand-in for the host: a living entity with health and the four attributes the mod sets.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private float health;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Only these four attributes exist here, whatever the type; in the game each type's
        // attribute supplier decides which getAttribute finds.
        for (Attribute a : new Attribute[] {Attributes.f_22276_, Attributes.f_22279_, Attributes.f_22278_, Attributes.f_22277_}) {
            attributes.put(a, new AttributeInstance(a));
        }
        this.health = (float) attributes.get(Attributes.f_22276_).m_22115_();
    }

    /** getAttribute */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth: clamped to 0..max health */
    public void m_21153_(float health) {
        this.health = Math.max(0, Math.min(health, (float) attributes.get(Attributes.f_22276_).m_22115_()));
    }
}
