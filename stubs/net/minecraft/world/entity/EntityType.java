// Stand-in for Minecraft 1.20.1 (not served by any registry here): the kinds of entity this stand-in knows.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;

public class EntityType {
    private static final Map<String, EntityType> BY_NAME = new TreeMap<>();

    public static final EntityType PLAYER = register("player", "Player");
    public static final EntityType TNT = register("tnt", "Primed TNT");

    static {
        for (String mob : new String[] {"zombie", "creeper", "skeleton", "spider", "enderman", "wither", "cow", "pig", "sheep", "villager"}) {
            register(mob, Character.toUpperCase(mob.charAt(0)) + mob.substring(1));
        }
    }

    private final String description;

    private EntityType(String description) { this.description = description; }

    private static EntityType register(String name, String description) {
        EntityType type = new EntityType(description);
        BY_NAME.put(name, type);
        return type;
    }

    /** The type of that name ("zombie"), if there is one. */
    public static Optional<EntityType> byString(String name) { return Optional.ofNullable(BY_NAME.get(name)); }

    /** Its description, e.g. "Zombie". */
    public Component m_20676_() { return Component.m_237113_(description); }
}
