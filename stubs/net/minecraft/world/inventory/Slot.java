// Stand-in for Minecraft 1.20.1 (not served by any registry here): one slot of a menu, backed by a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    /** The container behind it. */
    public final Container f_40218_;
    private final int index;

    public Slot(Container container, int index) {
        this.f_40218_ = container;
        this.index = index;
    }

    /** getItem */
    public ItemStack m_7993_() { return f_40218_.getItem(index); }

    /**
     * Only stores the stack; Minecraft's Slot also marks the container changed.
     */
    public void set(ItemStack stack) { f_40218_.setItem(index, stack); }
}
