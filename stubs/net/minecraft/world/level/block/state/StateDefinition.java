// Stand-in for Minecraft 1.20.1 (not served by any registry here): the properties a block's states have.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition {
    private final List<Property<?>> properties;

    public StateDefinition(List<Property<?>> properties) { this.properties = properties; }

    /** The property of that name, or null. */
    public Property<?> m_61081_(String name) {
        return properties.stream().filter(p -> p.m_61708_().equals(name)).findFirst().orElse(null);
    }

    /** All properties. */
    public Collection<Property<?>> m_61092_() { return properties; }
}
