// Stand-in for Forge 47 (not served by any registry here): only its private field "inv", which the mod reads by reflection.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;

public class SidedInvWrapper {
    private final Container inv;

    public SidedInvWrapper(Container inv) { this.inv = inv; }
}
