// Stand-in for the host: an item lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wraps a stack at a position; unlike Forge's, this one gets no random starting motion.
 */
public class ItemEntity extends Entity {
    private final ItemStack stack;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft:item")), level);
        this.stack = stack;
        m_7678_(x, y, z, 0.0F, 0.0F);
    }

    /** getItem */
    public ItemStack m_32055_() {
        return stack;
    }

    /** setDefaultPickUpDelay */
    public void m_32060_() {
        this.pickupDelay = 10;
    }
}
