/*
 * Checks how config files are generated on first run and recovered when they cannot be read.
 * Starting from an empty game directory writes the TOML and JSON files with default values. The
 * zones JSON appears only after zonesEnabled is switched on and the mod starts again. Unreadable
 * JSON files are then moved aside under a ".broken-" name and replaced by defaults. Each restart
 * goes through Host.start on the same directory, so every step depends on the files the step
 * before it left behind.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadTest {
    @TempDir
    Path dir;

    @Test
    void loadWritesEveryConfigWithDefaults() throws Exception {
        // No files are passed, so every config is created from defaults.
        MinecraftServer server = Host.start(dir);
        StandInLoader.stop(server);

        assertTrue(Host.read(dir, "ellefen-common.toml").contains("whitelistMode = true"));
        assertTrue(Host.read(dir, "ellefen-common.toml").contains("passthroughMods = [\"customnpcs:*\"]"));
        assertTrue(Host.read(dir, "ellefen-drops.toml").contains("disableVanillaDrops = false"));
        assertTrue(Host.read(dir, "ellefen-zones.toml").contains("webPort = 8080"));
        JsonObject mobs = JsonParser.parseString(Host.read(dir, "ellefen-mobs.json")).getAsJsonObject();
        // The default mobs file holds 31 entries, with a zombie spawnChance of 80.
        assertEquals(31, mobs.size());
        assertEquals(80, mobs.getAsJsonObject("minecraft:zombie").get("spawnChance").getAsInt());
        JsonObject drops = JsonParser.parseString(Host.read(dir, "ellefen-drops.json")).getAsJsonObject();
        assertEquals("minecraft:rotten_flesh", drops.getAsJsonObject("minecraft:zombie")
                .getAsJsonArray("drops").get(0).getAsJsonObject().get("item").getAsString());
        // The zones file waits for the zone system to be enabled.
        assertFalse(Files.exists(dir.resolve("config/ellefen-zones.json")));

        // Only the zonesEnabled line is changed, so the rest of the generated TOML is kept.
        Host.write(dir, "ellefen-zones.toml", Host.read(dir, "ellefen-zones.toml").replace("zonesEnabled = false", "zonesEnabled = true"));
        StandInLoader.stop(Host.start(dir));
        JsonObject zones = JsonParser.parseString(Host.read(dir, "ellefen-zones.json")).getAsJsonObject();
        assertFalse(zones.getAsJsonObject("example_zone").get("enabled").getAsBoolean());

        // Files that can't be read are set aside, not lost, and the defaults take their place.
        String[][] broken = {{"ellefen-mobs.json", "{\"minecraft:zombie\": {},}"},
                {"ellefen-drops.json", "{\"minecraft:zombie\": null}"}, {"ellefen-zones.json", "{\"arena\": {},}"}};
        for (String[] file : broken) Host.write(dir, file[0], file[1]);
        StandInLoader.stop(Host.start(dir));
        for (String[] file : broken) {
            // Looks for any file named after the original plus ".broken-" and any suffix;
            // orElseThrow fails the test when none exists.
            try (Stream<Path> aside = Files.list(dir.resolve("config")).filter(p -> p.getFileName().toString().startsWith(file[0] + ".broken-"))) {
                // The set-aside copy must hold exactly the text that was written.
                assertEquals(file[1], Files.readString(aside.findFirst().orElseThrow()));
            }
        }
        // Each original file name now holds defaults again, checked by one known entry per file.
        assertTrue(Host.read(dir, "ellefen-mobs.json").contains("minecraft:husk"));
        assertTrue(Host.read(dir, "ellefen-drops.json").contains("minecraft:rotten_flesh"));
        assertTrue(Host.read(dir, "ellefen-zones.json").contains("example_zone"));
    }
}
