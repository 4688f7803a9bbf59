// Stand-in for Minecraft 1.20.1 (not served by any registry here): what dealt damage.
package net.minecraft.world.entity.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity entity;

    public DamageSource(Entity entity) { this.entity = entity; }

    /** getEntity: the entity that dealt it. */
    public Entity m_7639_() { return entity; }
}
