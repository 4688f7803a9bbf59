// Stand-in for Minecraft 1.20.1 (not served by any registry here): a block type.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final StateDefinition definition;
    private final BlockState defaultState;
    private final boolean destroyedByPush;

    public Block(boolean destroyedByPush, Property<?>... properties) {
        this.destroyedByPush = destroyedByPush;
        this.definition = new StateDefinition(List.of(properties));
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.defaultValue());
        this.defaultState = new BlockState(this, values);
    }

    /** Default state. */
    public BlockState m_49966_() { return defaultState; }

    /** State definition. */
    public StateDefinition m_49965_() { return definition; }

    /** A piston pushing into this block destroys it. */
    public boolean isDestroyedByPush() { return destroyedByPush; }

    /** The block entity a block of this type holds, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }
}
