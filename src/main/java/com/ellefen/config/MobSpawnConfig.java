/*
 * Holds the mod's spawn settings in two stores: general values declared through a Forge config
 * spec and kept in a TOML file, and per-mob entries read from a JSON file into a static map keyed
 * by entity id. The static block builds the spec before register hands it to Forge. loadMobsFile
 * fills the map, and when the file is absent or unreadable it writes a built-in default set and
 * uses that instead. isMobAllowed combines the passthrough patterns, the whitelist or blacklist
 * switch and the map, and shouldSpawn adds the per-mob chance roll on top; both load the JSON
 * lazily when the map is empty.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuration for Mob Control mod
 * Uses TOML for general settings and JSON for per-mob configurations
 */
public class MobSpawnConfig {

    /**
     * BUILDER is shared by every definition in the static block, and SPEC is built from it once,
     * after the last of them.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // ==================== GENERAL SETTINGS ====================

    public static final ForgeConfigSpec.BooleanValue WHITELIST_MODE;
    public static final ForgeConfigSpec.BooleanValue CONTROL_ALL_MOBS;
    public static final ForgeConfigSpec.IntValue MOB_LIMIT_PER_PLAYER;
    public static final ForgeConfigSpec.IntValue MOB_CHECK_RADIUS;
    public static final ForgeConfigSpec.IntValue GLOBAL_MOB_CAP;

    // Spawn/despawn distance settings
    public static final ForgeConfigSpec.IntValue SPAWN_MIN_DISTANCE;
    public static final ForgeConfigSpec.IntValue SPAWN_MAX_DISTANCE;
    public static final ForgeConfigSpec.IntValue DESPAWN_DISTANCE;

    // Passthrough settings
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PASSTHROUGH_MODS;

    public static final ForgeConfigSpec.BooleanValue DEBUG_SPAWNER;

    // ==================== MOB ENTRY CLASS ====================

    /**
     * Mob entry configuration with all supported attributes
     */
    public static class MobEntry {
        /**
         * Percent chance checked by shouldSpawn: values at or above 100 always pass, and values at
         * or below 0 never do. Gson creates entries through the no-argument constructor, so any
         * field missing from the JSON keeps the default written here.
         */
        public int spawnChance = 100;
        public double minHealth = -1;      // -1 = use vanilla default
        public double maxHealth = -1;      // -1 = use vanilla default (same as min = fixed)
        public double speed = -1;          // -1 = use vanilla default
        public double knockbackResistance = -1;
        public double aggroRange = -1;
        public double followRange = -1;
        public boolean sunProof = false;   // For undead mobs: don't burn in sunlight

        // Default constructor for Gson
        public MobEntry() {}

        public MobEntry(int spawnChance) {
            this.spawnChance = spawnChance;
        }

        /**
         * Leaves sunProof at false; the default set uses this form for mobs that are not marked
         * sun-proof.
         */
        public MobEntry(int spawnChance, double minHealth, double maxHealth, double speed, 
                       double knockbackResistance, double aggroRange, double followRange) {
            this.spawnChance = spawnChance;
            this.minHealth = minHealth;
            this.maxHealth = maxHealth;
            this.speed = speed;
            this.knockbackResistance = knockbackResistance;
            this.aggroRange = aggroRange;
            this.followRange = followRange;
        }

        public MobEntry(int spawnChance, double minHealth, double maxHealth, double speed, 
                       double knockbackResistance, double aggroRange, double followRange,
                       boolean sunProof) {
            this.spawnChance = spawnChance;
            this.minHealth = minHealth;
            this.maxHealth = maxHealth;
            this.speed = speed;
            this.knockbackResistance = knockbackResistance;
            this.aggroRange = aggroRange;
            this.followRange = followRange;
            this.sunProof = sunProof;
        }

