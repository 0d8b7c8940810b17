// Stand-in for the host: the entity type and item registries, holding the vanilla types and items
// the mod's default files name, a few non-monsters, and one modded monster.
package net.minecraftforge.registries;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class ForgeRegistries {
    private static final String[] MONSTERS = {
        "zombie", "husk", "drowned", "skeleton", "stray", "spider", "cave_spider", "creeper", "enderman",
        "witch", "slime", "phantom", "silverfish", "zombified_piglin", "piglin", "piglin_brute", "hoglin",
        "blaze", "wither_skeleton", "ghast", "magma_cube", "endermite", "shulker", "pillager", "vindicator",
        "evoker", "ravager", "vex", "guardian", "elder_guardian", "warden", "ender_dragon", "wither"
    };
    private static final String[] ITEMS_NAMED = {
        "arrow", "blaze_rod", "bone", "bow", "carrot", "coal", "cod", "copper_ingot", "crossbow",
        "dragon_breath", "dragon_egg", "elytra", "emerald", "ender_pearl", "ghast_tear", "glass_bottle",
        "glowstone_dust", "gold_ingot", "golden_axe", "gunpowder", "iron_axe", "iron_ingot", "leather",
        "magma_cream", "nether_star", "phantom_membrane", "porkchop", "potato", "prismarine_crystals",
        "prismarine_shard", "redstone", "rotten_flesh", "saddle", "sculk_catalyst", "shulker_shell",
        "slime_ball", "spider_eye", "stick", "string", "sugar", "tipped_arrow", "totem_of_undying", "trident",
        "wet_sponge", "wither_skeleton_skull"
    };

    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new Registry<>();
    public static final IForgeRegistry<Item> ITEMS = new Registry<>();

    static {
        Registry<EntityType<?>> types = (Registry<EntityType<?>>) ENTITY_TYPES;
        for (String name : MONSTERS) {
            // Every listed monster gets the same 0.6 by 1.95 size here, while in the game sizes
            // differ by type; a spider, for one, is wider and lower.
            types.register("minecraft:" + name, new EntityType<>(Mob::new, MobCategory.MONSTER, 0.6F, 1.95F));
        }
        types.register("minecraft:cow", new EntityType<>(Mob::new, MobCategory.CREATURE, 0.9F, 1.4F));
        types.register("minecraft:pig", new EntityType<>(Mob::new, MobCategory.CREATURE, 0.9F, 0.9F));
        types.register("minecraft:bat", new EntityType<>(Mob::new, MobCategory.AMBIENT, 0.5F, 0.9F));
        types.register("minecraft:villager", new EntityType<>(Mob::new, MobCategory.MISC, 0.6F, 1.95F));
        types.register("minecraft:player", new EntityType<>(null, MobCategory.MISC, 0.6F, 1.8F));
        types.register("minecraft:item", new EntityType<>(null, MobCategory.MISC, 0.25F, 0.25F));
        types.register("customnpcs:customnpc", new EntityType<>(Mob::new, MobCategory.MONSTER, 0.6F, 1.95F));

        Registry<Item> items = (Registry<Item>) ITEMS;
        for (String name : ITEMS_NAMED) {
            items.register("minecraft:" + name, new Item("minecraft:" + name));
        }
        items.register("minecraft:f_42083_", Items.f_42083_);
    }

    private static class Registry<T> implements IForgeRegistry<T> {
        private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
        private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

        void register(String id, T value) {
            ResourceLocation rl = new ResourceLocation(id);
            byId.put(rl, value);
            byValue.put(value, rl);
        }

        @Override
        public ResourceLocation getKey(T value) {
            return byValue.get(value);
        }

        @Override
        public T getValue(ResourceLocation id) {
            // An unknown id gives null here, unlike Forge, where a registry with a default value,
            // such as items with air, returns that default.
            return byId.get(id);
        }

        @Override
        public boolean containsKey(ResourceLocation id) {
            return byId.containsKey(id);
        }

        @Override
        public Iterator<T> iterator() {
            return byId.values().iterator();
        }
    }
}
