// Stand-in for the host: the Minecraft server with its three flat levels, its players and its
// command dispatcher. tick() raises the tick count, then posts ServerTickEvent START and END.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class MinecraftServer {
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private int tickCount;

    public MinecraftServer() {
        addLevel("minecraft:overworld", -64, 320);
        addLevel("minecraft:the_nether", 0, 256);
        addLevel("minecraft:the_end", 0, 256);
    }

    private void addLevel(String id, int minY, int maxY) {
        levels.put(id, new ServerLevel(this, new ResourceKey<>(new ResourceLocation(id)), minY, maxY));
    }

    /** getTickCount */
    public int m_129921_() { return tickCount; }
    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }
    /** getPlayerCount */
    public int m_7416_() { return playerList.m_11314_().size(); }

    public ServerLevel getLevel(String dimensionId) {
        return levels.get(dimensionId);
    }

    public ServerLevel overworld() {
        return levels.get("minecraft:overworld");
    }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
        return dispatcher;
    }

    /**
     * No PlayerLoggedInEvent is posted here, unlike a player joining the game, so listeners first
     * meet these players through later events.
     */
    public ServerPlayer addPlayer(String name, ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.m_7678_(x, y, z, 0.0F, 0.0F);
        level.addPlayer(player);
        playerList.m_11314_().add(player);
        return player;
    }

    public void removePlayer(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.m_11314_().remove(player);
        player.m_9236_().removeEntity(player);
    }

    public void tick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        // Nothing runs between START and END here, where the game ticks its levels and their
        // entities.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }

    /** Writes every level's saved data (kept in memory). */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.m_8895_().saveAll();
        }
    }
}
