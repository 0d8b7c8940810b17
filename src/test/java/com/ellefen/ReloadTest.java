/*
 * Exercises the "ellefen reload" command: its permission level, re-reading the mobs and zones
 * files, and starting, moving or stopping the web dashboard. reload() clears the collected
 * answers, runs the command as a level-2 source and returns the first message. setZones rewrites
 * the whole zones TOML before each reload. The dashboard's state is probed with
 * WebDashboardTest.get: a reply shows it is listening, and an IOException shows it is not.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReloadTest {
    @TempDir
    Path dir;

    /**
     * Receives every message the command sends; it is cleared before each run, so index 0 is
     * always the latest reply.
     */
    private final List<String> answers = new ArrayList<>();

    private String reload(MinecraftServer server) throws CommandSyntaxException {
        answers.clear();
        server.getCommandDispatcher().execute("ellefen reload", new CommandSourceStack("Op", 2, answers::add));
        // Throws if the command sent no message.
        return answers.get(0);
    }

    private void setZones(String toml) {
        // Overwrites the whole file, so each call must repeat every key it needs.
        Host.write(dir, "ellefen-zones.toml", "[zones]\nzonesEnabled = true\n" + toml);
    }

    @Test
    void reloadRereadsFilesAndMovesTheDashboard() throws Exception {
        int port = WebDashboardTest.freePort();
        int otherPort = WebDashboardTest.freePort();
        setZones("webEnabled = false\nwebPort = " + port + "\n");
        MinecraftServer server = Host.start(dir);
        try {
            // A level-1 source is rejected with a CommandSyntaxException before anything is
            // reloaded.
            assertThrows(CommandSyntaxException.class, () -> server.getCommandDispatcher()
                    .execute("ellefen reload", new CommandSourceStack("Player", 1, answers::add)));
            Host.write(dir, "ellefen-mobs.json", "{\"minecraft:zombie\": {}, \"minecraft:husk\": {}}");
            setZones("webEnabled = true\nwebPort = " + port + "\n");
            // The 2 mobs come from the mobs file just written, which shows it was read again.
            assertEquals("[Mob Control] Reload complete! 2 mobs, 1 zones, web on port " + port, reload(server));
            WebDashboardTest.get(port, "/api/stats");

            setZones("webEnabled = true\nwebPort = " + otherPort + "\n");
            reload(server);
            WebDashboardTest.get(otherPort, "/api/stats");
            // After the move the old port refuses connections, so the previous server was stopped,
            // not left running.
            assertThrows(IOException.class, () -> WebDashboardTest.get(port, "/"));

            setZones("webEnabled = false\nwebPort = " + otherPort + "\n");
            // With webEnabled false the reply ends in "web off", and the last port stops answering
            // too.
            assertTrue(reload(server).endsWith("web off"));
            assertThrows(IOException.class, () -> WebDashboardTest.get(otherPort, "/"));
        } finally {
            StandInLoader.stop(server);
        }
    }
}
