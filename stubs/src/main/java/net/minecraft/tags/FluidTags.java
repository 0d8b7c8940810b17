// Stand-in for the host: the fluid tags the mod reads.
package net.minecraft.tags;

import net.minecraft.world.level.material.FluidState;

public class FluidTags {
    public static final TagKey<FluidState> f_13131_ = new TagKey<>("minecraft:water");
    public static final TagKey<FluidState> f_13132_ = new TagKey<>("minecraft:lava");
}
