// Stand-in for Forge 47 (not served by any registry here): a mod's config options with defaults, ranges and comments.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    /** Takes each value from the config; one that is missing, of the wrong type or out of range keeps its default. */
    public void setConfig(UnmodifiableConfig config) {
        // Values are only read here and the config is left as it is, while Forge corrects missing
        // or bad entries in it to their defaults.
        values.forEach(v -> v.load(config.get(v.path)));
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = {};

        public Builder push(String name) {
            // The name stays one path level here even if it holds dots, unlike Forge, which splits
            // it on dots.
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        /** The comment of the next value defined. */
        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(), name, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue, v -> v instanceof Boolean);
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, Predicate<Object> valid) {
            value.path = new ArrayList<>(path);
            value.path.add(name);
            value.comment = comment;
            value.defaultValue = defaultValue;
            value.value = defaultValue;
            value.valid = valid;
            values.add(value);
            comment = new String[0];
            return value;
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }
    }

    public static class ConfigValue<T> {
        List<String> path;
        String[] comment;
        T defaultValue;
        Predicate<Object> valid;
        volatile T value;

        public T get() { return value; }

        public String[] getComment() { return comment; }

        @SuppressWarnings("unchecked")
        private void load(Object raw) { value = valid.test(raw) ? (T) raw : defaultValue; }
    }

    public static class IntValue extends ConfigValue<Integer> {
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }
}
