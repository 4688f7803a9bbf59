// Stand-in for Minecraft 1.20.1 (not served by any registry here): a player, with a name, an inventory and an open menu.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu;

    /** The id is the offline-mode one, made from the name, so it is the same on every start. */
    protected Player(Level level, String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, level, new BlockPos(0, 64, 0));
        this.name = name;
    }

    @Override
    public Component m_7755_() { return Component.m_237113_(name); }

    /** sendSystemMessage */
    public abstract void m_213846_(Component message);

    /** getInventory */
    public Inventory m_150109_() { return inventory; }
}
