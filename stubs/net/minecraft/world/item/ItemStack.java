// Stand-in for Minecraft 1.20.1 (not served by any registry here): a count of one item, with an optional NBT tag.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0, null);

    private final ResourceLocation item;
    private final CompoundTag tag;
    private int count;

    public ItemStack(ResourceLocation item, int count, CompoundTag tag) {
        this.item = item;
        this.count = count;
        this.tag = tag;
    }

    /** of: reads id, Count and tag; empty when the id is missing or invalid. */
    public static ItemStack m_41712_(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null || id.getPath().equals("air")) return f_41583_;
        return new ItemStack(id, tag.m_128445_("Count"), tag.get("tag") instanceof CompoundTag t ? t : null);
    }

    /** save: writes id, Count (a byte) and tag into the given compound. */
    public CompoundTag m_41739_(CompoundTag out) {
        out.put("id", m_41619_() ? "minecraft:air" : item.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.put("tag", tag);
        return out;
    }

    /** isEmpty */
    public boolean m_41619_() { return item == null || count <= 0; }

    /** copy */
    public ItemStack m_41777_() { return m_41619_() ? f_41583_ : new ItemStack(item, count, tag); }

    /** shrink */
    public void m_41774_(int amount) { count -= amount; }

    public void setCount(int count) { this.count = count; }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    public int getMaxStackSize() { return 64; }

    /** getHoverName: the item's id made readable, e.g. "Diamond Sword". */
    public Component m_41611_() {
        return Component.m_237113_(m_41619_() ? "Air" : Arrays.stream(item.getPath().split("_"))
                .map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1)).collect(Collectors.joining(" ")));
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return a.item.equals(b.item) && Objects.equals(a.tag, b.tag);
    }

    /** matches: same item, count and tags */
    public static boolean m_41728_(ItemStack a, ItemStack b) { return m_150942_(a, b) && a.m_41613_() == b.m_41613_(); }

    @Override
    public String toString() { return m_41613_() + " " + (m_41619_() ? "minecraft:air" : item); }
}
