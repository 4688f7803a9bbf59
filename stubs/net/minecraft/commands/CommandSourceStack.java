// Stand-in for Minecraft 1.20.1 (not served by any registry here): who runs a command, with their permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /** player is null for the console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** getPlayer: the player, or null for the console. */
    public ServerPlayer m_230896_() { return player; }

    /** sendFailure */
    public void m_81352_(Component message) { send(message); }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { send(message.get()); }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    private void send(Component message) {
        if (player != null) player.m_213846_(message);
        else server.print(message);
    }
}
