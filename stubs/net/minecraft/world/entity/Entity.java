// Stand-in for Minecraft 1.20.1 (not served by any registry here): something in the world with an id, a type and a place.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private final Level level;
    private BlockPos pos;

    public Entity(UUID uuid, EntityType type, Level level, BlockPos pos) {
        this.uuid = uuid;
        this.type = type;
        this.level = level;
        this.pos = pos;
    }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** getName */
    public Component m_7755_() { return type.m_20676_(); }

    /** level */
    public Level m_9236_() { return level; }

    /** blockPosition */
    public BlockPos m_20183_() { return pos; }

    public void setPos(BlockPos pos) { this.pos = pos; }

    /** getType */
    public EntityType m_6095_() { return type; }
}
