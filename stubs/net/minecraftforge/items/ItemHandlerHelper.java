// Stand-in for Forge 47 (not served by any registry here): puts a stack into item slots wherever it fits.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Fills the stacks of the same item first, then empty slots; returns what did not fit. */
    public static ItemStack insertItem(IItemHandler handler, ItemStack stack, boolean simulate) {
        for (boolean intoEmpty : new boolean[] {false, true}) {
            for (int i = 0; i < handler.getSlots() && !stack.m_41619_(); i++) {
                ItemStack inSlot = handler.getStackInSlot(i);
                if (intoEmpty ? inSlot.m_41619_() : ItemStack.m_150942_(inSlot, stack)) {
                    stack = handler.insertItem(i, stack, simulate);
                }
            }
        }
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }
}
