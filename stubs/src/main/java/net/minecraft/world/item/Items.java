// Stand-in for the host: the item the mod names directly (the helmet it puts on sun-proof mobs).
package net.minecraft.world.item;

public class Items {
    public static final Item f_42083_ = new Item("f_42083_");
}
