// Stand-in for Minecraft 1.20.1 (not served by any registry here): the world as block events hand it out.
package net.minecraft.world.level;

public interface LevelAccessor {
}
