// Stand-in for Minecraft 1.20.1 (not served by any registry here): an entity that lives, such as a mob.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(UUID uuid, EntityType type, Level level, BlockPos pos) { super(uuid, type, level, pos); }

    /** getLastHurtByMob: nothing hurts a mob in this stand-in, so there is none. */
    public LivingEntity m_21188_() { return null; }
}
