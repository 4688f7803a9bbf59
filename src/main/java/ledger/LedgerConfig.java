/*
 * Defines the mod's server-side settings as one Forge config spec, grouped into general, inspect,
 * search, rollback and events sections, each holding bounded integers or on/off flags. The static
 * block builds every value once, in a fixed order, and only then builds SPEC from them. register()
 * attaches SPEC to the loading mod as a SERVER config stored in ledger-server.toml. Other code
 * reads values through the public static fields, as ledgerMod does for retention, page size,
 * search radius and rollback speed.
 */
package ledger;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public class LedgerConfig {

    /**
     * Built last in the static block, so it covers every value defined above it.
     */
    public static final ForgeConfigSpec SPEC;

    // General
    public static final ForgeConfigSpec.IntValue LOG_RETENTION_DAYS;

    // Inspect
    public static final ForgeConfigSpec.IntValue PAGE_SIZE;

    // Search
    public static final ForgeConfigSpec.IntValue MAX_SEARCH_RADIUS;

    // Rollback
    public static final ForgeConfigSpec.IntValue ROLLBACK_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue ROLLBACK_PROGRESS_INTERVAL;

    // Events — all toggleable
    public static final ForgeConfigSpec.BooleanValue TRACK_FAKE_PLAYERS;
    public static final ForgeConfigSpec.BooleanValue TRACK_MULTI_BLOCK_PLACE;
    public static final ForgeConfigSpec.BooleanValue TRACK_MOB_GRIEFING;
    public static final ForgeConfigSpec.BooleanValue TRACK_PISTONS;
    public static final ForgeConfigSpec.BooleanValue TRACK_FLUID_SOLIDIFY;
    public static final ForgeConfigSpec.BooleanValue TRACK_FARMLAND_TRAMPLE;
    public static final ForgeConfigSpec.BooleanValue TRACK_DISPENSERS;
    public static final ForgeConfigSpec.BooleanValue TRACK_EXPLOSIONS;
    public static final ForgeConfigSpec.BooleanValue TRACK_CONTAINERS;
    public static final ForgeConfigSpec.BooleanValue TRACK_CONTAINER_ITEMS;
    public static final ForgeConfigSpec.BooleanValue TRACK_CONTAINER_BREAK_ITEMS;
    public static final ForgeConfigSpec.BooleanValue TRACK_ENTITY_KILLS;

    static {
        // Every push must be matched by a pop before the next section starts, otherwise later keys
        // would be nested inside the previous section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("general");
        // Zero is a special value: ledgerMod only runs its startup cleanup when this is above
        // zero. The upper bound of 36500 days is about a hundred years.
        LOG_RETENTION_DAYS = b.comment("\nHow many days logs are kept before being deleted. Set to 0 to keep forever.")
                .defineInRange("logRetentionDays", 90, 0, 36500);
        b.pop();

        b.push("inspect");
        PAGE_SIZE = b.comment("\nNumber of entries shown per page in the /inspect command.")
                .defineInRange("pageSize", 5, 1, 50);
        b.pop();

        b.push("search");
        MAX_SEARCH_RADIUS = b.comment("\nMaximum radius allowed for block searches.")
                .defineInRange("maxSearchRadius", 500, 1, 10000);
        b.pop();

        b.push("rollback");
        // The server runs 20 ticks per second, so the default of 20 blocks per tick restores about
        // 400 blocks per second.
        ROLLBACK_BLOCKS_PER_TICK = b.comment("\nHow many blocks are rolled back per tick. Higher values are faster but may cause lag.")
                .defineInRange("blocksPerTick", 20, 1, 1000);
        // The range of 20 to 200 ticks means one to ten seconds between reports at 20 ticks per
        // second.
        ROLLBACK_PROGRESS_INTERVAL = b.comment("\nHow often (in ticks) progress is reported to the player during a rollback.")
                .defineInRange("progressIntervalTicks", 40, 20, 200);
        b.pop();

        b.push("events");
        TRACK_FAKE_PLAYERS = b.comment("\nLog actions performed by fake players (e.g. from automation mods like ForgeAutoShip).")
                .define("trackFakePlayers", true);
        TRACK_MULTI_BLOCK_PLACE = b.comment("\nLog multi-block placements, such as beds or doors placed as two blocks at once.")
                .define("trackMultiBlockPlace", true);
        TRACK_MOB_GRIEFING = b.comment("\nLog blocks destroyed by mobs (e.g. Endermen, Withers, Creepers).")
                .define("trackMobGriefing", true);
        TRACK_PISTONS = b.comment("\nLog blocks destroyed by pistons. Can generate a large number of entries on redstone-heavy servers.")
                .define("trackPistons", false);
        TRACK_FLUID_SOLIDIFY = b.comment("\nLog blocks placed by fluid solidification (e.g. lava + water forming cobblestone).")
                .define("trackFluidSolidify", false);
        TRACK_FARMLAND_TRAMPLE = b.comment("\nLog farmland trampled by players or mobs.")
                .define("trackFarmlandTrample", true);
        TRACK_DISPENSERS = b.comment("\nLog blocks placed by dispensers.")
                .define("trackDispensers", true);
        TRACK_EXPLOSIONS = b.comment("\nLog blocks destroyed by explosions (TNT, Creepers, Beds, etc.).")
                .define("trackExplosions", true);
        TRACK_CONTAINERS = b.comment("\nLog when players open and close containers (chests, barrels, etc.).")
                .define("trackContainers", true);
        TRACK_CONTAINER_ITEMS = b.comment(
                "\nLog item changes inside containers when a player closes them.",
                "Required for item rollback. Disable if you experience performance issues.")
                .define("trackContainerItems", true);
        // The dependency on the other two flags is only stated in the file comment; nothing in
        // this spec enforces it.
        TRACK_CONTAINER_BREAK_ITEMS = b.comment(
                "\nLog the items inside a container when it is broken, destroyed by a mob, piston, or explosion.",
                "Requires trackContainers and trackContainerItems to also be enabled.")
                .define("trackContainerBreakItems", true);
        TRACK_ENTITY_KILLS = b.comment("\nLog when a player kills an entity.")
                .define("trackEntityKills", true);
        b.pop();

        // All final fields must be assigned before this point, because the builder only includes
        // values defined before build() is called.
        SPEC = b.build();
    }

    public static void register() {
        // A SERVER config is loaded per world when a server starts, so values are read from the
        // server-start handlers onward.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SPEC, "ledger-server.toml");
    }
}
