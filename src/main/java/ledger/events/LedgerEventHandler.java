package ledger.events;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ledger.LedgerConfig;
import ledger.core.LedgerManager;
import ledger.core.LogEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.items.wrapper.RangedWrapper;
import net.minecraftforge.items.wrapper.SidedInvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event handler for Ledger.
 * <p>
 * Records block, explosion, entity kill and container actions through
 * {@link LedgerManager}.
 */
@Mod.EventBusSubscriber(modid = "ledger", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LedgerEventHandler {
    private static final Logger LOGGER = LogManager.getLogger("ledger");

    /**
     * Window in milliseconds. The same cooldown key at the same position within this span is
     * ignored, and pruning uses ten times this value (5000 ms).
     */
    private static final long BLOCK_COOLDOWN_MS = 500;

    /**
     * Maps "<actor>:<x>:<y>:<z>" to the time of the last accepted action in milliseconds.
     */
    private static final Map<String, Long> blockCooldowns = new ConcurrentHashMap<>();
    /**
     * Per player: menu slot index mapped to the stack recorded on open. Written on open and
     * consumed on close, so a second open before a close replaces the earlier snapshot.
     */
    private static final Map<UUID, Map<Integer, ItemStack>> containerSnapshots = new ConcurrentHashMap<>();

    /**
     * Pre-explosion snapshot of every block affected by an explosion, keyed
     * by the {@link Explosion} instance's identity hash.
     * <p>
     * The state is captured on HIGHEST priority and read back on LOWEST,
     * where the entries are removed again.
     */
    private static final Map<Integer, Map<BlockPos, String>> explosionPreSnapshots = new ConcurrentHashMap<>();

    /**
     * Pre-explosion snapshot of inventory contents inside containers that
     * will be destroyed by an explosion. Same lifecycle as
     * {@link #explosionPreSnapshots} — captured on HIGHEST, consumed on LOWEST.
     */
    private static final Map<Integer, Map<BlockPos, Map<Integer, ItemStack>>> explosionContainerSnapshots = new ConcurrentHashMap<>();

    /**
     * Pre-explosion snapshot of block-entity NBT for every affected
     * position, serialized to a string when captured so the snapshot
     * survives world mutation.
     */
    private static final Map<Integer, Map<BlockPos, String>> explosionBeNbtSnapshots = new ConcurrentHashMap<>();

    /**
     * Serializes a block state into a human-readable string including its properties.
     * Preserves rotation/waterlogging/open/half/etc. so rollback can
     * faithfully reconstruct the original state.
     */
    private static String serializeBlockState(BlockState state) {
        // A null state yields null rather than throwing.
        if (state == null) {
            return null;
        }
        try {
            // A block with no registry key falls back to toString(), so that output does not
            // follow the id[...] form.
            ResourceLocation rl = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            if (rl == null) {
                return state.toString();
            }
            // Properties are joined as name=value, separated by commas, in the order the
            // collection returns them. For example, two properties give "ns:id[a=x,b=y]", and a
            // block with none gives just "ns:id".
            Collection<Property<?>> properties = state.m_60734_().m_49965_().m_61092_();
            if (properties.isEmpty()) {
                return rl.toString();
            }
            StringBuilder sb = new StringBuilder(rl.toString()).append('[');
            boolean first = true;
            for (Property<?> prop : properties) {
                if (!first) sb.append(',');
                sb.append(prop.m_61708_()).append('=').append(getPropertyValueName(state, prop));
                first = false;
            }
            return sb.append(']').toString();
        } catch (Exception e) {
            return state.toString();
        }
    }

    /**
     * Returns the serialized name of the state's value for the given property.
     */
    private static <T extends Comparable<T>> String getPropertyValueName(BlockState state, Property<T> prop) {
        // The type parameter ties the value read from the state to the property's own name method.
        // Calling these through Property<?> would not type-check.
        return prop.m_6940_(state.m_61143_(prop));
    }

    /**
     * Checks if a block change should be ignored due to cooldown.
     */
    private static boolean isBlockOnCooldown(String uuid, BlockPos pos) {
        // Key example: a break by a player at (10, 64, -3) uses "<uuid>:break:10:64:-3", while a
        // place there uses "<uuid>:10:64:-3". Breaks and places at the same spot therefore never
        // suppress each other.
        String key = uuid + ":" + pos.m_123341_() + ":" + pos.m_123342_() + ":" + pos.m_123343_();
        long now = System.currentTimeMillis();
        Long last = blockCooldowns.get(key);
        if (last != null && now - last < BLOCK_COOLDOWN_MS) {
            return true;
        }
        // Only accepted actions refresh the timestamp, so a run of repeats cannot keep extending
        // the window. Actions at 0, 300 and 600 ms log at 0, drop at 300, and log at 600, because
        // 600 - 0 >= 500.
        blockCooldowns.put(key, now);
        // Prune stale entries once the map has grown large.
        if (blockCooldowns.size() > 1000) {
            // Pruning runs on every accepted call while the map holds more than 1000 keys, and
            // removes only entries older than 5000 ms. With many recent keys the map can stay
            // above 1000.
            blockCooldowns.entrySet().removeIf(e -> now - e.getValue() > BLOCK_COOLDOWN_MS * 10);
        }
        return false;
    }

    /**
     * Returns extra data for FakePlayers (and null for real players).
     */
    private static String getPlayerExtraData(Player player) {
        // This string becomes the prefix that buildBlockExtraData keeps in front of "|BE:".
        if (player instanceof FakePlayer) {
            return "Fake player (automated)";
        }
        return null;
    }

    /**
     * Safely returns the dimension name for a level.
     * Returns "unknown" if the name cannot be resolved.
     */
    private static String getWorldName(Level level) {
        try {
            // Any failure yields "unknown" rather than losing the whole entry.
            return level.m_46472_().m_135782_().toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Captures serialized NBT of the BlockEntity (if any) at the given
     * position. Used by the break loggers so rollback can restore a
     * container's name, inventory, fluid tank, etc.
     *
     * @return serialized CompoundTag NBT, or null if no BE / failure
     */
    private static String captureBlockEntityNbt(Level level, BlockPos pos) {
        try {
            BlockEntity be = level.m_7702_(pos);
            if (be == null) return null;
            // An empty tag is reported as null, so extra data never carries a bare "BE:{}".
            CompoundTag nbt = be.m_187482_();
            // Any exception also returns null, so the break is still logged, just without NBT.
            if (nbt.m_128456_()) return null;
            return nbt.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Helper to append block-entity NBT to a block entry's extra data
     * while preserving the player-ID prefix format. Result:
     * <pre>"Fake player (automated)|BE:{compound tag NBT}"</pre>
     * or
     * <pre>"Fake player (automated)"</pre> if no BE
     * <pre>"BE:{compound=...}"</pre> if no player but BE present.
     */
    private static String buildBlockExtraData(String playerExtra, String beNbt) {
        // Output is null, "BE:<nbt>", "<player>" or "<player>|BE:<nbt>". Rollback relies on the
        // "|BE:" separator after any player prefix.
        if (playerExtra == null && beNbt == null) return null;
        if (playerExtra == null) return "BE:" + beNbt;
        if (beNbt == null) return playerExtra;
        return playerExtra + "|BE:" + beNbt;
    }

    /**
     * Captures and immediately logs the contents of a container as
     * REMOVED entries. Used when a container block is broken so
     * rollback can restore the inventory if needed.
     */
    private static void logContainerContentsAsRemoved(Level level, BlockPos pos, String playerUuid, String playerName) {
        // All three flags must be on. With any one off, breaking a container logs only the block.
        if (!LedgerConfig.TRACK_CONTAINERS.get()) return;
        if (!LedgerConfig.TRACK_CONTAINER_ITEMS.get()) return;
        if (!LedgerConfig.TRACK_CONTAINER_BREAK_ITEMS.get()) return;
        try {
            BlockEntity be = level.m_7702_(pos);
            if (be == null) return;
            // Without an item handler nothing is logged. Each non-empty slot becomes its own "Slot
            // i" entry and empty slots are skipped.
            be.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                String world = getWorldName(level);
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        CompoundTag tag = new CompoundTag();
                        stack.m_41739_(tag);
                        LedgerManager.getInstance().log(new LogEntry(
                                LogEntry.ActionType.CONTAINER_TRANSACTION,
                                playerUuid, playerName, world, pos,
                                "Slot " + i, "REMOVED|" + tag));
                    }
                }
            });
        } catch (Exception e) {
            LOGGER.error("Error logging container contents at {}", pos, e);
        }
    }

    // ==================== BLOCK EVENTS ====================

    /**
     * Logs when a player breaks a block.
     * Also performs item tracking for containers,
     * and captures the block-entity NBT so rollback can restore
     * inventory names / fluid levels / etc.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Running at LOWEST means other handlers' cancellations are already applied, so cancelled
        // breaks are never logged.
        if (event.isCanceled()) return;

        Player player = event.getPlayer();
        if (player == null) return;

        Level level = (Level) event.getLevel();
        if (level.m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        if (player instanceof FakePlayer && !LedgerConfig.TRACK_FAKE_PLAYERS.get()) return;

        try {
            BlockPos pos = event.getPos();

            // The ":break" suffix gives breaks their own cooldown key apart from places.
            if (isBlockOnCooldown(player.m_20148_().toString() + ":break", pos)) return;

            // Capture BlockEntity NBT before the block is removed.
            String beNbt = captureBlockEntityNbt(level, pos);

            // Log the container items removed as a result of the break
            // while the BE still exists.
            logContainerContentsAsRemoved(level, pos, player.m_20148_().toString(), player.m_7755_().getString());

            // The slot entries above are written before this break entry. The state comes from the
            // event rather than from a fresh read of the level.
            LedgerManager.getInstance().log(new LogEntry(
                    LogEntry.ActionType.BLOCK_BREAK,
                    player.m_20148_().toString(),
                    player.m_7755_().getString(),
                    getWorldName(level),
                    pos,
                    serializeBlockState(event.getState()),
                    buildBlockExtraData(getPlayerExtraData(player), beNbt)
            ));
        } catch (Exception e) {
            LOGGER.error("Error logging block break", e);
        }
    }

    /**
     * Logs when an entity places a block (player or dispenser).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Skip subclass events handled by onMultiBlockPlace
        if (event instanceof BlockEvent.EntityMultiPlaceEvent) return;
        if (event.isCanceled()) return;

        Level level = (Level) event.getLevel();
        if (level.m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        try {
            Entity entity = event.getEntity();

            // Entities that are neither players nor null are not logged.
            if (entity instanceof Player player) {
                // If it's a FakePlayer and fake tracking is disabled, return
                if (player instanceof FakePlayer && !LedgerConfig.TRACK_FAKE_PLAYERS.get()) return;

                BlockPos pos = event.getPos();
                // The plain UUID key is shared with multi-place, so the two place paths suppress
                // each other at the same position.
                if (isBlockOnCooldown(player.m_20148_().toString(), pos)) return;

                LedgerManager.getInstance().log(new LogEntry(
                        LogEntry.ActionType.BLOCK_PLACE,
                        player.m_20148_().toString(),
                        player.m_7755_().getString(),
                        getWorldName(level),
                        pos,
                        serializeBlockState(event.getPlacedBlock()),
                        getPlayerExtraData(player)
                ));
            } else if (entity == null) {
                // Automated placement (dispenser or similar)
                if (LedgerConfig.TRACK_DISPENSERS.get()) {
                    // Every null-entity placement is attributed to "DISPENSER", whatever its real
                    // source. No cooldown applies.
                    LedgerManager.getInstance().log(new LogEntry(
                            LogEntry.ActionType.BLOCK_PLACE,
                            "DISPENSER",
                            "Dispenser",
                            getWorldName(level),
                            event.getPos(),
                            serializeBlockState(event.getPlacedBlock()),
                            "Automated placement"
                    ));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error logging block place", e);
        }
    }

    /**
     * Logs when a player places multiple blocks at once.
     * Each placed position is recorded as its own BLOCK_PLACE entry.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMultiBlockPlace(BlockEvent.EntityMultiPlaceEvent event) {
        if (event.isCanceled()) return;
        // onBlockPlace skips multi-place events, so with this flag off they produce no entry at
        // all.
        if (!LedgerConfig.TRACK_MULTI_BLOCK_PLACE.get()) return;

        Level level = (Level) event.getLevel();
        if (level.m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        Entity entity = event.getEntity();
        if (!(entity instanceof Player player)) return;

        if (player instanceof FakePlayer && !LedgerConfig.TRACK_FAKE_PLAYERS.get()) return;

        try {
            String uuid = player.m_20148_().toString();
            String name = player.m_7755_().getString();
            String world = getWorldName(level);
            String extraData = getPlayerExtraData(player);

            BlockPos primaryPos = event.getPos();
            // The primary position is logged with the event's placed state. The cooldown applies
            // per position, so a skipped primary does not stop the others.
            if (!isBlockOnCooldown(uuid, primaryPos)) {
                LedgerManager.getInstance().log(new LogEntry(
                        LogEntry.ActionType.BLOCK_PLACE,
                        uuid, name, world, primaryPos,
                        serializeBlockState(event.getPlacedBlock()),
                        extraData
                ));
            }

            // Log all replaced block snapshots
            for (BlockSnapshot snapshot : event.getReplacedBlockSnapshots()) {
                BlockPos pos = snapshot.getPos();
                // The primary position was handled above, and skipping it here avoids a duplicate
                // entry.
                if (pos.equals(primaryPos)) continue;
                if (isBlockOnCooldown(uuid, pos)) continue;

                // Serialize the block now at the position (post-state)
                BlockState newState = level.m_8055_(pos);
                // The snapshot holds the replaced state, so the placed state is read from the
                // level instead.
                LedgerManager.getInstance().log(new LogEntry(
                        LogEntry.ActionType.BLOCK_PLACE,
                        uuid, name, world, pos,
                        serializeBlockState(newState),
                        extraData
                ));
            }
        } catch (Exception e) {
            LOGGER.error("Error logging multi-block place", e);
        }
    }

    /**
     * Logs when farmland is trampled by a player or mob.
     * The change is recorded as a BLOCK_BREAK for the farmland position.
     * <p>
     * Mob names are used to improve log readability.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFarmlandTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (event.isCanceled()) return;
        if (!LedgerConfig.TRACK_FARMLAND_TRAMPLE.get()) return;

        Level level = (Level) event.getLevel();
        if (level.m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        try {
            Entity entity = event.getEntity();
            String uuid;
            String name;
            String extra;

            if (entity instanceof Player player) {
                if (player instanceof FakePlayer && !LedgerConfig.TRACK_FAKE_PLAYERS.get()) return;
                uuid = player.m_20148_().toString();
                name = player.m_7755_().getString();
                extra = (player instanceof FakePlayer) ? "Trampled by fake player (automated)" : "Trampled by player";
            } else if (entity instanceof LivingEntity mob) {
                // The "MOB:" prefix keeps mob UUIDs apart from player UUIDs in the same column.
                uuid = "MOB:" + mob.m_20148_().toString();
                // Human-readable mob type name (e.g. "Villager", "Zombie")
                name = mob.m_6095_().m_20676_().getString();
                extra = "Trampled by mob: " + name;
            } else {
                // Non-living entities are not logged.
                return;
            }

            // Log the block state currently at the position.
            LedgerManager.getInstance().log(new LogEntry(
                    LogEntry.ActionType.BLOCK_BREAK,
                    uuid, name,
                    getWorldName(level),
                    event.getPos(),
                    serializeBlockState(level.m_8055_(event.getPos())),
                    extra
            ));
        } catch (Exception e) {
            LOGGER.error("Error logging farmland trample", e);
        }
    }

    /**
     * Logs when a non-player entity destroys a block (mob griefing).
     * Examples: Zombie breaks doors, Enderman picks up blocks, etc.
     * <p>
     * Also captures BlockEntity NBT and container item snapshot, since
     * a mob clearing a chest / furnace would lose the contents.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobDestroyBlock(LivingDestroyBlockEvent event) {
        if (event.isCanceled()) return;
        if (!LedgerConfig.TRACK_MOB_GRIEFING.get()) return;

        LivingEntity entity = event.getEntity();
        // Players are already logged by onBlockBreak, and skipping them here avoids double
        // entries.
        if (entity instanceof Player) return; // Players handled by BreakEvent

        Level level = entity.m_9236_();
        if (level.m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        try {
            BlockPos pos = event.getPos();
            BlockState state = level.m_8055_(pos);

            String entityName = entity.m_6095_().m_20676_().getString();
            String uuid = "MOB:" + entity.m_20148_().toString();

            // Capture BlockEntity NBT + container contents before it's
            // destroyed by the mob.
            String beNbt = captureBlockEntityNbt(level, pos);
            // Contents are logged before the break entry, while the block entity still exists.
            logContainerContentsAsRemoved(level, pos, uuid, entityName);

            LedgerManager.getInstance().log(new LogEntry(
                    LogEntry.ActionType.BLOCK_BREAK,
                    uuid,
                    entityName,
                    getWorldName(level),
                    pos,
                    serializeBlockState(state),
                    buildBlockExtraData("Mob griefing by: " + entityName, beNbt)
            ));
        } catch (Exception e) {
            LOGGER.error("Error logging mob block destroy", e);
        }
    }

    // ==================== PISTON EVENTS ====================

    /**
     * Logs blocks destroyed by piston extension.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPistonPre(PistonEvent.Pre event) {
        if (!LedgerConfig.TRACK_PISTONS.get()) return;

        Level level = (Level) event.getLevel();
        if (level.m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        try {
            PistonStructureResolver helper = event.getStructureHelper();
            // Nothing is logged when the resolver is missing or m_60422_() returns false.
            if (helper == null || !helper.m_60422_()) return;

            String world = getWorldName(level);

            // Air positions are skipped. Each remaining position gets its slot entries first, then
            // one BLOCK_BREAK, with no cooldown.
            for (BlockPos pos : helper.m_60437_()) {
                BlockState state = level.m_8055_(pos);
                // Skip air — nothing to restore
                if (state.m_60795_()) continue;

                // Capture BE NBT + container items for each block that
                // will be destroyed (dropped) by the piston.
                String beNbt = captureBlockEntityNbt(level, pos);
                logContainerContentsAsRemoved(level, pos, "PISTON", "Piston");

                LedgerManager.getInstance().log(new LogEntry(
                        LogEntry.ActionType.BLOCK_BREAK,
                        "PISTON",
                        "Piston",
                        world,
                        pos,
                        serializeBlockState(state),
                        buildBlockExtraData("Destroyed by piston (" + event.getDirection().m_122433_() + ")", beNbt)
                ));
            }
        } catch (Exception e) {
            LOGGER.error("Error logging piston event", e);
        }
    }

    // ==================== FLUID EVENTS ====================

    /**
     * Logs when fluids solidify (lava + water interactions).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFluidSolidify(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.isCanceled()) return;
        if (!LedgerConfig.TRACK_FLUID_SOLIDIFY.get()) return;

        Level level = (Level) event.getLevel();
        if (level.m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        try {
            // Attributed to "FLUID" with no cooldown, so each event yields one entry.
            LedgerManager.getInstance().log(new LogEntry(
                    LogEntry.ActionType.BLOCK_PLACE,
                    "FLUID",
                    "Fluid",
                    getWorldName(level),
                    event.getPos(),
                    serializeBlockState(event.getNewState()),
                    "Fluid solidification"
            ));
        } catch (Exception e) {
            LOGGER.error("Error logging fluid solidify", e);
        }
    }

    // ==================== EXPLOSION EVENTS ====================

    /**
     * Captures the pre-explosion state of every affected block before the
     * explosion actually destroys them. Runs at HIGHEST priority so it
     * fires before other handlers of the event.
     * <p>
     * Only active when {@link LedgerConfig#TRACK_EXPLOSIONS} is enabled —
     * when disabled this handler returns immediately.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionSnapshot(ExplosionEvent.Detonate event) {
        if (!LedgerConfig.TRACK_EXPLOSIONS.get()) return;
        if (event.getLevel().m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return; // the LOWEST handler, which removes the snapshots, returns then too
        try {
            Level level = event.getLevel();
            // Both Detonate handlers receive the same Explosion instance, so its identity hash
            // links the HIGHEST snapshot to the LOWEST logging pass without holding a reference to
            // the explosion itself.
            int explosionId = System.identityHashCode(event.getExplosion());
            Map<BlockPos, String> blockSnapshot = new HashMap<>();
            Map<BlockPos, Map<Integer, ItemStack>> containerSnapshot = new HashMap<>();
            Map<BlockPos, String> beNbtSnapshot = new HashMap<>();

            for (BlockPos pos : event.getAffectedBlocks()) {
                BlockState state = level.m_8055_(pos);
                // Skip air blocks — nothing to restore
                if (state.m_60795_()) continue;
                // Store an immutable copy of the position as the key.
                BlockPos immutable = pos.m_7949_();
                // HashMap keys must keep the same hash after insertion, and the retainAll on the
                // LOWEST pass matches by equals/hashCode. The immutable copy keeps later changes
                // to the event's position objects from corrupting lookups.
                blockSnapshot.put(immutable, serializeBlockState(state));

                // Capture BlockEntity NBT (signs, banners, etc.) — restored on rollback.
                BlockEntity be = level.m_7702_(pos);
                if (be != null) {
                    try {
                        CompoundTag nbt = be.m_187482_();
                        // Empty tags are skipped so that absence of an entry means no NBT to
                        // restore.
                        if (!nbt.m_128456_()) {
                            beNbtSnapshot.put(immutable, nbt.toString());
                        }
                    } catch (Exception ignored) {
                        // Some BEs throw on serialization — skip quietly
                    }

                    // Capture container items that would be scattered.
                    if (LedgerConfig.TRACK_CONTAINERS.get()
                            && LedgerConfig.TRACK_CONTAINER_ITEMS.get()) {
                        be.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                            Map<Integer, ItemStack> slots = new HashMap<>();
                            for (int i = 0; i < handler.getSlots(); i++) {
                                ItemStack stack = handler.getStackInSlot(i);
                                if (!stack.m_41619_()) {
                                    slots.put(i, stack.m_41777_());
                                }
                            }
                            // Only containers with at least one non-empty slot are recorded.
                            if (!slots.isEmpty()) {
                                containerSnapshot.put(immutable, slots);
                            }
                        });
                    }
                }
            }

            // The block snapshot is stored even when empty. The container and BE maps are stored
            // only when non-empty, so their later remove() may return null, and the LOWEST handler
            // checks for that.
            explosionPreSnapshots.put(explosionId, blockSnapshot);
            if (!containerSnapshot.isEmpty()) {
                explosionContainerSnapshots.put(explosionId, containerSnapshot);
            }
            if (!beNbtSnapshot.isEmpty()) {
                explosionBeNbtSnapshots.put(explosionId, beNbtSnapshot);
            }
        } catch (Exception e) {
            LOGGER.error("Error snapshotting explosion", e);
        }
    }

    /**
     * Logs TNT/Creeper explosions block-by-block. Runs at LOWEST
     * priority so that the HIGHEST priority snapshot ran earlier
     * and the data is ready.
     * <p>
     * Each destroyed block is recorded as an individual EXPLOSION entry
     * with the pre-explosion serialized state, so that a rollback can
     * faithfully reconstruct the terrain.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.isCanceled()) return;
        if (!LedgerConfig.TRACK_EXPLOSIONS.get()) return;

        Level level = event.getLevel();
        if (level.m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        try {
            Explosion explosion = event.getExplosion();
            int explosionId = System.identityHashCode(explosion);
            // All three snapshots are removed before any early return, so an explosion with an
            // empty block snapshot still leaves no entries behind in the maps.
            Map<BlockPos, String> snapshot = explosionPreSnapshots.remove(explosionId);
            Map<BlockPos, Map<Integer, ItemStack>> containerSnapshot =
                    explosionContainerSnapshots.remove(explosionId);
            Map<BlockPos, String> beNbtSnapshot =
                    explosionBeNbtSnapshots.remove(explosionId);
            // No non-air blocks were captured, so there is nothing to log.
            if (snapshot == null || snapshot.isEmpty()) return;
            // Only the blocks still affected are destroyed: handlers since the snapshot may have spared some
            Set<BlockPos> affected = new HashSet<>(event.getAffectedBlocks());
            // Removing keys from keySet also drops their mapped states, so only positions still in
            // the event's affected list are logged. The BE NBT map is not filtered, but it is only
            // read by the keys that remain.
            snapshot.keySet().retainAll(affected);
            if (containerSnapshot != null) containerSnapshot.keySet().retainAll(affected);

            @SuppressWarnings("deprecation")
            Object cause = explosion.m_252906_();
            // m_252906_ is tried first, and m_253049_ only when it returns null.
            if (cause == null) {
                cause = explosion.m_253049_();
            }

            // Default attribution, used when no cause is found or the cause is not a living
            // entity.
            String playerUuid = "ENVIRONMENT";
            String playerName = "Environment";
            String baseExtra = "Explosion";

            if (cause instanceof Player player) {
                playerUuid = player.m_20148_().toString();
                playerName = player.m_7755_().getString();
                baseExtra = "Player explosion" + (player instanceof FakePlayer ? " (automated)" : "");
            } else if (cause instanceof LivingEntity mob) {
                playerName = mob.m_6095_().m_20676_().getString();
                baseExtra = "Caused by: " + playerName;
                // Include the player who last hurt the mob, if any
                Entity attacker = mob.m_21188_();
                if (attacker instanceof Player attackingPlayer) {
                    baseExtra += " (triggered by " + attackingPlayer.m_7755_().getString() + ")";
                }
            }

            String world = getWorldName(level);

            // Log the snapshotted container contents as removed
            if (containerSnapshot != null) {
                // Container entries are written before the block entries and are not counted
                // against the cap.
                for (Map.Entry<BlockPos, Map<Integer, ItemStack>> entry : containerSnapshot.entrySet()) {
                    BlockPos pos = entry.getKey();
                    for (Map.Entry<Integer, ItemStack> slot : entry.getValue().entrySet()) {
                        CompoundTag tag = new CompoundTag();
                        slot.getValue().m_41739_(tag);
                        LedgerManager.getInstance().log(new LogEntry(
                                LogEntry.ActionType.CONTAINER_TRANSACTION,
                                playerUuid, playerName, world, pos,
                                "Slot " + slot.getKey(),
                                "REMOVED|" + tag
                        ));
                    }
                }
            }

            // Cap explosion logging to avoid flooding the DB with
            // excessive entries
            int count = 0;
            // post-increment lets entries 0 through 24999 through, so exactly 25000 block entries
            // at most. Which blocks are dropped past the cap follows HashMap iteration order.
            final int MAX_EXPLOSION_BLOCK_ENTRIES = 25000;

            for (var entry : snapshot.entrySet()) {
                if (count++ >= MAX_EXPLOSION_BLOCK_ENTRIES) {
                    return;
                }
                BlockPos pos = entry.getKey();
                // Attach BlockEntity NBT to the explosion entry's
                // extra data so a rollback can restore it.
                String beNbt = beNbtSnapshot != null ? beNbtSnapshot.get(pos) : null;
                // Same "prefix|BE:nbt" layout that buildBlockExtraData produces.
                String extraData = beNbt != null
                        ? baseExtra + "|BE:" + beNbt
                        : baseExtra;

                LedgerManager.getInstance().log(new LogEntry(
                        LogEntry.ActionType.EXPLOSION,
                        playerUuid,
                        playerName,
                        world,
                        pos,
                        entry.getValue(),
                        extraData
                ));
            }
        } catch (Exception e) {
            LOGGER.error("Error logging explosion", e);
        }
    }

    // ==================== ENTITY KILL EVENTS ====================

    /**
     * Logs when a player kills a living entity (PvP or PvE kills).
     * Extracts the killer from the damage source.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityKill(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (!LedgerConfig.TRACK_ENTITY_KILLS.get()) return;

        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        try {
            // Only a Player returned by m_7639_ counts as a killer; every other death is ignored.
            Entity damageSource = event.getSource().m_7639_();
            if (!(damageSource instanceof Player killer)) return;
            // Kills by fake players are not logged.
            if (killer instanceof FakePlayer) return;

            String victimName = victim.m_6095_().m_20676_().getString();
            // The position is the victim's, while the world name is taken from the killer's level.
            LedgerManager.getInstance().log(new LogEntry(
                    LogEntry.ActionType.ENTITY_KILL,
                    killer.m_20148_().toString(),
                    killer.m_7755_().getString(),
                    getWorldName(killer.m_9236_()),
                    victim.m_20183_(),
                    victimName,
                    "Killed " + victimName
            ));
        } catch (Exception e) {
            LOGGER.error("Error logging entity kill", e);
        }
    }

    // ==================== CONTAINER EVENTS ====================

    /**
     * Logs when a player opens a container and snapshots the
     * contents for later item diff tracking.
     * <p>
     * Container positions are extracted by scanning the player's open
     * {@link AbstractContainerMenu}'s slots for an attached
     * {@link net.minecraft.world.Container} (vanilla) or a
     * {@link IItemHandler}
     * ({@link SidedInvWrapper} / {@link InvWrapper}) — Forge's
     * way of exposing containers as IItemHandler. This is needed
     * because many mod-added containers do NOT implement the vanilla
     * {@link net.minecraft.world.Container} interface.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.isCanceled()) return;
        if (!LedgerConfig.TRACK_CONTAINERS.get()) return;

        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        // A FakePlayer opening a container is treated consistently
        // with other fake-player tracking
        if (player instanceof FakePlayer && !LedgerConfig.TRACK_FAKE_PLAYERS.get()) return;

        try {
            AbstractContainerMenu container = event.getContainer();

            if (LedgerConfig.TRACK_CONTAINER_ITEMS.get()) {
                // Slot indices are the menu's own, so close must see the same slot layout for the
                // comparison to line up.
                Map<Integer, ItemStack> snapshot = new HashMap<>();
                // Iterate through all slots, but only snapshot non-player ones
                // (i.e. those that belong to the container, not the player inventory)
                for (int i = 0; i < container.f_38839_.size(); i++) {
                    Slot slot = container.f_38839_.get(i);
                    if (isContainerSlot(slot, player)) {
                        snapshot.put(i, slot.m_7993_().m_41777_());
                    }
                }
                // Only container slots are stored, keyed by their index in the menu, and close
                // compares by the same index.
                containerSnapshots.put(player.m_20148_(), snapshot);
            }

            // Try to find the container block position for context
            BlockPos pos = findContainerPosition(container);
            // The snapshot is stored whether or not a position is found; only the CONTAINER_OPEN
            // entry depends on it.
            if (pos != null) {
                LedgerManager.getInstance().log(new LogEntry(
                        LogEntry.ActionType.CONTAINER_OPEN,
                        player.m_20148_().toString(),
                        player.m_7755_().getString(),
                        getWorldName(player.m_9236_()),
                        pos,
                        "Container",
                        player instanceof FakePlayer ? "Fake player (automated)" : null
                ));
            }
        } catch (Exception e) {
            LOGGER.error("Error logging container open", e);
        }
    }

    /**
     * Logs when a player closes a container, compares item changes,
     * and uses capability-based detection for position extraction
     * (so that containers implementing {@link IItemHandler}
     * but not vanilla {@link net.minecraft.world.Container} are also tracked).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.isCanceled()) return;
        if (!LedgerConfig.TRACK_CONTAINERS.get()) return;

        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        if (!LedgerManager.getInstance().isReady()) return;

        // Clean up stale snapshots even when disabled so a FakePlayer
        // that flipped TRACK_FAKE_PLAYERS mid-session (or that currently
        // has TRACK_FAKE_PLAYERS=false) does not accumulate leaks.
        if (player instanceof FakePlayer && !LedgerConfig.TRACK_FAKE_PLAYERS.get()) {
            // Removing here as well as in the main path keeps the map from holding snapshots for
            // closes that are not tracked.
            containerSnapshots.remove(player.m_20148_());
            return;
        }

        if (!LedgerConfig.TRACK_CONTAINER_ITEMS.get()) {
            // Same cleanup when item tracking is off, because open may have stored a snapshot
            // while the flag was on.
            containerSnapshots.remove(player.m_20148_());
            return;
        }

        try {
            AbstractContainerMenu container = event.getContainer();
            // The snapshot is removed before the position lookup, so it is consumed even when no
            // position is found and nothing gets logged.
            Map<Integer, ItemStack> oldSnapshot = containerSnapshots.remove(player.m_20148_());
            if (oldSnapshot == null) return;

            // Find the container position using capability-based detection
            // so it works for IItemHandler-based containers too.
            BlockPos pos = findContainerPosition(container);
            // Without a block position no transaction entries are written for this close.
            if (pos == null) return;

            String world = getWorldName(player.m_9236_());
            String playerUuid = player.m_20148_().toString();
            String playerName = player.m_7755_().getString();

            // Compare every container slot with the snapshot taken on open.
            for (int i = 0; i < container.f_38839_.size(); i++) {
                Slot slot = container.f_38839_.get(i);
                if (!isContainerSlot(slot, player)) continue;
                // Indices not recorded on open are compared against ItemStack.f_41583_.
                ItemStack oldItem = oldSnapshot.getOrDefault(i, ItemStack.f_41583_);
                ItemStack newItem = slot.m_7993_();

                // The existing comment covers the swap case. Clearing oldItem makes the following
                // entry record the new stack as added, so a swap produces two entries and every
                // other change produces one.
                if (!ItemStack.m_41728_(oldItem, newItem)) {
                    // Another item in the slot: the old one was removed, then the new one added
                    if (!oldItem.m_41619_() && !newItem.m_41619_() && !ItemStack.m_150942_(oldItem, newItem)) {
                        LedgerManager.getInstance().log(new LogEntry(LogEntry.ActionType.CONTAINER_TRANSACTION,
                                playerUuid, playerName, world, pos, "Slot " + i, describeChange(oldItem, ItemStack.f_41583_)));
                        oldItem = ItemStack.f_41583_;
                    }
                    LedgerManager.getInstance().log(new LogEntry(
                            LogEntry.ActionType.CONTAINER_TRANSACTION,
                            playerUuid,
                            playerName,
                            world,
                            pos,
                            "Slot " + i,
                            describeChange(oldItem, newItem)
                    ));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error logging container close", e);
        }
    }

    /**
     * Returns true if the given slot is part of the container (not
     * the player's own inventory). Works for both vanilla slots
     * (backed by a Container instance) and capability-based slots
     * (backed by an IItemHandler).
     */
    private static boolean isContainerSlot(Slot slot, Player player) {
        // Capability-based slots (e.g. modded containers that only implement IItemHandler)
        if (slot instanceof SlotItemHandler) {
            // Any SlotItemHandler counts as a container slot without its handler being inspected.
            return true;
        }
        // Vanilla slots: anything not backed by the player's own Inventory
        return slot.f_40218_ != player.m_150109_();
    }

    /**
     * Extracts the block position of a container menu by scanning
     * its slots for backing storage. Returns null if no
     * container position can be found.
     */
    private static BlockPos findContainerPosition(AbstractContainerMenu container) {
        // 1. Try vanilla slots: a slot backed by a BlockEntity gives its position
        for (Slot slot : container.f_38839_) {
            if (slot.f_40218_ instanceof BlockEntity be) {
                return be.m_58899_();
            }
            // 2. Try capability-based item handler (SlotItemHandler wrapping a handler)
            if (slot instanceof SlotItemHandler slotHandler) {
                IItemHandler handler = slotHandler.getItemHandler();
                if (handler instanceof InvWrapper invWrapper) {
                    if (invWrapper.getInv() instanceof BlockEntity invBe) {
                        return invBe.m_58899_();
                    }
                }
                // SidedInvWrapper keeps its inventory in a private field,
                // so read it via reflection.
                if (handler instanceof SidedInvWrapper) {
                    try {
                        // The field name "inv" is looked up by reflection. Any failure is
                        // swallowed and the remaining checks still run.
                        Field invField = SidedInvWrapper.class.getDeclaredField("inv");
                        invField.setAccessible(true);
                        Object inv = invField.get(handler);
                        if (inv instanceof BlockEntity sidedBe) {
                            return sidedBe.m_58899_();
                        }
                    } catch (Exception ignored) {}
                }
                // RangedWrapper wraps another handler — check its parent's
                // inv via reflection.
                if (handler instanceof RangedWrapper) {
                    try {
                        // Only a "compose" parent that is an InvWrapper is resolved here; any
                        // other parent falls through to the generic field scan.
                        Field parentField = RangedWrapper.class.getDeclaredField("compose");
                        parentField.setAccessible(true);
                        Object parent = parentField.get(handler);
                        if (parent instanceof InvWrapper parentInv) {
                            if (parentInv.getInv() instanceof BlockEntity rangedBe) {
                                return rangedBe.m_58899_();
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // Generic handler: scan the handler's fields (and those of its
                // superclasses) for a BlockEntity or BlockPos that tells
                // the block position.
                if (handler != null) {
                    try {
                        // Returns the first BlockEntity or BlockPos value found in field order,
                        // over the handler class and up to two superclasses. An exception stops
                        // the scan for this handler only, and the next slot is tried.
                        for (Field field : getAllFields(handler.getClass())) {
                            field.setAccessible(true);
                            Object val = field.get(handler);
                            if (val instanceof BlockEntity fieldBe) {
                                return fieldBe.m_58899_();
                            }
                            if (val instanceof BlockPos foundPos) {
                                return foundPos;
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        // 3. Try top-level menu fields for BlockEntity/BlockPos (menus
        // that store their container separately)
        try {
            // Same scan applied to the menu object, used only after every slot failed.
            for (Field field : getAllFields(container.getClass())) {
                field.setAccessible(true);
                Object val = field.get(container);
                if (val instanceof BlockEntity containerBe) {
                    return containerBe.m_58899_();
                }
                if (val instanceof BlockPos foundPos) {
                    return foundPos;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Collects every field declared on the class and its superclasses,
     * up to three classes deep.
     */
    private static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        Class<?> current = clazz;
        int depth = 0;
        // The limit is three classes: the class itself and two superclasses, stopping earlier at
        // Object. For C extends B extends A, the fields of C, B and A are returned.
        while (current != null && current != Object.class && depth < 3) {
            fields.addAll(Arrays.asList(current.getDeclaredFields()));
            current = current.getSuperclass();
            depth++;
        }
        return fields;
    }

    /**
     * Turns an old/new pair into "ADDED|<tag>" or "REMOVED|<tag>". When only one side is empty,
     * that side's counterpart is written whole.
     */
    private static String describeChange(ItemStack oldItem, ItemStack newItem) {
        if (oldItem.m_41619_() && !newItem.m_41619_()) {
            CompoundTag tag = new CompoundTag();
            newItem.m_41739_(tag);
            return "ADDED|" + tag;
        }
        if (!oldItem.m_41619_() && newItem.m_41619_()) {
            CompoundTag tag = new CompoundTag();
            oldItem.m_41739_(tag);
            return "REMOVED|" + tag;
        }
        // Both non-empty: count change
        int diff = newItem.m_41613_() - oldItem.m_41613_();
        ItemStack changed = diff > 0 ? newItem : oldItem;
        CompoundTag tag = new CompoundTag();
        changed.m_41777_().m_41739_(tag);
        // Count in the tag is overwritten with the size of the difference, not the stack's full
        // count.
        tag.m_128344_("Count", (byte) Math.abs(diff));
        return (diff > 0 ? "ADDED" : "REMOVED") + "|" + tag;
    }
}
