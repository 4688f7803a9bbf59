// Stand-in for Minecraft 1.20.1 (not served by any registry here): works out which blocks a piston push moves and destroys.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final Direction direction;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction direction) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.direction = direction;
    }

    /** resolve: follows the line in front of the piston; true if the push can happen. */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        for (int step = 1; ; step++) {
            BlockPos pos = pistonPos.relative(direction, step);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) return true;
            if (state.m_60734_().isDestroyedByPush()) {
                toDestroy.add(pos);
                return true;
            }
            if (toPush.size() == MAX_PUSH) return false;
            toPush.add(pos);
        }
    }

    /** The blocks the push moves, nearest first. */
    public List<BlockPos> getToPush() { return toPush; }

    /** getToDestroy: the blocks the push destroys. */
    public List<BlockPos> m_60437_() { return toDestroy; }
}
