package com.ellefen.command;

import com.ellefen.ElleFenMod;
import com.ellefen.config.MobDropsConfig;
import com.ellefen.config.MobSpawnConfig;
import com.ellefen.config.ZoneConfig;
import com.ellefen.web.WebServer;
import com.ellefen.zone.ZoneManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Registers /ellefen reload, which rereads every config and brings the web dashboard into line
 * with the new flags and port.
 */
public class ReloadCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("ellefen")
                .requires(source -> source.m_6761_(2)) // Requires OP level 2
                .then(Commands.m_82127_("reload")
                    .executes(ReloadCommand::reload))
        );
    }

    private static int reload(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        try {
            // Reload Mob Spawn Config
            MobSpawnConfig.refreshMobSpawnMap();
            int mobCount = MobSpawnConfig.getMobConfigCount();

            // Reload Mob Drops Config (JSON)
            MobDropsConfig.refreshDropsMap();

            // Remember web state before reload, from the dashboard itself: the config values may
            // already hold the edited file.
            boolean wasWebRunning = WebServer.isRunning();
            int oldPort = WebServer.getPort();

            // Reload Zone Config
            ZoneManager.getInstance().reload();
            ZoneConfig.refreshZones();
            int zoneCount = ZoneManager.getInstance().getZones().size();

            // Compared with the dashboard's state before the zone reload. Example: running on port
            // 8080 before and 8081 after, the first branch stops it, and the second stops it again
            // and starts it on 8081.
            boolean shouldWebRun = ZoneConfig.ZONES_ENABLED.get() && ZoneConfig.WEB_ENABLED.get();
            int newPort = ZoneConfig.WEB_PORT.get();

            // Stop web server if it was running but shouldn't be anymore, or port changed
            if (wasWebRunning && (!shouldWebRun || oldPort != newPort)) {
                WebServer.stop();
            }
            // (Re)start web server if it should be running but wasn't, or port changed
            if (shouldWebRun && (!wasWebRunning || oldPort != newPort)) {
                WebServer.stop();
                WebServer.start(newPort);
            }

            source.m_288197_(() -> Component.m_237113_("[Mob Control] Reload complete! " +
                mobCount + " mobs, " + zoneCount + " zones" + (shouldWebRun ? ", web on port " + newPort : ", web off")), true);
            ElleFenMod.LOGGER.info("Config reloaded by {}: {} mobs, {} zones", source.m_81368_(), mobCount, zoneCount);

            // Brigadier takes the return value as the command result: 1 on success, 0 when any
            // step threw.
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("[Mob Control] Reload failed: " + e.getMessage()));
            ElleFenMod.LOGGER.error("Reload failed", e);
            return 0;
        }
    }
}
