// Stand-in for the host: an entity type with its category, size and a factory (null when the type
// can't be created by id, as for players).
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final MobCategory category;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width;
    private final float height;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    /** create */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
}
