// Stand-in for Minecraft 1.20.1 (not served by any registry here): an NBT compound whose toString() is SNBT.
package net.minecraft.nbt;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Values are Byte, Short, Integer, Long, Float, Double, String, CompoundTag or a List of these. */
public class CompoundTag {
    private final Map<String, Object> values = new TreeMap<>();

    public void put(String key, Object value) { values.put(key, value); }
    public Object get(String key) { return values.get(key); }

    /** putInt */
    public void m_128405_(String key, int value) { values.put(key, value); }
    /** putByte */
    public void m_128344_(String key, byte value) { values.put(key, value); }
    /** isEmpty */
    public boolean m_128456_() { return values.isEmpty(); }
    /** contains */
    public boolean m_128441_(String key) { return values.containsKey(key); }
    /** getString: "" when absent or not a string */
    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }
    /** getByte: 0 when absent or not a number */
    public byte m_128445_(String key) { return values.get(key) instanceof Number n ? n.byteValue() : 0; }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String key = e.getKey();
            sb.append(key.matches("[A-Za-z0-9._+-]+") ? key : quote(key)).append(':');
            write(sb, e.getValue());
        }
        return sb.append('}').toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof List<?> list) {
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, list.get(i));
            }
            sb.append(']');
        } else if (value instanceof String s) {
            sb.append(quote(s));
        } else {
            sb.append(value).append(value instanceof Byte ? "b" : value instanceof Short ? "s" : value instanceof Long ? "L"
                    : value instanceof Float ? "f" : value instanceof Double ? "d" : "");
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
