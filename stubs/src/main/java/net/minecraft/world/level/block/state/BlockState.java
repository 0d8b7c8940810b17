// Stand-in for the host: a block's state. Every non-air block is a full solid cube; fluids are not solid.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** is */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isAir */
    public boolean m_60795_() {
        return block == Blocks.AIR;
    }

    private boolean solid() {
        return !m_60795_() && m_60819_().m_76178_();
    }

    /** isSolidRender */
    public boolean m_60804_(Level level, BlockPos pos) {
        return solid();
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(Level level, BlockPos pos) {
        return solid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return block.getFluid();
    }
}
