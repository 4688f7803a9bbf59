// Stand-in for Minecraft 1.20.1 (not served by any registry here): the server's one world, the overworld.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
