// Stand-in for Forge 47 (not served by any registry here): a menu slot backed by Forge item slots.
package net.minecraftforge.items;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int index;

    /**
     * Unlike Forge, this takes no screen x and y.
     */
    public SlotItemHandler(IItemHandler itemHandler, int index) {
        super(null, index);
        this.itemHandler = itemHandler;
        this.index = index;
    }

    @Override
    public ItemStack m_7993_() { return itemHandler.getStackInSlot(index); }

    public IItemHandler getItemHandler() { return itemHandler; }
}
