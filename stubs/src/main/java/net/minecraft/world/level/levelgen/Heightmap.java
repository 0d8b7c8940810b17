// Stand-in for the host: the heightmap kinds; on the flat stand-in world both give the first air above ground.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING
    }
}
