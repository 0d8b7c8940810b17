// Stand-in for the host: a block kind, with its default state and the fluid it holds (if any).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final String name;
    private final FluidState fluid;
    private final BlockState defaultState;

    public Block(String name) {
        this(name, FluidState.EMPTY);
    }

    public Block(String name, FluidState fluid) {
        this.name = name;
        this.fluid = fluid;
        this.defaultState = new BlockState(this);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    public FluidState getFluid() {
        return fluid;
    }

    @Override
    public String toString() {
        return name;
    }
}