        /**
         * Returns -1 when either bound is negative, and the lower bound alone when the range is
         * empty or reversed. Otherwise it returns a value in [minHealth, maxHealth): for bounds 20
         * and 40, a nextDouble of 0.25 gives 20 + 0.25 × 20 = 25.
         */
        public double getRandomHealth(Random random) {
            if (minHealth < 0 || maxHealth < 0) {
                return -1;  // Use vanilla default
            }
            if (minHealth >= maxHealth) {
                return minHealth;  // Fixed HP
            }
            return minHealth + (random.nextDouble() * (maxHealth - minHealth));
        }

        public boolean shouldSpawn(Random random) {
            if (spawnChance >= 100) return true;
            if (spawnChance <= 0) return false;
            // nextInt(100) yields 0 to 99, so a chance of 80 passes for the 80 values 0 to 79, a
            // rate of 80 percent.
            return random.nextInt(100) < spawnChance;
        }
    }

    // ==================== STATIC FIELDS ====================

    private static Map<String, MobEntry> mobConfigMap = new HashMap<>();
    /**
     * Lowercased copies of the PASSTHROUGH_MODS entries, rebuilt by refreshPassthroughPatterns and
     * matched by isPassthrough.
     */
    private static List<String> passthroughPatterns = new ArrayList<>();
    
