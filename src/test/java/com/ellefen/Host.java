package com.ellefen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.StandInLoader;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Test helper: writes config files into a fresh game directory, then loads and starts the mod
 * through the stand-in loader, as the host does.
 */
final class Host {
    private Host() {}

    /** files: pairs of a config file name and its content (a partial TOML is completed with defaults). */
    static MinecraftServer start(Path gameDir, String... files) throws Exception {
        for (int i = 0; i < files.length; i += 2) {
            write(gameDir, files[i], files[i + 1]);
        }
        MinecraftServer server = StandInLoader.load(gameDir);
        StandInLoader.start(server);
        return server;
    }

    static void write(Path gameDir, String file, String content) {
        try {
            Path config = gameDir.resolve("config");
            Files.createDirectories(config);
            Files.writeString(config.resolve(file), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String read(Path gameDir, String file) throws IOException {
        return Files.readString(gameDir.resolve("config").resolve(file));
    }

    /** A new entity of the given type, placed at x, y, z but not yet added to the level. */
    @SuppressWarnings("unchecked")
    static <T extends Entity> T create(ServerLevel level, String id, double x, double y, double z) {
        T entity = (T) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id)).m_20615_(level);
        entity.m_7678_(x, y, z, 0.0F, 0.0F);
        return entity;
    }

    static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }
}
