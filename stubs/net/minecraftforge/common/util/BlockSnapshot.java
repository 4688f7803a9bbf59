// Stand-in for Forge 47 (not served by any registry here): a block as it was before a placement replaced it.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    public BlockSnapshot(Level level, BlockPos pos, BlockState replacedBlock) {
        this.level = level;
        this.pos = pos;
        this.replacedBlock = replacedBlock;
    }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    /** Puts the replaced block back. */
    public void restore() { level.m_7731_(pos, replacedBlock, 3); }
}