    /**
     * Pretty printing writes the generated JSON with one field per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String MOBS_FILE_NAME = "ellefen-mobs.json";

    // ==================== BUILDER INITIALIZATION ====================

    static {
        // General settings
        BUILDER.comment("Mob Control Configuration", "", "Mob spawn settings are in: config/" + MOBS_FILE_NAME, "The JSON file allows for cleaner attribute configuration.")
                .push("general");

        // Keys appear under the general section of the TOML in the order they are defined here.
        // Each defineInRange carries a default and bounds; mobLimitPerPlayer, for example,
        // defaults to 30 within 0 to 500.
        WHITELIST_MODE = BUILDER
                .comment("If true, only mobs in the JSON file can spawn (whitelist mode)",
                         "If false, mobs in the JSON file are blocked from spawning (blacklist mode)")
                .define("whitelistMode", true);

        CONTROL_ALL_MOBS = BUILDER
                .comment("If true, control ALL mob types (not just monsters)",
                         "Enable this to block modded mobs that use wrong categories",
                         "When enabled, ANY mob not in the config will be blocked")
                .define("controlAllMobs", true);

        MOB_LIMIT_PER_PLAYER = BUILDER
                .comment("Maximum number of hostile mobs allowed around each player",
                         "Set to 0 to disable this limit")
                .defineInRange("mobLimitPerPlayer", 30, 0, 500);

        MOB_CHECK_RADIUS = BUILDER
                .comment("Radius (in blocks) around the player to check for mob count")
                .defineInRange("mobCheckRadius", 64, 16, 256);

        GLOBAL_MOB_CAP = BUILDER
                .comment("Global maximum number of hostile mobs in the world",
                         "Set to 0 to disable this limit")
                .defineInRange("globalMobCap", 200, 0, 10000);

        SPAWN_MIN_DISTANCE = BUILDER
                .comment("Minimum distance (blocks) from player for natural mob spawns",
                         "Mobs spawning closer than this will be blocked",
                         "Set to 0 to disable this check")
                .defineInRange("spawnMinDistance", 24, 0, 256);

        SPAWN_MAX_DISTANCE = BUILDER
                .comment("Maximum distance (blocks) from player for natural mob spawns",
                         "Mobs spawning farther than this will be blocked",
                         "Set to 0 to disable this check")
                .defineInRange("spawnMaxDistance", 128, 0, 512);

        DESPAWN_DISTANCE = BUILDER
                .comment("Distance (blocks) from nearest player beyond which mobs are force-despawned",
                         "Checked every 5 seconds. Set to 0 to disable forced despawn")
                .defineInRange("despawnDistance", 128, 0, 512);

        // The validator accepts only String elements. The default entry lets every entity in the
        // customnpcs namespace through.
        PASSTHROUGH_MODS = BUILDER
                .comment("List of mod patterns to completely ignore (passthrough)",
                         "Mobs from these mods will spawn normally without any control",
                         "Use 'modid:*' to allow all mobs from a mod (e.g., 'customnpcs:*')",
                         "Use 'modid:mobname' for specific mobs (e.g., 'customnpcs:customnpc')")
                .defineList("passthroughMods",
                        Arrays.asList("customnpcs:*"),
                        obj -> obj instanceof String);

        DEBUG_SPAWNER = BUILDER
                .comment("Enable detailed logging for the custom spawner",
                         "Shows spawn successes, failures, and reasons in server logs")
                .define("debugSpawner", false);

        // pop closes the general section opened by push, and build must come after the last define
        // so the spec includes every value.
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    // ==================== CONFIG METHODS ====================

    public static void register() {
        // Registers SPEC as a common config under this file name, so the values defined above are
        // backed by that TOML file.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "ellefen-common.toml");
    }

    /**
     * Load the JSON mob spawn file
     */
    public static void loadMobsFile() {
        // The JSON file sits directly in the directory given by FMLPaths.CONFIGDIR.
        Path configPath = FMLPaths.CONFIGDIR.get().resolve(MOBS_FILE_NAME);

        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                // The anonymous TypeToken subclass keeps the generic map type, so Gson builds
                // MobEntry values rather than plain maps.
                Type type = new TypeToken<Map<String, MobEntry>>(){}.getType();
                Map<String, MobEntry> loaded = GSON.fromJson(reader, type);
                // The map is cleared only after parsing succeeds, so a parse error leaves the
                // previous entries in place unless the defaults replace them. An empty file makes
                // Gson return null, which leaves the map with no entries.
                mobConfigMap.clear();
                if (loaded != null) {
                    mobConfigMap.putAll(loaded);
                }
                ElleFenMod.LOGGER.info("Loaded {} mob configurations from {}", 
                    mobConfigMap.size(), MOBS_FILE_NAME);
            } catch (Exception e) {
                ElleFenMod.LOGGER.error("Failed to load mobs config: {}", e.getMessage());
                // A file that cannot be read or parsed is set aside before the defaults are
                // written, so hand edits in it are kept.
                if (setAsideBrokenFile(configPath)) createDefaultMobsFile(configPath);
            }
        } else {
            // A missing file is created from the defaults, and those defaults also become the
            // loaded set.
            createDefaultMobsFile(configPath);
        }
    }

    /**
     * Renames an unreadable config file to name.broken-time beside it; false when that fails.
     */
    static boolean setAsideBrokenFile(Path configPath) {
        // The sibling name appends the current epoch milliseconds: a clock reading of 1000 gives
        // ellefen-mobs.json.broken-1000. Files.move without options fails if that name already
        // exists. In that case false is returned and no defaults are written.
        Path aside = configPath.resolveSibling(configPath.getFileName() + ".broken-" + System.currentTimeMillis());
        try {
            Files.move(configPath, aside);
            ElleFenMod.LOGGER.warn("Kept the unreadable file as {}", aside.getFileName());
            return true;
        } catch (Exception e) {
            ElleFenMod.LOGGER.error("Failed to set aside {}: {}", configPath.getFileName(), e.getMessage());
            return false;
        }
    }

    private static void createDefaultMobsFile(Path configPath) {
        Map<String, MobEntry> defaultMobs = createDefaultMobs();
        
        // The map is replaced only after the defaults have been written. If the write fails, the
        // map stays as it was, possibly empty, and the empty-map checks in isMobAllowed and
        // getConfiguredMobs then call loadMobsFile again.
        try (Writer writer = Files.newBufferedWriter(configPath)) {
            GSON.toJson(defaultMobs, writer);
            ElleFenMod.LOGGER.info("Created default mobs config: {}", MOBS_FILE_NAME);
            mobConfigMap.clear();
            mobConfigMap.putAll(defaultMobs);
        } catch (Exception e) {
            ElleFenMod.LOGGER.error("Failed to create default mobs config: {}", e.getMessage());
        }
    }

    private static Map<String, MobEntry> createDefaultMobs() {
        // A LinkedHashMap keeps insertion order, so the written JSON lists the mobs in the order
        // below.
        Map<String, MobEntry> mobs = new LinkedHashMap<>();
        
        // Hostile mobs with balanced settings
        mobs.put("minecraft:zombie", new MobEntry(80, 20, 40, 0.23, 0, 35, 40, true));
        // Arguments are spawnChance, minHealth, maxHealth, speed, knockbackResistance, aggroRange,
        // followRange and, optionally, sunProof. Husk uses the seven-argument form, so its
        // sunProof stays false.
        mobs.put("minecraft:husk", new MobEntry(70, 20, 35, 0.23, 0, 35, 40));
        mobs.put("minecraft:drowned", new MobEntry(60, 20, 30, 0.23, 0, 35, 40, true));
        mobs.put("minecraft:skeleton", new MobEntry(70, 20, 30, 0.25, 0, 16, 24, true));
        mobs.put("minecraft:stray", new MobEntry(60, 20, 30, 0.25, 0, 16, 24, true));
        mobs.put("minecraft:spider", new MobEntry(60, 16, 24, 0.3, 0, 16, 24));
        mobs.put("minecraft:cave_spider", new MobEntry(50, 12, 18, 0.3, 0, 16, 24));
        // Equal bounds of 20 and 20 make getRandomHealth return a fixed 20.
        mobs.put("minecraft:creeper", new MobEntry(50, 20, 20, 0.25, 0, 16, 24));
        mobs.put("minecraft:enderman", new MobEntry(40, 40, 60, 0.3, 0, 64, 64));
        mobs.put("minecraft:witch", new MobEntry(30, 26, 36, 0.25, 0, 16, 24));
        // Negative health bounds make getRandomHealth return -1 for this entry, and speed is -1 as
        // well.
        mobs.put("minecraft:slime", new MobEntry(40, -1, -1, -1, 0, 16, 24));
        mobs.put("minecraft:phantom", new MobEntry(20, 20, 20, 1.0, 0, 64, 64, true));
        mobs.put("minecraft:silverfish", new MobEntry(40, 8, 12, 0.25, 0, 16, 24));
        mobs.put("minecraft:zombified_piglin", new MobEntry(80, 20, 30, 0.23, 0, 35, 40));
        
        // Nether and End mobs
        mobs.put("minecraft:piglin", new MobEntry(60, 16, 24, 0.35, 0, 16, 24));
        mobs.put("minecraft:piglin_brute", new MobEntry(30, 50, 70, 0.35, 0.5, 16, 24));
        mobs.put("minecraft:hoglin", new MobEntry(40, 40, 60, 0.3, 0.6, 16, 24));
        mobs.put("minecraft:blaze", new MobEntry(50, 20, 30, 0.23, 0, 48, 48));
        mobs.put("minecraft:wither_skeleton", new MobEntry(30, 20, 35, 0.25, 0, 16, 24));
        mobs.put("minecraft:ghast", new MobEntry(30, 10, 20, 0.03, 0, 100, 100));
        mobs.put("minecraft:magma_cube", new MobEntry(50, -1, -1, -1, 0, 16, 24));
        mobs.put("minecraft:endermite", new MobEntry(20, 8, 8, 0.25, 0, 16, 24));
        mobs.put("minecraft:shulker", new MobEntry(50, 30, 40, 0, 0, 16, 24));
        
        // Illager mobs
        mobs.put("minecraft:pillager", new MobEntry(40, 24, 36, 0.35, 0, 32, 40));
        mobs.put("minecraft:vindicator", new MobEntry(30, 24, 40, 0.35, 0, 12, 20));
        mobs.put("minecraft:evoker", new MobEntry(20, 24, 32, 0.5, 0, 12, 20));
        mobs.put("minecraft:ravager", new MobEntry(10, 100, 150, 0.3, 0.75, 32, 40));
        mobs.put("minecraft:vex", new MobEntry(30, 14, 14, 1.0, 0, 16, 24));
        
        // Aquatic hostiles
        mobs.put("minecraft:guardian", new MobEntry(50, 30, 40, 0.5, 0, 16, 24));
        // A chance of 100 makes MobEntry.shouldSpawn pass without drawing a random number.
        mobs.put("minecraft:elder_guardian", new MobEntry(100, 80, 100, 0.3, 0, 16, 24));
        
        // Boss
        mobs.put("minecraft:warden", new MobEntry(100, 500, 500, 0.3, 1.0, 16, 24));
        
        return mobs;
    }

    /**
     * Reloads the JSON map, then rebuilds the passthrough list from the current TOML value; the
     * two steps touch separate state.
     */
    public static void refreshMobSpawnMap() {
        loadMobsFile();
        refreshPassthroughPatterns();
    }

    public static void refreshPassthroughPatterns() {
        // Clearing first keeps repeated refreshes from stacking copies, and lowercasing here lets
        // isPassthrough compare without regard to case.
        passthroughPatterns.clear();
        List<? extends String> patterns = PASSTHROUGH_MODS.get();
        if (patterns != null) {
            for (String pattern : patterns) {
                passthroughPatterns.add(pattern.toLowerCase());
            }
        }
        ElleFenMod.LOGGER.info("Loaded {} passthrough patterns", passthroughPatterns.size());
    }

    public static boolean isPassthrough(String entityId) {
        // An empty list is rebuilt on every call, so when no patterns are configured,
        // PASSTHROUGH_MODS is read again each time.
        if (passthroughPatterns.isEmpty()) {
            refreshPassthroughPatterns();
        }

        String lowerEntityId = entityId.toLowerCase();
        // The namespace is the text before the first colon. An id without a colon gets an empty
        // namespace, which only the pattern ":*" matches.
        String modId = lowerEntityId.contains(":") ? lowerEntityId.split(":")[0] : "";

        for (String pattern : passthroughPatterns) {
            // For "customnpcs:*" the suffix is cut to "customnpcs" and compared with the id's
            // namespace, so "CustomNPCs:npc" matches. Any other pattern must equal the whole
            // lowercased id.
            if (pattern.endsWith(":*")) {
                String patternModId = pattern.substring(0, pattern.length() - 2);
                if (modId.equals(patternModId)) return true;
            } else if (lowerEntityId.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    public static MobEntry getMobConfig(String entityId) {
        // Lookup is by exact, case-sensitive key, unlike isPassthrough. It does not load the file,
        // so it returns null for every id before loadMobsFile has run.
        return mobConfigMap.get(entityId);
    }

    public static int getMobConfigCount() {
        // Does not load the file, so it reports 0 before the first load.
        return mobConfigMap.size();
    }

    public static Set<String> getConfiguredMobs() {
        if (mobConfigMap.isEmpty()) {
            loadMobsFile();
        }
        // The returned set is a read-only view of the map's keys, so it reflects later reloads of
        // the same map.
        return Collections.unmodifiableSet(mobConfigMap.keySet());
    }

    public static boolean isMobAllowed(String entityId) {
        // Check passthrough first (highest priority)
        if (isPassthrough(entityId)) {
            // A passthrough id is allowed in either mode, even when it is listed in the JSON in
            // blacklist mode.
            return true;
        }

        if (mobConfigMap.isEmpty()) {
            loadMobsFile();
        }

        boolean isInList = mobConfigMap.containsKey(entityId);

        // Whitelist mode allows only ids that are in the list; blacklist mode allows only ids that
        // are not. Membership is by exact, case-sensitive id.
        if (WHITELIST_MODE.get()) {
            return isInList;
        } else {
            return !isInList;
        }
    }

    public static boolean shouldSpawn(String entityId, Random random) {
        if (!isMobAllowed(entityId)) {
            return false;
        }

        MobEntry entry = mobConfigMap.get(entityId);
        // This point is reached only after isMobAllowed passed, so a missing entry means either
        // blacklist mode or a passthrough id in whitelist mode, and the expression below is true
        // in both cases.
        if (entry == null) {
            // In blacklist mode, mobs not in list are allowed; passthrough mobs are in either mode
            return !WHITELIST_MODE.get() || isPassthrough(entityId);
        }

        // A passthrough id that also has a JSON entry still rolls its spawnChance here, in either
        // mode.
        return entry.shouldSpawn(random);
    }
}
