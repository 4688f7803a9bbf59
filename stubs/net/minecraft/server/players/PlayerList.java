// Stand-in for Minecraft 1.20.1 (not served by any registry here): the players online and the ops among them.
package net.minecraft.server.players;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<String, ServerPlayer> byName = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    /** getPlayer: the online player with that id, or null. */
    public ServerPlayer m_11259_(UUID id) {
        return byName.values().stream().filter(p -> p.m_20148_().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) { return byName.get(name); }

    public void add(ServerPlayer player) { byName.put(player.m_7755_().getString(), player); }

    public void op(ServerPlayer player) { ops.add(player.m_20148_()); }

    public boolean isOp(ServerPlayer player) { return ops.contains(player.m_20148_()); }
}
