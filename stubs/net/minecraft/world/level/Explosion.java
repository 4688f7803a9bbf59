// Stand-in for Minecraft 1.20.1 (not served by any registry here): an explosion and who caused it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class Explosion {
    private final Entity source;
    private final LivingEntity indirectSource;

    /** source: what exploded (lit TNT, a creeper); indirectSource: the living entity behind it. */
    public Explosion(Entity source, LivingEntity indirectSource) {
        this.source = source;
        this.indirectSource = indirectSource;
    }

    /** getIndirectSourceEntity */
    public LivingEntity m_252906_() { return indirectSource; }

    /** getDirectSourceEntity */
    public Entity m_253049_() { return source; }
}
