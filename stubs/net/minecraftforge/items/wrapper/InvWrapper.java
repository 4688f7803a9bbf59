// Stand-in for Forge 47 (not served by any registry here): a vanilla Container seen as Forge item slots.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    public Container getInv() { return inv; }

    @Override
    public int getSlots() { return inv.getContainerSize(); }

    @Override
    public ItemStack getStackInSlot(int slot) { return inv.getItem(slot); }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) { inv.setItem(slot, stack); }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack inSlot = inv.getItem(slot);
        if (!inSlot.m_41619_() && !ItemStack.m_150942_(inSlot, stack)) return stack;
        // Only the item's own stack limit counts here, while Forge also applies the container's
        // limit and canPlaceItem and marks the container changed.
        int moved = Math.min(stack.m_41613_(), stack.getMaxStackSize() - inSlot.m_41613_());
        if (moved <= 0) return stack;
        if (!simulate) {
            ItemStack placed = (inSlot.m_41619_() ? stack : inSlot).m_41777_();
            placed.setCount(inSlot.m_41613_() + moved);
            inv.setItem(slot, placed);
        }
        ItemStack rest = stack.m_41777_();
        rest.setCount(stack.m_41613_() - moved);
        return rest;
    }
}
