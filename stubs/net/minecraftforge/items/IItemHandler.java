// Stand-in for Forge 47 (not served by any registry here): item slots as Forge exposes them.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks Forge's extractItem, getSlotLimit and isItemValid.
 */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts what fits of the stack into the slot; returns the rest. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);
}
