// Stand-in for Minecraft 1.20.1 (not served by any registry here): extra data held by a block, saved as NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class BlockEntity {
    private final BlockPos pos;
    private BlockState state;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** Writes this block entity's own data. */
    protected abstract void saveAdditional(CompoundTag tag);

    /** load: reads back what save wrote. */
    public abstract void m_142466_(CompoundTag tag);

    /** saveWithFullMetadata: its data with its id and x, y, z. */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        tag.put("id", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    /** setChanged: the world here saves nothing to disk, so there is nothing to mark. */
    public void m_6596_() {
    }

    /** Its block state. */
    public BlockState m_58900_() { return state; }

    public void setBlockState(BlockState state) { this.state = state; }

    /** Its position. */
    public BlockPos m_58899_() { return pos; }

    /** Forge's capability lookup; none by default. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return LazyOptional.empty(); }
}
