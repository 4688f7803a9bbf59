// Stand-in for Forge 47 (not served by any registry here): the block registry, backed by the stand-in's Blocks.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new IForgeRegistry<>() {
        @Override
        public ResourceLocation getKey(Block block) { return Blocks.getKey(block); }

        /** Air for an unknown id. */
        @Override
        public Block getValue(ResourceLocation key) { return Blocks.byId(key); }
    };
}
