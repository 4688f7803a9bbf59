// Stand-in for Minecraft 1.20.1 (not served by any registry here): a world of block states, block entities and players.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Level implements LevelAccessor {
    private static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.m_135820_("minecraft:overworld"));

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Player> players = new ArrayList<>();

    /** isClientSide: this is the server. */
    public boolean m_5776_() { return false; }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return OVERWORLD; }

    /** getBlockState: air where nothing is set. */
    public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }

    /** setBlock: another block drops the old block entity and makes its own, if it has one. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockState old = m_8055_(pos);
        if (old.m_60734_() != state.m_60734_()) blockEntities.remove(pos);
        if (state.m_60795_()) blocks.remove(pos);
        else blocks.put(pos, state);
        BlockEntity be = blockEntities.get(pos);
        if (be != null) be.setBlockState(state);
        else if ((be = state.m_60734_().newBlockEntity(pos, state)) != null) blockEntities.put(pos, be);
        return true;
    }

    /** getBlockEntity, or null. */
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** sendBlockUpdated: there are no clients or neighbours to tell here. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** players */
    public List<Player> m_6907_() { return players; }

    /** The positions of all blocks that are not air. */
    public List<BlockPos> blockPositions() { return new ArrayList<>(blocks.keySet()); }
}
