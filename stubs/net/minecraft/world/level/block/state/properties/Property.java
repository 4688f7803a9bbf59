// Stand-in for Minecraft 1.20.1 (not served by any registry here): a block state property with named values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public static Property<String> of(String name, String... values) { return new Property<>(name, List.of(values)); }

    /** Its name. */
    public String m_61708_() { return name; }

    /** A value's name. */
    public String m_6940_(T value) { return value.toString(); }

    /** The value of that name, if this property has it. */
    public Optional<T> m_6215_(String text) { return values.stream().filter(v -> v.toString().equals(text)).findFirst(); }

    public T defaultValue() { return values.get(0); }
}
