// Stand-in for Minecraft 1.20.1 (not served by any registry here): a chest's menu, its slots first, then the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(Container chest, Inventory inventory) {
        for (int i = 0; i < chest.getContainerSize(); i++) f_38839_.add(new Slot(chest, i));
        for (int i = 0; i < inventory.getContainerSize(); i++) f_38839_.add(new Slot(inventory, i));
    }
}
