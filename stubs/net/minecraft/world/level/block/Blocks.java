// Stand-in for Minecraft 1.20.1 (not served by any registry here): the few blocks this stand-in knows, by id.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Holds only a few blocks, with fewer state properties than Minecraft gives them.
 */
public class Blocks {
    private static final Map<ResourceLocation, Block> BY_ID = new LinkedHashMap<>();
    private static final Property<String> FACING = Property.of("facing", "north", "south", "west", "east");

    /** Air. */
    public static final Block f_50016_ = register("air", new Block(false));

    static {
        register("stone", new Block(false));
        register("cobblestone", new Block(false));
        register("dirt", new Block(false));
        register("farmland", new Block(false));
        register("oak_planks", new Block(false));
        register("oak_stairs", new Block(false, FACING, Property.of("half", "bottom", "top")));
        // Pistons break doors and beds in Minecraft, but both count as pushable here.
        register("oak_door", new Block(false, FACING, Property.of("half", "lower", "upper")));
        register("red_bed", new Block(false, FACING, Property.of("part", "foot", "head")));
        register("torch", new Block(true));
        register("chest", new Block(false, FACING) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
        });
    }

    private static Block register(String path, Block block) {
        BY_ID.put(ResourceLocation.m_135820_(path), block);
        return block;
    }

    public static ResourceLocation getKey(Block block) {
        return BY_ID.entrySet().stream().filter(e -> e.getValue() == block).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The block of that id; air for an unknown id. */
    public static Block byId(ResourceLocation id) { return BY_ID.getOrDefault(id, f_50016_); }
}
