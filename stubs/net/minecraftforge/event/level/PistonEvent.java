// Stand-in for Forge 47 (not served by any registry here): a piston about to push.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

public class PistonEvent extends BlockEvent {
    private final Direction direction;

    public PistonEvent(Level level, BlockPos pos, Direction direction) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
    }

    public Direction getDirection() { return direction; }

    /** A new resolver for this push. */
    public PistonStructureResolver getStructureHelper() { return new PistonStructureResolver((Level) getLevel(), getPos(), direction); }

    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction) { super(level, pos, direction); }
    }
}
