/*
 * Defines the Forge common settings for the zone system and loads zone definitions from a JSON
 * file in the config directory into the ZoneManager singleton. refreshZones checks the enable flag
 * and then calls loadZonesFile. loadZonesFile parses the file, or writes and loads an example
 * template when the file is absent or has been set aside. Each top-level key becomes a zone id:
 * parseZone reads corners, limits and optional sections, and parseMobGroup handles each mobGroups
 * entry. Missing keys fall back to literal defaults or to the spec values, so the registered
 * config must be loaded before any parsing reads them.
 */
package com.ellefen.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ellefen.ElleFenMod;
import com.ellefen.zone.MobGroup;
import com.ellefen.zone.SpawnZone;
import com.ellefen.zone.ZoneManager;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ZoneConfig {

    /**
     * Every define in the static block is added to this builder before build() produces SPEC, so
     * the order there sets the order of keys in the TOML file.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // General settings
    public static final ForgeConfigSpec.BooleanValue ZONES_ENABLED;
    public static final ForgeConfigSpec.BooleanValue WEB_ENABLED;
    public static final ForgeConfigSpec.IntValue WEB_PORT;
    public static final ForgeConfigSpec.BooleanValue PERSISTENCE_ENABLED;
    public static final ForgeConfigSpec.IntValue DEFAULT_DESPAWN_DISTANCE;
    public static final ForgeConfigSpec.IntValue DEFAULT_SPAWN_MIN_DISTANCE;
    public static final ForgeConfigSpec.IntValue DEFAULT_SPAWN_MAX_DISTANCE;

    /**
     * Pretty printing is used only when the default template is written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved against the Forge config directory and also quoted in the TOML header comment.
     */
    private static final String ZONES_FILE_NAME = "ellefen-zones.json";

    static {
        // push("zones") nests every following key under a zones section until the pop below.
        BUILDER.comment("Mob Control - Zone Configuration", "",
                "Zone definitions are in: config/" + ZONES_FILE_NAME)
                .push("zones");

        ZONES_ENABLED = BUILDER
                .comment("Enable the zone spawn system")
                .define("zonesEnabled", false);

        WEB_ENABLED = BUILDER
                .comment("Enable the web dashboard for zone monitoring")
                .define("webEnabled", false);

        // The spec rejects a stored port outside 1024 to 65535, so it never reaches callers.
        WEB_PORT = BUILDER
                .comment("Port for the web dashboard")
                .defineInRange("webPort", 8080, 1024, 65535);

        PERSISTENCE_ENABLED = BUILDER
                .comment("Enable mob persistence across chunk load/unload cycles")
                .define("persistenceEnabled", true);

        DEFAULT_DESPAWN_DISTANCE = BUILDER
                .comment("Default despawn distance for zone mobs (blocks)")
                .defineInRange("defaultDespawnDistance", 70, 16, 256);

        DEFAULT_SPAWN_MIN_DISTANCE = BUILDER
                .comment("Default minimum spawn distance from player (blocks)")
                .defineInRange("defaultSpawnMinDistance", 16, 4, 128);

        DEFAULT_SPAWN_MAX_DISTANCE = BUILDER
                .comment("Default maximum spawn distance from player (blocks)")
                .defineInRange("defaultSpawnMaxDistance", 40, 8, 256);

        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    public static void register() {
        // Registered under its own TOML name, separate from the JSON zone file that loadZonesFile
        // reads.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "ellefen-zones.toml");
    }

    public static void refreshZones() {
        // When disabled, this returns without clearing the manager, so zones from an earlier load
        // stay registered.
        if (!ZONES_ENABLED.get()) {
            ElleFenMod.LOGGER.info("Zone system is disabled");
            return;
        }

        loadZonesFile();
    }

    /**
     * Public and without the enable check, so callers reach file loading directly, whatever
     * zonesEnabled says.
     */
    public static void loadZonesFile() {
        Path configPath = FMLPaths.CONFIGDIR.get().resolve(ZONES_FILE_NAME);

        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                parseZones(root);
                // The count is the manager's total after parseZones cleared it, so it equals the
                // zones that parsed without error.
                ElleFenMod.LOGGER.info("Loaded {} zones from {}",
                        ZoneManager.getInstance().getZones().size(), ZONES_FILE_NAME);
            } catch (Exception e) {
                // Failures that reach here come from reading or from the top-level parse, before
                // parseZones clears the manager, because parseZones catches per-zone errors. When
                // setAsideBrokenFile returns false, the manager keeps the zones it held.
                ElleFenMod.LOGGER.error("Failed to load zones config: {}", e.getMessage());
                // Any read or parse error, including a top level that is not a JSON object, sets
                // the file aside, then writes the example template and loads that template in
                // place of the user's zones.
                if (MobSpawnConfig.setAsideBrokenFile(configPath)) createDefaultZonesFile(configPath);
            }
        } else {
            createDefaultZonesFile(configPath);
        }
    }

    private static void parseZones(JsonObject root) {
        ZoneManager manager = ZoneManager.getInstance();
        // Clearing first makes a reload replace the zone set rather than merge into it.
        manager.clearZones();

        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String zoneId = entry.getKey();
            // Each zone has its own try, so one bad zone is logged and skipped while the rest
            // still load. For example, a zone without corner1 fails and is skipped alone.
            try {
                JsonObject zoneObj = entry.getValue().getAsJsonObject();
                SpawnZone zone = parseZone(zoneId, zoneObj);
                manager.addZone(zone);
            } catch (Exception e) {
                ElleFenMod.LOGGER.error("Failed to parse zone '{}': {}", zoneId, e.getMessage());
            }
        }
    }

    private static SpawnZone parseZone(String id, JsonObject obj) {
        // The overload is chosen by the default's type; a key that is present but holds the wrong
        // type throws and drops the whole zone.
        boolean enabled = getOrDefault(obj, "enabled", true);
        String dimension = getOrDefault(obj, "dimension", "minecraft:overworld");

        // getAsJsonObject returns null for a missing member, so a missing corner fails on the next
        // line with a NullPointerException that parseZones catches.
        JsonObject c1 = obj.getAsJsonObject("corner1");
        JsonObject c2 = obj.getAsJsonObject("corner2");
        BlockPos corner1 = new BlockPos(c1.get("x").getAsInt(), c1.get("y").getAsInt(), c1.get("z").getAsInt());
        BlockPos corner2 = new BlockPos(c2.get("x").getAsInt(), c2.get("y").getAsInt(), c2.get("z").getAsInt());

        int maxMobs = getOrDefault(obj, "maxMobs", 50);
        // The TOML default is read at parse time, so changing it only affects zones parsed
        // afterwards.
        int despawnDistance = getOrDefault(obj, "despawnDistance", DEFAULT_DESPAWN_DISTANCE.get());
        int xpReward = getOrDefault(obj, "xpReward", 0);

        List<MobGroup> mobGroups = new ArrayList<>();
        // Without mobGroups the zone gets an empty list. A non-object entry, or a group missing
        // entityId, throws and drops the whole zone, not just that group.
        if (obj.has("mobGroups")) {
            JsonArray groupsArray = obj.getAsJsonArray("mobGroups");
            for (JsonElement ge : groupsArray) {
                JsonObject groupObj = ge.getAsJsonObject();
                MobGroup group = parseMobGroup(groupObj);
                mobGroups.add(group);
            }
        }

        SpawnZone zone = new SpawnZone(id, dimension, corner1, corner2, mobGroups, enabled, maxMobs,
                despawnDistance, xpReward);

        // setEntryBoost is called only when the section exists; inside it, each absent key falls
        // back to its literal default, such as multiplier 4.0.
        if (obj.has("entryBoost")) {
            JsonObject boost = obj.getAsJsonObject("entryBoost");
            zone.setEntryBoost(
                    getOrDefault(boost, "enabled", false),
                    getOrDefaultDouble(boost, "multiplier", 4.0),
                    getOrDefault(boost, "durationTicks", 100)
            );
        }

        if (obj.has("balance")) {
            JsonObject balance = obj.getAsJsonObject("balance");
            zone.setBalance(
                    getOrDefault(balance, "enabled", false),
                    getOrDefault(balance, "threshold", 30),
                    getOrDefault(balance, "maxDespawnPerCycle", 5)
            );
        }

        // setSunProof is called unconditionally, so an absent key sets false rather than leaving
        // the zone's prior value.
        zone.setSunProof(getOrDefault(obj, "sunProof", false));

        return zone;
    }

    private static MobGroup parseMobGroup(JsonObject obj) {
        // entityId is the one required key; obj.get returns null when it is absent, and the
        // dereference then throws.
        String entityId = obj.get("entityId").getAsString();
        int cooldownTicks = getOrDefault(obj, "cooldownTicks", 60);
        int maxAlive = getOrDefault(obj, "maxAlive", 10);
        int spawnMinDistance = getOrDefault(obj, "spawnMinDistance", DEFAULT_SPAWN_MIN_DISTANCE.get());
        int spawnMaxDistance = getOrDefault(obj, "spawnMaxDistance", DEFAULT_SPAWN_MAX_DISTANCE.get());

        MobGroup group = new MobGroup(entityId, cooldownTicks, maxAlive, spawnMinDistance, spawnMaxDistance);

        if (obj.has("attributes")) {
            JsonObject attrs = obj.getAsJsonObject("attributes");
            // Each absent attribute is passed as -1. In the template's skeleton group this gives
            // healthMin 25.0 and healthMax 40.0, with speed, knockbackResistance and followRange
            // all -1.
            group.setAttributes(
                    getOrDefaultDouble(attrs, "healthMin", -1),
                    getOrDefaultDouble(attrs, "healthMax", -1),
                    getOrDefaultDouble(attrs, "speed", -1),
                    getOrDefaultDouble(attrs, "knockbackResistance", -1),
                    getOrDefaultDouble(attrs, "followRange", -1)
            );
        }

        return group;
    }

    /**
     * The template zone has enabled false, so loading it registers one disabled zone. The same
     * in-memory root that is written to disk is then parsed, without reading the file back.
     */
    private static void createDefaultZonesFile(Path configPath) {
        JsonObject root = new JsonObject();

        // Example zone template
        JsonObject exampleZone = new JsonObject();
        exampleZone.addProperty("enabled", false);
        exampleZone.addProperty("dimension", "minecraft:overworld");

        JsonObject c1 = new JsonObject();
        c1.addProperty("x", 100);
        c1.addProperty("y", 60);
        c1.addProperty("z", 200);
        exampleZone.add("corner1", c1);

        JsonObject c2 = new JsonObject();
        c2.addProperty("x", 300);
        c2.addProperty("y", 120);
        c2.addProperty("z", 400);
        exampleZone.add("corner2", c2);

        exampleZone.addProperty("maxMobs", 50);
        exampleZone.addProperty("despawnDistance", 80);
        exampleZone.addProperty("xpReward", 5);
        exampleZone.addProperty("sunProof", true);

        // Entry boost
        JsonObject boost = new JsonObject();
        boost.addProperty("enabled", true);
        boost.addProperty("multiplier", 4.0);
        boost.addProperty("durationTicks", 100);
        exampleZone.add("entryBoost", boost);

        // Balance
        JsonObject balance = new JsonObject();
        balance.addProperty("enabled", true);
        balance.addProperty("threshold", 30);
        balance.addProperty("maxDespawnPerCycle", 5);
        exampleZone.add("balance", balance);

        // Example mob groups
        JsonArray groups = new JsonArray();

        JsonObject zombieGroup = new JsonObject();
        zombieGroup.addProperty("entityId", "minecraft:zombie");
        zombieGroup.addProperty("cooldownTicks", 60);
        zombieGroup.addProperty("maxAlive", 15);
        zombieGroup.addProperty("spawnMinDistance", 16);
        zombieGroup.addProperty("spawnMaxDistance", 40);
        JsonObject zombieAttrs = new JsonObject();
        zombieAttrs.addProperty("healthMin", 30.0);
        zombieAttrs.addProperty("healthMax", 50.0);
        zombieAttrs.addProperty("speed", 0.26);
        zombieGroup.add("attributes", zombieAttrs);
        groups.add(zombieGroup);

        JsonObject skeletonGroup = new JsonObject();
        skeletonGroup.addProperty("entityId", "minecraft:skeleton");
        skeletonGroup.addProperty("cooldownTicks", 80);
        skeletonGroup.addProperty("maxAlive", 10);
        skeletonGroup.addProperty("spawnMinDistance", 20);
        skeletonGroup.addProperty("spawnMaxDistance", 45);
        JsonObject skelAttrs = new JsonObject();
        skelAttrs.addProperty("healthMin", 25.0);
        skelAttrs.addProperty("healthMax", 40.0);
        skeletonGroup.add("attributes", skelAttrs);
        groups.add(skeletonGroup);

        exampleZone.add("mobGroups", groups);

        root.add("example_zone", exampleZone);

        // newBufferedWriter creates the file or truncates an existing one at the same path.
        try (Writer writer = Files.newBufferedWriter(configPath)) {
            GSON.toJson(root, writer);
            ElleFenMod.LOGGER.info("Created default zones config: {}", ZONES_FILE_NAME);
            // Load the default zones that were just written
            parseZones(root);
        } catch (Exception e) {
            // parseZones sits inside the try after toJson, so a write failure skips it and leaves
            // the manager as it was.
            ElleFenMod.LOGGER.error("Failed to create default zones config: {}", e.getMessage());
        }
    }

    private static boolean getOrDefault(JsonObject obj, String key, boolean defaultValue) {
        // has is true for an explicit JSON null, and getAsBoolean on JsonNull throws, so
        // "enabled": null fails the zone rather than using the default.
        return obj.has(key) ? obj.get(key).getAsBoolean() : defaultValue;
    }

    private static int getOrDefault(JsonObject obj, String key, int defaultValue) {
        // Gson's getAsInt truncates fractional numbers, so 2.7 gives 2, and parses numeric
        // strings, so "5" gives 5; other strings throw NumberFormatException.
        return obj.has(key) ? obj.get(key).getAsInt() : defaultValue;
    }

    private static String getOrDefault(JsonObject obj, String key, String defaultValue) {
        return obj.has(key) ? obj.get(key).getAsString() : defaultValue;
    }

    private static double getOrDefaultDouble(JsonObject obj, String key, double defaultValue) {
        // Integer values are widened, so "multiplier": 4 reads as 4.0.
        return obj.has(key) ? obj.get(key).getAsDouble() : defaultValue;
    }
}
