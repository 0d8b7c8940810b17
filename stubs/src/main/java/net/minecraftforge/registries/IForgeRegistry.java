// Stand-in for the host: a registry of ids to values, iterable in registration order.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> extends Iterable<T> {
    /** null when the value is not registered */
    ResourceLocation getKey(T value);

    /** null when the id is unknown */
    T getValue(ResourceLocation id);

    boolean containsKey(ResourceLocation id);
}
