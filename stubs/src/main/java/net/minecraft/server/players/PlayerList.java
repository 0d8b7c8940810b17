// Stand-in for the host: the server's online players.
package net.minecraft.server.players;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }
}
