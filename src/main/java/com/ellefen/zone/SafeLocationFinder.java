/*
 * Picks a spawn block near a player. Each of up to ten attempts draws a random angle and a
 * distance between the minimum and maximum, skips columns that fail the m_46749_ check, then
 * scanForSafeY searches outward from the MOTION_BLOCKING height until checkPosition accepts a feet
 * position. findSpawnPosition keeps the point and the height range inside the zone's box and takes
 * its distances from the group, while findSpawnPositionAround takes distances from the caller and
 * uses the level's height limits. Both return null once all attempts fail.
 */
package com.ellefen.zone;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class SafeLocationFinder {

    // 在zone内部 + distance过滤 + 落点要safe
    public static BlockPos findSpawnPosition(ServerPlayer player, SpawnZone zone, MobGroup group, Random random) {
        ServerLevel level = player.m_284548_();
        double playerX = player.m_20185_();
        double playerZ = player.m_20189_();

        // use group-level distance
        int minDist = group.getSpawnMinDistance();
        int maxDist = group.getSpawnMaxDistance();

        // A failed attempt draws a fresh angle and distance. Example: distances 16 and 32 with
        // nextDouble 0.5 give 24 blocks from the player.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            double distance = minDist + random.nextDouble() * (maxDist - minDist);

            double targetX = playerX + Math.cos(angle) * distance;
            double targetZ = playerZ + Math.sin(angle) * distance;

            // 在zone内
            targetX = clamp(targetX, zone.getBoundingBox().f_82288_, zone.getBoundingBox().f_82291_ - 1);
            // Clamping to the upper bound minus one keeps the floored block inside the box: a box
            // ending at x 100 allows at most 99. A clamped point can end up nearer the player than
            // minDist.
            targetZ = clamp(targetZ, zone.getBoundingBox().f_82290_, zone.getBoundingBox().f_82293_ - 1);

            int blockX = (int) Math.floor(targetX);
            int blockZ = (int) Math.floor(targetZ);

            // An unloaded column ends the attempt before any height or block lookup.
            if (!level.m_46749_(new BlockPos(blockX, 0, blockZ))) {
                continue;
            }

            // The zone box's vertical bounds, truncated to ints, limit the scan.
            int minY = (int) zone.getBoundingBox().f_82289_;
            int maxY = (int) zone.getBoundingBox().f_82292_;

            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);

            // 从地表高度开始上下寻找
            BlockPos result = scanForSafeY(level, blockX, blockZ, minY, maxY, surfaceY);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    // 从地表高度开始，交替向下、向上找
    private static BlockPos scanForSafeY(ServerLevel level, int x, int z, int minY, int maxY, int surfaceY) {
        // Starts at the surface height, held between minY and maxY - 2 so the head block at feet +
        // 1 stays below maxY. Example: with a range of 60 to 80 and a surface of 70, it checks 70,
        // 69, 71, 68, 72 and so on; a surface of 100 starts at 78 and only scans down.
        int startY = Math.max(minY, Math.min(maxY - 2, surfaceY));

        // Runs while either direction is still in range, so each height from minY to maxY - 2 is
        // tried once before null is returned.
        for (int offset = 0; (startY - offset >= minY) || (startY + offset <= maxY - 2); offset++) {
            // below
            if (startY - offset >= minY) {
                BlockPos pos = checkPosition(level, x, startY - offset, z);
                if (pos != null) return pos;
            }

            // Offset 0 is skipped here because the downward branch already checked startY.
            if (offset > 0 && startY + offset <= maxY - 2) {
                BlockPos pos = checkPosition(level, x, startY + offset, z);
                if (pos != null) return pos;
            }
        }

        return null;
    }

    private static BlockPos checkPosition(ServerLevel level, int x, int y, int z) {
        BlockPos feetPos = new BlockPos(x, y, z);
        BlockPos headPos = new BlockPos(x, y + 1, z);
        BlockPos groundPos = new BlockPos(x, y - 1, z);

        // Reads the three stacked blocks a mob needs: ground at y - 1, feet at y and head at y +
        // 1.
        BlockState groundState = level.m_8055_(groundPos);
        BlockState feetState = level.m_8055_(feetPos);
        BlockState headState = level.m_8055_(headPos);

        // The ground block must fail the shape emptiness test that the feet and head blocks must
        // pass, and the feet and head blocks must hold no fluid. The feet position is returned.
        if (!groundState.m_60812_(level, groundPos).m_83281_()
                && feetState.m_60812_(level, feetPos).m_83281_() && feetState.m_60819_().m_76178_()
                && headState.m_60812_(level, headPos).m_83281_() && headState.m_60819_().m_76178_()) {

            // A ground block that passes the shape test is still rejected if isDangerousBlock
            // matches it.
            if (!isDangerousBlock(groundState)) {
                return feetPos;
            }
        }

        return null;
    }

    private static boolean isDangerousBlock(BlockState state) {
        // Compares the state against a fixed list of block constants; a match makes checkPosition
        // return null.
        return state.m_60713_(Blocks.f_49991_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_)
                || state.m_60713_(Blocks.f_152588_)
                || state.m_60713_(Blocks.f_50132_)
                || state.m_60713_(Blocks.f_50479_)
                || state.m_60713_(Blocks.f_50480_)
                || state.m_60713_(Blocks.f_50481_)
                || state.m_60713_(Blocks.f_50482_)
                || state.m_60713_(Blocks.f_50483_)
                || state.m_60713_(Blocks.f_50661_)
                || state.m_60713_(Blocks.f_50662_)
                || state.m_60713_(Blocks.f_50198_)
                || state.m_60713_(Blocks.f_50216_)
                || state.m_60713_(Blocks.f_50376_);
    }

    // 不一定需要zone + 落点要safe
    public static BlockPos findSpawnPositionAround(ServerPlayer player, int minDist, int maxDist, Random random) {
        ServerLevel level = player.m_284548_();
        double playerX = player.m_20185_();
        double playerZ = player.m_20189_();

        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            double distance = minDist + random.nextDouble() * (maxDist - minDist);

            double targetX = playerX + Math.cos(angle) * distance;
            double targetZ = playerZ + Math.sin(angle) * distance;

            int blockX = (int) Math.floor(targetX);
            int blockZ = (int) Math.floor(targetZ);

            if (!level.m_46749_(new BlockPos(blockX, 0, blockZ))) {
                continue;
            }

            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);

            // minY is one above the level's lower bound so the ground block at feet - 1 never
            // falls below it; maxY is two below the upper bound.
            int minY = level.m_141937_() + 1;
            int maxY = level.m_151558_() - 2;

            // 从地表高度开始上下寻找
            BlockPos result = scanForSafeY(level, blockX, blockZ, minY, maxY, surfaceY);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    private static double clamp(double value, double min, double max) {
        // If min exceeds max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }
}
