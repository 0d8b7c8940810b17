/*
 * Holds the mob drop settings in two stores: a Forge TOML spec with two global toggles, and a JSON
 * file in the config directory that maps an entity id to a list of DropEntry rows. loadDropsFile
 * parses the JSON into the static customDropsMap, writes and loads a built-in default table when
 * the file is missing, and sets a broken file aside before doing the same. getDropsForEntity and
 * hasCustomDrops read that map, and each DropEntry rolls its own chance and count. register must
 * run during mod loading; refreshDropsMap is called again on setup and on every reload command.
 */
package com.ellefen.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ellefen.ElleFenMod;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Manages custom mob drops configuration
 * Main toggles (disableVanillaDrops, disableXPDrops) are in TOML
 * Custom drops per mob are stored in ellefen-drops.json for cleaner format
 */
public class MobDropsConfig {

    /**
     * Shared builder used only by the static block below; the spec is built once, when the class
     * loads.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // Global drop control toggles (in TOML)
    public static final ForgeConfigSpec.BooleanValue DISABLE_VANILLA_DROPS;
    public static final ForgeConfigSpec.BooleanValue DISABLE_XP_DROPS;

    // Custom drops map: Entity ID -> List of drop entries (loaded from JSON)
    private static Map<String, List<DropEntry>> customDropsMap = new HashMap<>();

    /**
     * Pretty printing keeps the generated defaults file readable; parsing does not depend on it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DROPS_FILE_NAME = "ellefen-drops.json";

    static {
        // push and the matching pop below place both toggles under a "drops" section in the TOML
        // file, so their keys are drops.disableVanillaDrops and drops.disableXPDrops.
        BUILDER.comment(
            "Mob Drops Configuration",
            "",
            "Custom drops are configured in: config/" + DROPS_FILE_NAME,
            "The JSON file allows for a cleaner, more readable format."
        ).push("drops");

        DISABLE_VANILLA_DROPS = BUILDER.comment(
            "Disable all vanilla mob drops (loot tables)",
            "Set to true to only use custom drops from " + DROPS_FILE_NAME
        ).define("disableVanillaDrops", false);

        DISABLE_XP_DROPS = BUILDER.comment(
            "Disable all experience orb drops from mobs",
            "Useful if you have a custom XP system (like Party Ranks)"
        ).define("disableXPDrops", false);

        // The section must be popped before build, or the spec would be left with an unclosed
        // section.
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    /**
     * Represents a single drop entry
     */
    public static class DropEntry {
        /**
         * Item id string, written in the defaults as "namespace:path", for example
         * "minecraft:bone".
         */
        public String item;
        /**
         * These initial values apply to any field missing from a JSON row, because Gson creates
         * rows through the no-arg constructor; a row with only "item" drops one item every time.
         */
        public int min = 1;
        public int max = 1;
        public int chance = 100;

        public DropEntry() {}

        public DropEntry(String item, int min, int max, int chance) {
            this.item = item;
            this.min = min;
            this.max = max;
            this.chance = chance;
        }

        /**
         * Returns a count in the inclusive range min..max.
         */
        public int getRandomCount(Random random) {
            if (min == max) return min;
            // Example with min 1, max 3: nextInt(3) yields 0, 1 or 2, giving 1, 2 or 3. When max
            // is below min the bound is zero or negative and nextInt throws
            // IllegalArgumentException, unless max equals min minus one is avoided by the equality
            // check above only when the two are equal.
            return min + random.nextInt(max - min + 1);
        }

        /**
         * Treats chance as a whole percentage; values at or above 100 always drop and values at or
         * below 0 never do, with no random draw.
         */
        public boolean shouldDrop(Random random) {
            if (chance >= 100) return true;
            if (chance <= 0) return false;
            // nextInt(100) yields 0..99, so chance 5 succeeds for the draws 0 through 4, five out
            // of a hundred.
            return random.nextInt(100) < chance;
        }
    }

    /**
     * JSON structure for mob drops
     */
    public static class MobDropData {
        /**
         * Each top-level JSON key maps to an object of this shape; an object without a "drops"
         * field keeps this empty list.
         */
        public List<DropEntry> drops = new ArrayList<>();
    }

    public static void register() {
        // Registered as a COMMON config under the file name ellefen-drops.toml, which holds only
        // the two toggles; the JSON file is handled separately by loadDropsFile.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "ellefen-drops.toml");
    }

