// Stand-in for the host: a chunk's position (16 x 16 columns).
package net.minecraft.world.level;

public class ChunkPos {
    public final int f_45578_; // x
    public final int f_45579_; // z

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** toLong */
    public long m_45588_() {
        return (long) f_45578_ & 4294967295L | ((long) f_45579_ & 4294967295L) << 32;
    }

    /** getMinBlockX */
    public int m_45604_() { return f_45578_ << 4; }
    /** getMinBlockZ */
    public int m_45605_() { return f_45579_ << 4; }
    /** getMaxBlockX */
    public int m_45608_() { return (f_45578_ << 4) + 15; }
    /** getMaxBlockZ */
    public int m_45609_() { return (f_45579_ << 4) + 15; }
}
