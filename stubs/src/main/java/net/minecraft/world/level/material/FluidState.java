// Stand-in for the host: the fluid in a block, empty or tagged (water, lava).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final TagKey<FluidState> tag;

    public FluidState(TagKey<FluidState> tag) {
        this.tag = tag;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return tag == null;
    }

    /** is */
    public boolean m_205070_(TagKey<FluidState> other) {
        return tag == other;
    }
}
