// Stand-in for Minecraft 1.20.1 (not served by any registry here): a block position.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** Immutable copy; this position is already immutable. */
    public BlockPos m_7949_() { return this; }

    public BlockPos relative(Direction direction, int steps) {
        return new BlockPos(m_123341_() + direction.dx * steps, m_123342_() + direction.dy * steps, m_123343_() + direction.dz * steps);
    }
}
