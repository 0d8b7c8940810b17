// Stand-in for the host: an NBT value. Ids: 1 byte, 5 float, 6 double, 4 long, 8 string, 9 list, 10 compound.
package net.minecraft.nbt;

public interface Tag {
    /** getId */
    byte m_7060_();
}
