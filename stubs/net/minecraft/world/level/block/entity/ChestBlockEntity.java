// Stand-in for Minecraft 1.20.1 (not served by any registry here): a chest's 27 slots, saved in its NBT.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.wrapper.InvWrapper;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public ItemStack[] items() { return items; }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) continue;
            CompoundTag item = items[i].m_41739_(new CompoundTag());
            item.m_128344_("Slot", (byte) i);
            list.add(item);
        }
        tag.put("Items", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        Arrays.fill(items, ItemStack.f_41583_);
        if (!(tag.get("Items") instanceof List<?> list)) return;
        for (Object entry : list) {
            if (entry instanceof CompoundTag item && item.m_128445_("Slot") >= 0 && item.m_128445_("Slot") < items.length) {
                items[item.m_128445_("Slot")] = ItemStack.m_41712_(item);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        // Each call wraps this chest's 27 slots alone, unlike Forge, which caches one handler and
        // joins both halves of a double chest.
        return capability == ForgeCapabilities.ITEM_HANDLER ? (LazyOptional<T>) LazyOptional.of(new InvWrapper(this)) : super.getCapability(capability);
    }
}