    /**
     * Load custom drops from JSON file
     */
    public static void loadDropsFile() {
        Path configPath = FMLPaths.CONFIGDIR.get().resolve(DROPS_FILE_NAME);

        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                // The whole file is one JSON object keyed by entity id, for example
                // "minecraft:zombie", each value being an object with a "drops" array.
                Type type = new TypeToken<Map<String, MobDropData>>(){}.getType();
                // An empty file makes Gson return null here rather than throw, which leads to an
                // empty map below and leaves the file as it is.
                Map<String, MobDropData> loaded = GSON.fromJson(reader, type);

                // The map is cleared only after parsing succeeds; a parse error before this point
                // leaves the previous entries in place.
                customDropsMap.clear();
                if (loaded != null) {
                    for (Map.Entry<String, MobDropData> entry : loaded.entrySet()) {
                        // Stores the parsed list itself; a mob whose value is JSON null throws
                        // here inside the try and is handled like a parse failure.
                        customDropsMap.put(entry.getKey(), entry.getValue().drops);
                    }
                }

                ElleFenMod.LOGGER.info("Loaded {} mob drop configurations from {}", customDropsMap.size(), DROPS_FILE_NAME);

            } catch (Exception e) {
                // Any read or parse failure sets the file aside, then writes and loads the
                // defaults, so what was there is kept.
                ElleFenMod.LOGGER.error("Failed to load drops config: {}", e.getMessage());
                // Defaults are written and loaded only when setAsideBrokenFile reports success;
                // otherwise the file stays untouched and the map keeps whatever it held when the
                // error was raised.
                if (MobSpawnConfig.setAsideBrokenFile(configPath)) createDefaultDropsFile(configPath);
            }
        } else {
            // A missing file is the first-run case: defaults are written and loaded into memory in
            // one step.
            createDefaultDropsFile(configPath);
        }
    }

    /**
     * Create default drops file with common examples
     */
    private static void createDefaultDropsFile(Path configPath) {
        // The defaults are built fresh on each call, so the map never shares objects with an
        // earlier load.
        Map<String, MobDropData> defaultDrops = createDefaultDrops();

        // The in-memory map is replaced only after the write succeeds; if writing fails the error
        // is logged and the previous map stays.
        try (Writer writer = Files.newBufferedWriter(configPath)) {
            GSON.toJson(defaultDrops, writer);
            ElleFenMod.LOGGER.info("Created default drops config: {}", DROPS_FILE_NAME);

            // Also load the defaults into memory
            customDropsMap.clear();
            // Same conversion as in loadDropsFile: only each mob's drops list is kept, keyed by
            // entity id.
            for (Map.Entry<String, MobDropData> entry : defaultDrops.entrySet()) {
                customDropsMap.put(entry.getKey(), entry.getValue().drops);
            }
        } catch (Exception e) {
            ElleFenMod.LOGGER.error("Failed to create default drops config: {}", e.getMessage());
        }
    }

    /**
     * Create default drops with common examples
     */
    private static Map<String, MobDropData> createDefaultDrops() {
        // A LinkedHashMap keeps insertion order, so the written JSON lists the mobs in the order
        // they are added here.
        Map<String, MobDropData> drops = new LinkedHashMap<>();

        // Zombie
        MobDropData zombie = new MobDropData();
        // Each entry rolls on its own, so a zombie always drops 1 to 3 rotten flesh and can
        // additionally drop iron, a carrot and a potato on the same death.
        zombie.drops.add(new DropEntry("minecraft:rotten_flesh", 1, 3, 100));
        zombie.drops.add(new DropEntry("minecraft:iron_ingot", 1, 1, 5));
        zombie.drops.add(new DropEntry("minecraft:carrot", 1, 1, 3));
        zombie.drops.add(new DropEntry("minecraft:potato", 1, 1, 3));
        drops.put("minecraft:zombie", zombie);

        // Husk
        MobDropData husk = new MobDropData();
        husk.drops.add(new DropEntry("minecraft:rotten_flesh", 1, 3, 100));
        husk.drops.add(new DropEntry("minecraft:iron_ingot", 1, 1, 5));
        drops.put("minecraft:husk", husk);

        // Drowned
        MobDropData drowned = new MobDropData();
        drowned.drops.add(new DropEntry("minecraft:rotten_flesh", 1, 2, 100));
        drowned.drops.add(new DropEntry("minecraft:copper_ingot", 1, 1, 10));
        drowned.drops.add(new DropEntry("minecraft:trident", 1, 1, 2));
        drops.put("minecraft:drowned", drowned);

        // Skeleton
        MobDropData skeleton = new MobDropData();
        skeleton.drops.add(new DropEntry("minecraft:bone", 1, 2, 100));
        skeleton.drops.add(new DropEntry("minecraft:arrow", 1, 5, 80));
        skeleton.drops.add(new DropEntry("minecraft:bow", 1, 1, 10));
        drops.put("minecraft:skeleton", skeleton);

        // Stray
        MobDropData stray = new MobDropData();
        stray.drops.add(new DropEntry("minecraft:bone", 1, 2, 100));
        stray.drops.add(new DropEntry("minecraft:arrow", 1, 5, 80));
        stray.drops.add(new DropEntry("minecraft:tipped_arrow", 1, 2, 50));
        drops.put("minecraft:stray", stray);

        // Creeper
        MobDropData creeper = new MobDropData();
        creeper.drops.add(new DropEntry("minecraft:gunpowder", 1, 2, 100));
        drops.put("minecraft:creeper", creeper);

        // Spider
        MobDropData spider = new MobDropData();
        spider.drops.add(new DropEntry("minecraft:string", 1, 2, 100));
        spider.drops.add(new DropEntry("minecraft:spider_eye", 1, 1, 50));
        drops.put("minecraft:spider", spider);

        // Cave Spider
        MobDropData caveSpider = new MobDropData();
        caveSpider.drops.add(new DropEntry("minecraft:string", 1, 2, 100));
        caveSpider.drops.add(new DropEntry("minecraft:spider_eye", 1, 1, 50));
        drops.put("minecraft:cave_spider", caveSpider);

        // Enderman
        MobDropData enderman = new MobDropData();
        enderman.drops.add(new DropEntry("minecraft:ender_pearl", 1, 1, 100));
        drops.put("minecraft:enderman", enderman);

        // Witch
        MobDropData witch = new MobDropData();
        // Seven independent 50 percent rows, each with a count of 1 to 3, so a witch can drop
        // anywhere from none to all seven items.
        witch.drops.add(new DropEntry("minecraft:glass_bottle", 1, 3, 50));
        witch.drops.add(new DropEntry("minecraft:glowstone_dust", 1, 3, 50));
        witch.drops.add(new DropEntry("minecraft:redstone", 1, 3, 50));
        witch.drops.add(new DropEntry("minecraft:sugar", 1, 3, 50));
        witch.drops.add(new DropEntry("minecraft:gunpowder", 1, 3, 50));
        witch.drops.add(new DropEntry("minecraft:spider_eye", 1, 3, 50));
        witch.drops.add(new DropEntry("minecraft:stick", 1, 3, 50));
        drops.put("minecraft:witch", witch);

        // Slime
        MobDropData slime = new MobDropData();
        slime.drops.add(new DropEntry("minecraft:slime_ball", 1, 2, 100));
        drops.put("minecraft:slime", slime);

        // Phantom
        MobDropData phantom = new MobDropData();
        phantom.drops.add(new DropEntry("minecraft:phantom_membrane", 1, 2, 100));
        drops.put("minecraft:phantom", phantom);

        // Blaze
        MobDropData blaze = new MobDropData();
        blaze.drops.add(new DropEntry("minecraft:blaze_rod", 1, 2, 100));
        drops.put("minecraft:blaze", blaze);

        // Ghast
        MobDropData ghast = new MobDropData();
        ghast.drops.add(new DropEntry("minecraft:ghast_tear", 1, 1, 50));
        ghast.drops.add(new DropEntry("minecraft:gunpowder", 1, 2, 100));
        drops.put("minecraft:ghast", ghast);

        // Wither Skeleton
        MobDropData witherSkeleton = new MobDropData();
        witherSkeleton.drops.add(new DropEntry("minecraft:coal", 1, 1, 50));
        witherSkeleton.drops.add(new DropEntry("minecraft:bone", 1, 2, 100));
        witherSkeleton.drops.add(new DropEntry("minecraft:wither_skeleton_skull", 1, 1, 3));
        drops.put("minecraft:wither_skeleton", witherSkeleton);

        // Magma Cube
        MobDropData magmaCube = new MobDropData();
        magmaCube.drops.add(new DropEntry("minecraft:magma_cream", 1, 2, 50));
        drops.put("minecraft:magma_cube", magmaCube);

        // Piglin
        MobDropData piglin = new MobDropData();
        piglin.drops.add(new DropEntry("minecraft:gold_ingot", 1, 1, 10));
        drops.put("minecraft:piglin", piglin);

        // Piglin Brute
        MobDropData piglinBrute = new MobDropData();
        piglinBrute.drops.add(new DropEntry("minecraft:gold_ingot", 1, 1, 20));
        piglinBrute.drops.add(new DropEntry("minecraft:golden_axe", 1, 1, 10));
        drops.put("minecraft:piglin_brute", piglinBrute);

        // Hoglin
        MobDropData hoglin = new MobDropData();
        // Count range 2..4: nextInt(3) adds 0 to 2 to the minimum of 2.
        hoglin.drops.add(new DropEntry("minecraft:porkchop", 2, 4, 100));
        hoglin.drops.add(new DropEntry("minecraft:leather", 1, 2, 100));
        drops.put("minecraft:hoglin", hoglin);

        // Guardian
        MobDropData guardian = new MobDropData();
        guardian.drops.add(new DropEntry("minecraft:prismarine_shard", 1, 2, 100));
        guardian.drops.add(new DropEntry("minecraft:prismarine_crystals", 1, 1, 40));
        guardian.drops.add(new DropEntry("minecraft:cod", 1, 1, 50));
        drops.put("minecraft:guardian", guardian);

        // Elder Guardian
        MobDropData elderGuardian = new MobDropData();
        elderGuardian.drops.add(new DropEntry("minecraft:prismarine_shard", 2, 5, 100));
        elderGuardian.drops.add(new DropEntry("minecraft:prismarine_crystals", 1, 2, 100));
        elderGuardian.drops.add(new DropEntry("minecraft:wet_sponge", 1, 1, 100));
        elderGuardian.drops.add(new DropEntry("minecraft:cod", 1, 2, 50));
        drops.put("minecraft:elder_guardian", elderGuardian);

        // Shulker
        MobDropData shulker = new MobDropData();
        shulker.drops.add(new DropEntry("minecraft:shulker_shell", 1, 1, 50));
        drops.put("minecraft:shulker", shulker);

        // Pillager
        MobDropData pillager = new MobDropData();
        pillager.drops.add(new DropEntry("minecraft:arrow", 1, 3, 50));
        pillager.drops.add(new DropEntry("minecraft:crossbow", 1, 1, 10));
        pillager.drops.add(new DropEntry("minecraft:emerald", 1, 1, 5));
        drops.put("minecraft:pillager", pillager);

        // Vindicator
        MobDropData vindicator = new MobDropData();
        vindicator.drops.add(new DropEntry("minecraft:emerald", 1, 1, 20));
        vindicator.drops.add(new DropEntry("minecraft:iron_axe", 1, 1, 10));
        drops.put("minecraft:vindicator", vindicator);

        // Evoker
        MobDropData evoker = new MobDropData();
        evoker.drops.add(new DropEntry("minecraft:totem_of_undying", 1, 1, 100));
        evoker.drops.add(new DropEntry("minecraft:emerald", 1, 3, 50));
        drops.put("minecraft:evoker", evoker);

        // Ravager
        MobDropData ravager = new MobDropData();
        ravager.drops.add(new DropEntry("minecraft:saddle", 1, 1, 100));
        ravager.drops.add(new DropEntry("minecraft:emerald", 1, 3, 50));
        drops.put("minecraft:ravager", ravager);

        // Warden
        MobDropData warden = new MobDropData();
        warden.drops.add(new DropEntry("minecraft:sculk_catalyst", 1, 1, 100));
        drops.put("minecraft:warden", warden);

        // Ender Dragon
        MobDropData enderDragon = new MobDropData();
        enderDragon.drops.add(new DropEntry("minecraft:dragon_egg", 1, 1, 100));
        enderDragon.drops.add(new DropEntry("minecraft:elytra", 1, 1, 50));
        // Minimum above one: dragon_breath always drops 3, 4 or 5.
        enderDragon.drops.add(new DropEntry("minecraft:dragon_breath", 3, 5, 100));
        drops.put("minecraft:ender_dragon", enderDragon);

        // Wither
        MobDropData wither = new MobDropData();
        wither.drops.add(new DropEntry("minecraft:nether_star", 1, 1, 100));
        drops.put("minecraft:wither", wither);

        // Returned to createDefaultDropsFile, which both serializes it and copies its lists into
        // customDropsMap.
        return drops;
    }

    /**
     * Refresh drops map from the JSON file (called on config reload)
     */
    public static void refreshDropsMap() {
        // Rereads the JSON only; the two TOML toggles are read live through their config values
        // and need no refresh here.
        loadDropsFile();
    }

    /**
     * Get custom drops for an entity type
     */
    public static List<DropEntry> getDropsForEntity(String entityId) {
        // Unknown ids get an immutable empty list; a configured id gets the list held in the map,
        // not a copy.
        return customDropsMap.getOrDefault(entityId, Collections.emptyList());
    }

    /**
     * Check if entity has custom drops configured
     */
    public static boolean hasCustomDrops(String entityId) {
        // True for any configured id, including one whose drop list is empty, so an empty entry
        // still counts as having custom drops.
        return customDropsMap.containsKey(entityId);
    }
}
