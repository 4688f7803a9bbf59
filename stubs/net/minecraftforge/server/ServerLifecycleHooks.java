// Stand-in for Forge 47 (not served by any registry here): the server that is running, if any.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /**
     * Forge sets this itself as servers start; here callers must.
     */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
