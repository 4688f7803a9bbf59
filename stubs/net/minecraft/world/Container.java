// Stand-in for Minecraft 1.20.1 (not served by any registry here): something that holds item stacks in slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** The slots themselves. */
    ItemStack[] items();

    default int getContainerSize() { return items().length; }

    default ItemStack getItem(int slot) { return items()[slot]; }

    default void setItem(int slot, ItemStack stack) { items()[slot] = stack; }
}
