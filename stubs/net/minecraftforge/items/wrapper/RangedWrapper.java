// Stand-in for Forge 47 (not served by any registry here): only its private field "compose", which the mod reads by reflection.
package net.minecraftforge.items.wrapper;

import net.minecraftforge.items.IItemHandlerModifiable;

public class RangedWrapper {
    private final IItemHandlerModifiable compose;

    public RangedWrapper(IItemHandlerModifiable compose) { this.compose = compose; }
}
