/*
 * Provides the /ledger operator commands and event hooks for browsing logged world changes and for
 * reverting them. Lookups from inspect clicks, radius lookups and player searches store their
 * result list per player in shared maps. Page commands then render slices of that list with
 * clickable navigation. A rollback runs in two steps: a preview scans storage off the server
 * thread and parks the matching entries as a pending rollback. Confirm then turns it into an
 * active rollback, which the end-of-tick handler drains a bounded number of entries at a time,
 * placing or clearing blocks and moving items in containers. Per-player state lives in static
 * collections keyed by, or tagged with, the player UUID.
 */
package ledger.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import ledger.LedgerConfig;
import ledger.core.LedgerManager;
import ledger.core.LogEntry;
import ledger.storage.ILogStorage;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "ledger", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class InspectCommand {
    private static final Logger LOGGER = LogManager.getLogger("ledger");

    /* Config-driven values, read on each call */
    private static int pageSize() { return LedgerConfig.PAGE_SIZE.get(); }
    /**
     * Upper bound on how many entries each active rollback handles per server tick; the preview's
     * time estimate uses it too.
     */
    private static int blocksPerTick() { return LedgerConfig.ROLLBACK_BLOCKS_PER_TICK.get(); }
    /**
     * Number of ticks between progress messages sent to the player who started a rollback.
     */
    private static int progressInterval() { return LedgerConfig.ROLLBACK_PROGRESS_INTERVAL.get(); }

    /* Strict date parser: lenient=false rejects month 99, day 32 etc. */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    static { DATE_FORMAT.setLenient(false); }

    /**
     * Players whose main-hand right-clicks are intercepted and answered with block history;
     * /ledger inspect toggles membership.
     */
    private static final Set<UUID> inspectingPlayers = new HashSet<>();
    /**
     * Most recent result list per player, from inspect, lookup or player search; /ledger page
     * slices this list, and player search reuses it for pages after the first.
     */
    private static final Map<UUID, List<LogEntry>> playerLogs = new HashMap<>();
    /**
     * Filter key of the player search that filled playerLogs. Inspect and lookup remove it, so a
     * later player search page cannot reuse their results.
     */
    private static final Map<UUID, String> lastSearchKey = new HashMap<>();
    /**
     * At most one previewed rollback per player. A new preview replaces the old one, confirm moves
     * it into activeRollbacks, and cancel drops it.
     */
    private static final Map<UUID, PendingRollback> pendingRollbacks = new HashMap<>();
    /**
     * Rollbacks being applied; the tick handler works on each one in list order and removes those
     * that have finished.
     */
    private static final List<ActiveRollback> activeRollbacks = new ArrayList<>();

    /**
     * Snapshot of a previewed rollback: the filters used and the exact entries shown, so confirm
     * applies the same list without querying again.
     */
    private static class PendingRollback {
        String targetPlayer;
        long fromTime, toTime;
        String description;
        List<LogEntry> preview;
        PendingRollback(String targetPlayer, long fromTime, long toTime, String description, List<LogEntry> preview) {
            this.targetPlayer = targetPlayer; this.fromTime = fromTime; this.toTime = toTime; this.description = description; this.preview = preview;
        }
    }

    /**
     * Progress state of one confirmed rollback. Entries are split into a block queue and an item
     * queue, and total counts every input entry. Reverted and failed grow as entries are handled,
     * and ticksSinceProgress paces the progress messages.
     */
    private static class ActiveRollback {
        UUID initiatorId;
        Queue<LogEntry> blockQueue;
        Queue<LogEntry> itemQueue;
        int total, reverted, failed, ticksSinceProgress;
        ServerLevel level;

        /**
         * Splits the preview list by action type and keeps each queue in list order; for 40 block
         * changes and 10 container transactions, blockQueue holds 40, itemQueue holds 10 and total
         * is 50.
         */
        ActiveRollback(UUID id, List<LogEntry> logs, ServerLevel level) {
            this.initiatorId = id;
            this.level = level;
            this.blockQueue = new LinkedList<>();
            this.itemQueue = new LinkedList<>();

            for (LogEntry log : logs) {
                if (log.getActionType() == LogEntry.ActionType.CONTAINER_TRANSACTION) {
                    itemQueue.add(log);
                } else {
                    blockQueue.add(log);
                }
            }

            this.total = logs.size();
        }

        /**
         * Hands out every block entry before any item entry. A broken container is therefore
         * placed back, with its block entity, before item transactions at that position look for
         * an item handler there.
         */
        LogEntry poll() {
            if (!blockQueue.isEmpty()) return blockQueue.poll();
            return itemQueue.poll();
        }

        boolean isEmpty() { return blockQueue.isEmpty() && itemQueue.isEmpty(); }
        /**
         * Only reverted and failed count here, so an entry that matches no branch of the tick
         * handler is never counted.
         */
        int processed() { return reverted + failed; }
        int remaining() { return blockQueue.size() + itemQueue.size(); }
        /**
         * Integer percentage, truncated: 7 of 30 processed gives 23. An empty rollback reports
         * 100, so the bar shows full instead of dividing by zero.
         */
        int percent() { return total == 0 ? 100 : (int)((double) processed() / total * 100); }
        String progressBar() {
            // Twenty cells at five percent each: 23% fills 4 cells and leaves 16 dim.
            int filled = percent() / 5;
            StringBuilder bar = new StringBuilder("\u00a78[");
            for (int i = 0; i < 20; i++) bar.append(i < filled ? "\u00a7a\u2588" : "\u00a78\u2591");
            return bar.append("\u00a78] \u00a7f").append(percent()).append("\u00a77%").toString();
        }
    }

    // Item deserialization utility method

    /**
     * Parses an ItemStack from a log's extraData field.
     * The part after the first '|' is read as SNBT and turned into an ItemStack.
     * Falls back to an empty stack when there is no payload or on any parse error.
     *
     * extraData format: "ADDED|<nbt_string>" or "REMOVED|<nbt_string>"
     */
    private static ItemStack parseItemFromLog(String extraData) {
        // A null payload returns the empty stack, which callers detect with the empty check and
        // count as failed.
        if (extraData == null) return ItemStack.f_41583_;
        try {
            int pipe = extraData.indexOf('|');
            if (pipe == -1) return ItemStack.f_41583_;
            // Everything after the first pipe is the payload, so a later pipe stays part of it;
            // for "REMOVED|{...}" the SNBT starts at index 8.
            String nbtStr = extraData.substring(pipe + 1);
            CompoundTag tag = TagParser.m_129359_(nbtStr);
            return ItemStack.m_41712_(tag);
        } catch (Exception e) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Returns true if the transaction represents items ADDED to the container.
     * Used to determine rollback direction: reverse-additions are extractions.
     */
    private static boolean isAddedAction(String extraData) {
        // Anything else, including null and REMOVED| payloads, is read as a removal, which the
        // tick handler answers by re-inserting the item.
        return extraData != null && extraData.startsWith("ADDED|");
    }

    // Block Entity restoration helpers
    /**
     * Extracts raw NBT string from extraData field.
     * Handles: "BE:{...}" and "...|BE:{...}".
     */
    private static String extractBeNbt(String extraData) {
        if (extraData == null) return null;
        // The first "|BE:" marker wins: for "X|BE:{Items:[]}" the marker sits at index 1 and the
        // returned text starts at index 5.
        int beIdx = extraData.indexOf("|BE:");
        if (beIdx == -1) {
            // Without the pipe marker, only a payload that starts with BE: is accepted, and its
            // three-character prefix is dropped.
            if (extraData.startsWith("BE:")) return extraData.substring(3);
            return null;
        }
        return extraData.substring(beIdx + 4);
    }

    /**
     * Restores full Block Entity NBT after setBlock(), then marks the block entity
     * changed and sends a block update.
     */
    private static void restoreBlockEntityNbt(ServerLevel level, BlockPos pos, String extraData) {
        String beNbtStr = extractBeNbt(extraData);
        // Null or blank means the entry carried no block entity data, which is normal for plain
        // blocks.
        if (beNbtStr == null || beNbtStr.isBlank()) return;

        try {
            CompoundTag nbt = TagParser.m_129359_(beNbtStr);
            // An empty compound has nothing to load, so the block entity keeps the defaults it got
            // when the block was placed.
            if (nbt.m_128456_()) return;

            var be = level.m_7702_(pos);
            // A block whose state creates no block entity ends here; the placed block stays and
            // only the data is skipped.
            if (be == null) {
                LOGGER.warn("restoreBlockEntityNbt: no BlockEntity at {} after setBlock", pos);
                return;
            }

            // Coordinates in the stored tag are overwritten with pos, so the loaded data names the
            // position being restored and not whatever the tag held.
            nbt.m_128405_("x", pos.m_123341_());
            nbt.m_128405_("y", pos.m_123342_());
            nbt.m_128405_("z", pos.m_123343_());

            // Loading must follow the block placement, because the block entity only exists once
            // the block has been set.
            be.m_142466_(nbt);
            be.m_6596_();
            // Flags: 3 = send to clients + notify neighbors
            level.m_7260_(pos, be.m_58900_(), be.m_58900_(), 3);
        } catch (Exception e) {
            // Any parse or load error is logged and swallowed here; it never reaches the caller's
            // failed count.
            LOGGER.error("restoreBlockEntityNbt failed at {}: {}", pos, e.getMessage());
        }
    }

    /*
     * Incremental rollback processor: handles a bounded number of entries per
     * active rollback at the end of each server tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase; when nothing is queued the handler returns at
        // once.
        if (event.phase != TickEvent.Phase.END || activeRollbacks.isEmpty()) return;
        // An explicit iterator lets finished rollbacks be removed inside the loop without a
        // ConcurrentModificationException.
        Iterator<ActiveRollback> it = activeRollbacks.iterator();
        while (it.hasNext()) {
            ActiveRollback rb = it.next();
            int done = 0;
            // The per-tick budget is read from config on every check. With a budget of 50 and 120
            // entries, a rollback finishes after three ticks (50, 50, 20).
            while (!rb.isEmpty() && done < blocksPerTick()) {
                LogEntry entry = rb.poll();
                // Poll only returns null when both queues are empty, which the loop condition
                // already excludes, so this is a defensive stop.
                if (entry == null) break;
                try {
                    BlockPos pos = entry.getPos();
                    // An entry without a position cannot be applied. Like every early exit below,
                    // it counts as failed and uses up one unit of this tick's budget.
                    if (pos == null) { rb.failed++; done++; continue; }

                    // Breaks and explosions are undone the same way: the logged state is placed
                    // back.
                    if (entry.getActionType() == LogEntry.ActionType.BLOCK_BREAK ||
                        entry.getActionType() == LogEntry.ActionType.EXPLOSION) {

                        // Block was BROKEN - restore it by placing the original
                        BlockState state = parseBlockState(entry.getBlockState());
                        if (state != null) {
                            // Placement replaces whatever occupies the position now, without
                            // checking whether it changed after the log was written.
                            rb.level.m_7731_(pos, state, 3);
                            // Restore Block Entity NBT if present (chest contents, sign text, etc.)
                            restoreBlockEntityNbt(rb.level, pos, entry.getExtraData());
                            // Counted as reverted even when restoring the block entity data fails,
                            // since that helper only logs its errors and returns nothing.
                            rb.reverted++;
                        } else {
                            // An unreadable or unknown logged state counts as failed, and the
                            // position is left as it is.
                            LOGGER.error("Rollback: parseBlockState returned null for '{}' at {}", entry.getBlockState(), pos);
                            rb.failed++;
                        }
                    } else if (entry.getActionType() == LogEntry.ActionType.BLOCK_PLACE) {
                        // Block was PLACED - remove it by setting to air
                        rb.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                        // Any block now at the position is replaced with air, even if it is no
                        // longer the block that was placed.
                        rb.reverted++;
                    } else if (entry.getActionType() == LogEntry.ActionType.CONTAINER_TRANSACTION) {
                        // Item rollback
                        if (!LedgerConfig.TRACK_CONTAINERS.get() || !LedgerConfig.TRACK_CONTAINER_ITEMS.get()) {
                            // Container tracking is checked again when the rollback is applied, so
                            // turning it off between preview and confirm makes every queued item
                            // entry fail.
                            rb.failed++; done++; continue;
                        }

                        String extra = entry.getExtraData();
                        // The payload must contain a pipe for parseItemFromLog to find its SNBT
                        // part.
                        if (extra == null || !extra.contains("|")) { rb.failed++; done++; continue; }
                        
                        // Extract slot from blockState ("Slot X")
                        int targetSlot = -1;
                        // For container entries the blockState field holds the slot label: "Slot
                        // 12" gives 12, while "Slot x" or any other text leaves -1, which skips
                        // the slot-targeted path below.
                        try {
                            String slotStr = entry.getBlockState();
                            if (slotStr != null && slotStr.startsWith("Slot ")) {
                                targetSlot = Integer.parseInt(slotStr.substring(5).trim());
                            }
                        } catch (NumberFormatException e) {
                            // Ignore parsing errors and fallback to slot -1 (auto-insert)
                        }

                        ItemStack item = parseItemFromLog(extra);
                        // An empty stack means the payload could not be read into an item, so
                        // there is nothing to move.
                        if (item.m_41619_()) {
                            rb.failed++; done++; continue;
                        }

                        // The item handler comes from the block entity at the logged position. A
                        // missing block entity, or one without the item handler capability, counts
                        // as failed.
                        BlockEntity be = rb.level.m_7702_(pos);
                        if (be == null) { rb.failed++; done++; continue; }

                        var capOpt = be.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve();
                        if (capOpt.isEmpty()) { rb.failed++; done++; continue; }

                        IItemHandler handler = capOpt.get();
                        boolean wasAdded = isAddedAction(extra);

                        if (wasAdded) {
                            // User ADDED items -> rollback must REMOVE them
                            boolean removed = false;
                            // Slot-targeted removal needs a valid index and a handler whose slots
                            // can be overwritten directly. The slot must also hold the same item,
                            // with the same tags, as the logged stack.
                            if (targetSlot >= 0 && targetSlot < handler.getSlots() && handler instanceof IItemHandlerModifiable mod) {
                                ItemStack inSlot = mod.getStackInSlot(targetSlot);
                                if (ItemStack.m_150942_(inSlot, item)) {
                                    ItemStack newStack = inSlot.m_41777_();
                                    // Removes the logged amount but never more than the slot
                                    // holds: a logged 16 against a slot of 10 takes all 10, and
                                    // against a slot of 64 it leaves 48.
                                    newStack.m_41774_(Math.min(item.m_41613_(), inSlot.m_41613_()));
                                    // A shrunk copy is written back through setStackInSlot, so the
                                    // handler is told of the change instead of having its stack
                                    // altered in place.
                                    mod.setStackInSlot(targetSlot, newStack);
                                    removed = true;
                                }
                            }
                            
                            // Fallback: if the logged slot doesn't match, search every slot
                            if (!removed && handler instanceof IItemHandlerModifiable mod) {
                                // Scans from slot 0 and stops at the first matching stack, so it
                                // takes only from that one slot even if the logged amount spans
                                // several.
                                for (int i = 0; i < mod.getSlots(); i++) {
                                    ItemStack inSlot = mod.getStackInSlot(i);
                                    if (ItemStack.m_150942_(inSlot, item)) {
                                        ItemStack newStack = inSlot.m_41777_();
                                        newStack.m_41774_(Math.min(item.m_41613_(), inSlot.m_41613_()));
                                        mod.setStackInSlot(i, newStack);
                                        removed = true;
                                        break;
                                    }
                                }
                            }
                            // Failure here means no slot held a matching item, or the handler does
                            // not allow direct slot writes.
                            if (removed) rb.reverted++;
                            else rb.failed++;
                        } else {
                            // User REMOVED items -> rollback must RE-INSERT them
                            boolean added = false;
                            // Re-insertion prefers the original slot, but only when that slot is
                            // empty; a partly filled slot of the same item is left to the
                            // fallback.
                            if (targetSlot >= 0 && targetSlot < handler.getSlots() && handler instanceof IItemHandlerModifiable mod) {
                                // Put it back into the slot it was taken from if that slot is empty
                                if (mod.getStackInSlot(targetSlot).m_41619_()) {
                                    // A copy is stored so the parsed stack is not shared with the
                                    // container.
                                    mod.setStackInSlot(targetSlot, item.m_41777_());
                                    added = true;
                                }
                            }

                            // Fallback: let the inventory manager re-insert it wherever it fits
                            if (!added) {
                                // With simulate false, insertItem really inserts and returns what
                                // did not fit. Success needs the whole stack to fit, so a partial
                                // fit counts as failed even though the part that fit stays in the
                                // container.
                                ItemStack remaining = ItemHandlerHelper.insertItem(handler, item.m_41777_(), false);
                                added = remaining.m_41619_();
                            }
                            
                            if (added) rb.reverted++;
                            else rb.failed++;
                        }
                        
                        be.m_6596_(); // Always mark Block Entity dirty after manual inventory manipulation
                    }
                } catch (Exception e) {
                    // Any runtime error while applying one entry is logged and counted as failed,
                    // so one bad entry does not stop the rest of the queue.
                    LOGGER.error("Rollback exception at {}: {}", entry.getPos(), e.getMessage());
                    rb.failed++;
                }
                // Successful branches reach this line; the early exits above increment done
                // themselves before continue.
                done++;
            }
            // Counted once per tick for each rollback, whether or not any entry was handled.
            rb.ticksSinceProgress++;
            // With an interval of 20, the initiator gets a progress bar every twentieth tick.
            if (rb.ticksSinceProgress >= progressInterval()) {
                rb.ticksSinceProgress = 0;
                // Messages go only to the initiator while they are online; the rollback carries on
                // if they have left.
                Player p = getPlayerById(rb.initiatorId);
                if (p != null) p.m_213846_(Component.m_237113_(
                    "\u00a76Rollback \u00a78\u00bb " + rb.progressBar() +
                    " \u00a78(\u00a77" + rb.processed() + "\u00a78/\u00a77" + rb.total + "\u00a78)"));
            }
            // A finished rollback reports its totals and leaves the list in the same pass, which
            // lets its initiator confirm another one.
            if (rb.isEmpty()) {
                Player p = getPlayerById(rb.initiatorId);
                if (p != null) {
                    p.m_213846_(Component.m_237113_("\u00a78\u00a7m                                                  "));
                    p.m_213846_(Component.m_237113_("\u00a76Ledger \u00a78\u00bb \u00a7aRollback complete! \u00a77Reverted \u00a7f" +
                        rb.reverted + " \u00a77actions" + (rb.failed > 0 ? " \u00a78(\u00a7c" + rb.failed + " \u00a77failed\u00a78)" : "")));
                    p.m_213846_(Component.m_237113_("\u00a78\u00a7m                                                  "));
                }
                it.remove();
            }
        }
    }

    private static Player getPlayerById(UUID id) {
        // Returns null when no server is running or no online player has that UUID; callers treat
        // null as nobody to message.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(id);
    }

    // Command registration
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every subcommand sits under one literal that needs permission level 2. Rollback accepts
        // from <time>, optionally followed by to <time> and then radius <n>, or by radius <n>
        // directly, with or without a leading player name. Each of these endings runs
        // prepareRollback, which reads the optional arguments by catching their absence. Player
        // search takes a single-word name plus an optional free-text tail of filters that
        // parseArgs reads.
        dispatcher.register(Commands.m_82127_("ledger")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("inspect").executes(InspectCommand::toggleInspect))
            .then(Commands.m_82127_("lookup")
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 10000))
                    .executes(InspectCommand::lookup)))
            .then(Commands.m_82127_("player")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(ctx -> searchPlayer(ctx))
                    .then(Commands.m_82129_("args", StringArgumentType.greedyString()).executes(ctx -> searchPlayer(ctx)))))
            .then(Commands.m_82127_("page")
                .then(Commands.m_82129_("num", IntegerArgumentType.integer(1))
                    .executes(InspectCommand::goToPage)))
            .then(Commands.m_82127_("rollback")
                .then(Commands.m_82127_("confirm").executes(InspectCommand::confirmRollback))
                .then(Commands.m_82127_("cancel").executes(InspectCommand::cancelRollback))
                .then(Commands.m_82127_("status").executes(InspectCommand::rollbackStatus))
                .then(Commands.m_82127_("from")
                    .then(Commands.m_82129_("fromDate", StringArgumentType.word())
                        .executes(ctx -> prepareRollback(ctx, null))
                        .then(Commands.m_82127_("to")
                            .then(Commands.m_82129_("toDate", StringArgumentType.word())
                                .executes(ctx -> prepareRollback(ctx, null))
                                .then(Commands.m_82127_("radius")
                                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1))
                                        .executes(ctx -> prepareRollback(ctx, null))))))
                            .then(Commands.m_82127_("radius")
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1))
                                    .executes(ctx -> prepareRollback(ctx, null))))))
                .then(Commands.m_82129_("rollbackPlayer", StringArgumentType.word())
                    .then(Commands.m_82127_("from")
                        .then(Commands.m_82129_("fromDate", StringArgumentType.word())
                            .executes(ctx -> prepareRollback(ctx, StringArgumentType.getString(ctx, "rollbackPlayer")))
                            .then(Commands.m_82127_("to")
                                .then(Commands.m_82129_("toDate", StringArgumentType.word())
                                    .executes(ctx -> prepareRollback(ctx, StringArgumentType.getString(ctx, "rollbackPlayer")))
                                    .then(Commands.m_82127_("radius")
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1))
                                            .executes(ctx -> prepareRollback(ctx, StringArgumentType.getString(ctx, "rollbackPlayer")))))))
                            .then(Commands.m_82127_("radius")
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1))
                                    .executes(ctx -> prepareRollback(ctx, StringArgumentType.getString(ctx, "rollbackPlayer"))))))))));
    }

    // Basic commands 
    private static int toggleInspect(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        // Only players can toggle inspect mode; other command sources get an error and result 0.
        if (player == null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cPlayers only")); return 0; }
        if (!LedgerManager.getInstance().isReady()) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cLedger not ready!")); return 0; }
        UUID id = player.m_20148_();
        // Toggles membership per UUID. The set is held only in memory, so inspect mode does not
        // survive a restart.
        if (inspectingPlayers.contains(id)) {
            inspectingPlayers.remove(id);
            ctx.getSource().m_288197_(() -> Component.m_237113_("\u00A77Inspect mode \u00A7cdisabled"), false);
        } else {
            inspectingPlayers.add(id);
            ctx.getSource().m_288197_(() -> Component.m_237113_("\u00A77Inspect mode \u00A7aenabled \u00A78- \u00A77Right-click blocks to see history"), false);
        }
        return 1;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Runs for every right-click on a block; players not in inspect mode pass through
        // untouched.
        Player player = event.getEntity();
        if (!inspectingPlayers.contains(player.m_20148_())) return;
        // The event fires on both sides and for each hand, so only the server-side main-hand call
        // is handled, giving one answer per click.
        if (player.m_9236_().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        // Cancelling before the readiness checks means an inspecting player never interacts with
        // the block, even when storage cannot answer.
        event.setCanceled(true);
        if (!LedgerManager.getInstance().isReady()) { player.m_213846_(Component.m_237113_("\u00a7cLedger not ready!")); return; }
        ILogStorage storage = LedgerManager.getInstance().getStorage();
        if (storage == null) { player.m_213846_(Component.m_237113_("\u00a7cStorage unavailable!")); return; }
        BlockPos pos = event.getPos();
        // Inspect mode shows up to 100 logs for the clicked block.
        List<LogEntry> logs = storage.queryPosition(pos, player.m_9236_().m_46472_().m_135782_().toString(), 100);
        if (logs.isEmpty()) { player.m_213846_(Component.m_237113_("\u00a77No logs found for this block")); return; }
        // Storing the list lets /ledger page show later pages. Clearing the search key forces the
        // next player search to query again instead of paging through these block results.
        playerLogs.put(player.m_20148_(), logs);
        lastSearchKey.remove(player.m_20148_());
        player.m_213846_(Component.m_237113_("\u00a78\u00a7m                                                  "));
        player.m_213846_(Component.m_237113_("\u00a76Ledger \u00a78\u00bb \u00a77Block \u00a7f" + pos.m_123341_() + "\u00a77, \u00a7f" +
            pos.m_123342_() + "\u00a77, \u00a7f" + pos.m_123343_() + " \u00a78| \u00a77" + logs.size() + " logs"));
        player.m_213846_(Component.m_237113_("\u00a78\u00a7m                                                  "));
        // The first page's buttons run /ledger page, which reads the stored list back.
        sendPage(player, logs, 1, "/ledger page");
    }

    private static int lookup(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cPlayers only")); return 0; }
        if (!LedgerManager.getInstance().isReady()) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cLedger not ready!")); return 0; }
        ILogStorage storage = LedgerManager.getInstance().getStorage();
        if (storage == null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cStorage unavailable!")); return 0; }
        // Cap radius at the configured maximum.
        int radius = Math.min(IntegerArgumentType.getInteger(ctx, "radius"), LedgerConfig.MAX_SEARCH_RADIUS.get());
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00A77Searching radius \u00A7f" + radius + "\u00A77..."), false);
        // Only the storage query is timed; the duration appears in the summary line.
        long t = System.currentTimeMillis();
        // Results are capped at 500 rows, so a large radius may show only part of the history.
        List<LogEntry> logs = storage.queryRadius(player.m_20183_(), player.m_9236_().m_46472_().m_135782_().toString(), radius, 500);
        long ms = System.currentTimeMillis() - t;
        // No results leaves the previous stored list in place, so /ledger page still pages through
        // the last search.
        if (logs.isEmpty()) { ctx.getSource().m_288197_(() -> Component.m_237113_("\u00A77No logs found"), false); return 0; }
        playerLogs.put(player.m_20148_(), logs);
        lastSearchKey.remove(player.m_20148_());
        int total = logs.size();
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a78\u00a7m                                                  "), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
            "\u00a76Ledger \u00a78\u00bb \u00a77Found \u00a7f%d \u00a77logs in radius \u00a7f%d \u00a78(\u00a77%dms\u00a78)", total, radius, ms)), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a78\u00a7m                                                  "), false);
        sendPage(player, logs, 1, "/ledger page");
        return 1;
    }

    // Search & pagination
    private static class ParsedFilters {
        /**
         * Null means any action type.
         */
        LogEntry.ActionType action = null;
        /**
         * -1 marks an open end. fromTime is the start of the given day and toTime is the last
         * millisecond of its day.
         */
        long fromTime = -1, toTime = -1;
        String fromLabel = null, toLabel = null;
        /**
         * Any bare number in the filter text sets this; searchPlayer clamps it to the pages
         * available.
         */
        int page = 1;
        /**
         * The first problem found stops parsing, and the message is shown to the user.
         */
        String parseError = null;
    }

    private static int searchPlayer(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cPlayers only")); return 0; }
        if (!LedgerManager.getInstance().isReady()) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cLedger not ready!")); return 0; }
        ILogStorage storage = LedgerManager.getInstance().getStorage();
        if (storage == null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cStorage unavailable!")); return 0; }

        String targetName = StringArgumentType.getString(ctx, "name");
        String argsStr = "";
        // The args argument exists only on the longer command form. Its absence raises
        // IllegalArgumentException, which is read here as no filters.
        try { argsStr = StringArgumentType.getString(ctx, "args"); } catch (IllegalArgumentException ignored) {}
        ParsedFilters f = parseArgs(argsStr);
        if (f.parseError != null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7c" + f.parseError)); return 0; }

        // Cache key includes all filters - any filter change forces a new DB query
        String baseKey = targetName + ":" + (f.action != null ? f.action.name() : "all") + ":" + f.fromTime + ":" + f.toTime;
        List<LogEntry> logs;

        // Only re-query the database when searching from page 1 or when the search parameters change.
        if (f.page == 1 || !baseKey.equals(lastSearchKey.get(player.m_20148_()))) {
            // A player in the caller's level whose name matches, ignoring case, is searched by
            // UUID. Otherwise the search falls back to a very wide radius around the caller in the
            // current dimension.
            String uuid = null;
            for (Player online : player.m_9236_().m_6907_())
                if (online.m_7755_().getString().equalsIgnoreCase(targetName)) { uuid = online.m_20148_().toString(); break; }
            // Both queries cap at 500 rows and filtering happens after the cap, so matches beyond
            // the first 500 rows are not seen.
            List<LogEntry> all = uuid != null ? storage.queryPlayer(uuid, 500)
                : storage.queryRadius(player.m_20183_(), player.m_9236_().m_46472_().m_135782_().toString(), 100000, 500);
            List<LogEntry> filtered = new ArrayList<>();
            // Name matching ignores case, and entries without a player name never match; both time
            // bounds are inclusive.
            for (LogEntry log : all)
                if (log.getPlayerName() != null && log.getPlayerName().equalsIgnoreCase(targetName)
                    && (f.action == null || log.getActionType() == f.action)
                    && (f.fromTime == -1 || log.getTimestamp() >= f.fromTime)
                    && (f.toTime == -1 || log.getTimestamp() <= f.toTime)) filtered.add(log);
            logs = filtered;
            // The filtered list replaces the stored results, and the key records which filters
            // produced it.
            playerLogs.put(player.m_20148_(), logs);
            lastSearchKey.put(player.m_20148_(), baseKey);
        } else {
            // Page 2+ uses in-memory cache to avoid repeated DB queries when paging through results.
            logs = playerLogs.getOrDefault(player.m_20148_(), new ArrayList<>());
        }

        // An empty list, whether freshly queried or cached, ends the search with result 0.
        if (logs.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a77No logs found for \u00a7f" + targetName + buildFilterLabel(f)), false);
            return 0;
        }

        // For 23 logs and a page size of 10 there are 3 pages; a requested page 7 is clamped to 3,
        // and page 0 to 1.
        int totalPages = (int) Math.ceil((double) logs.size() / pageSize());
        int page = Math.max(1, Math.min(f.page, totalPages));
        int total = logs.size();
        // Navigation buttons rerun this search with the same filters plus a page number, which
        // parseArgs reads as the page.
        String baseCmd = buildBaseCmd(targetName, f);
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a78\u00a7m                                                  "), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a76Ledger \u00a78\u00bb \u00a77History for \u00a7f" + targetName +
            buildFilterLabel(f) + " \u00a78| \u00a77" + total + " logs"), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a78\u00a7m                                                  "), false);
        sendPage(player, logs, page, baseCmd);
        return 1;
    }

    // Rollback 
    private static int prepareRollback(CommandContext<CommandSourceStack> ctx, String targetPlayer) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cPlayers only")); return 0; }
        if (!LedgerManager.getInstance().isReady()) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cLedger not ready!")); return 0; }
        ILogStorage storage = LedgerManager.getInstance().getStorage();
        if (storage == null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cStorage unavailable!")); return 0; }

        String fromDateStr;
        // fromDate is required on every rollback path; the catch covers a missing argument.
        try { fromDateStr = StringArgumentType.getString(ctx, "fromDate"); }
        catch (IllegalArgumentException e) {
            ctx.getSource().m_81352_(Component.m_237113_("\u00a7cUsage: /ledger rollback from <date|time>"));
            return 0;
        }

        // Accepts either yyyy-MM-dd, read as the start of that day, or a relative span such as 2h,
        // meaning two hours before now.
        long fromTime = parseTimeInput(fromDateStr);
        if (fromTime == -1) {
            ctx.getSource().m_81352_(Component.m_237113_("\u00a7cInvalid time: \u00a7f" + fromDateStr +
                " \u00a7c\u2014 use yyyy-MM-dd or e.g. \u00a7f30s\u00a7c, \u00a7f5m\u00a7c, \u00a7f2h\u00a7c, \u00a7f1d"));
            return 0;
        }

        // Without a to argument, the window ends at the moment the command ran.
        long toTime = System.currentTimeMillis();
        String toDateStr = null;
        try { toDateStr = StringArgumentType.getString(ctx, "toDate"); }
        catch (IllegalArgumentException ignored) {}

        if (toDateStr != null) {
            long parsed = parseTimeInput(toDateStr);
            if (parsed == -1) {
                ctx.getSource().m_81352_(Component.m_237113_("\u00a7cInvalid to time: \u00a7f" + toDateStr)); return 0;
            }
            toTime = parsed;
            // Relative spans such as 30m keep their exact moment; a yyyy-MM-dd date is widened to
            // 23:59:59.999 of that day in the JVM's default time zone.
            if (!toDateStr.matches("(?i)\\d+[smhd]")) { // a plain date: up to the end of that day
                Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(parsed);
                cal.set(Calendar.HOUR_OF_DAY, 23); cal.set(Calendar.MINUTE, 59); cal.set(Calendar.SECOND, 59); cal.set(Calendar.MILLISECOND, 999);
                toTime = cal.getTimeInMillis();
            }
        }

        final long finalToTime = toTime;
        final String finalToDateStr = toDateStr;
        // Snapshot config values before the async block
        final boolean cfgTrackContainers    = LedgerConfig.TRACK_CONTAINERS.get();
        final boolean cfgTrackContainerItems = LedgerConfig.TRACK_CONTAINER_ITEMS.get();

        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00A77Scanning logs... \u00A78(this may take a moment)"), false);

        // Radius is optional; -1 means no distance limit, since the filter below only applies a
        // radius greater than 0.
        int rollbackRadius;
        try {
            rollbackRadius = IntegerArgumentType.getInteger(ctx, "radius");
        } catch (IllegalArgumentException ignored) {
            rollbackRadius = -1;
        }
        final int finalRadius = rollbackRadius;
        // The caller's position is captured now, so moving during the scan does not change the
        // area.
        final BlockPos playerPos = player.m_20183_();

        // The scan runs off the main thread (queryTimeRange may return up to 500,000 rows); its result is handled back on the server thread.
        CompletableFuture.supplyAsync(() -> {
            // Only the storage call and the filtering run on the async pool; no world or player
            // state is read inside this lambda.
            List<LogEntry> all = storage.queryTimeRange(fromTime, finalToTime, 500000);
            List<LogEntry> toRollback = new ArrayList<>();

            // Collect rollback-able logs within the time window that match optional player/radius filters.
            for (LogEntry log : all) {
                // The time bounds are checked again on each row, and both are inclusive.
                if (log.getTimestamp() < fromTime || log.getTimestamp() > finalToTime) continue;
                // Only breaks, places, explosions and container transactions can be undone; every
                // other action type is dropped.
                if (log.getActionType() != LogEntry.ActionType.BLOCK_BREAK
                    && log.getActionType() != LogEntry.ActionType.BLOCK_PLACE
                    && log.getActionType() != LogEntry.ActionType.EXPLOSION
                    && log.getActionType() != LogEntry.ActionType.CONTAINER_TRANSACTION
                ) continue;
                if (targetPlayer != null && (log.getPlayerName() == null || !log.getPlayerName().equalsIgnoreCase(targetPlayer))) continue;

                // Distance is compared squared: with radius 10 the limit is 100, so a log 6 blocks
                // east and 8 north (squared distance 100) stays in. Entries without a position
                // pass this check.
                if (finalRadius > 0 && log.getPos() != null && log.getPos().m_123331_(playerPos) > (long) finalRadius * finalRadius) {
                    continue;
                }

                if (log.getActionType() == LogEntry.ActionType.CONTAINER_TRANSACTION) {
                    // Uses the values captured before the scan instead of reading config from the
                    // async thread.
                    if (!cfgTrackContainers || !cfgTrackContainerItems) continue;
                    // Only entries carrying an ADDED|/REMOVED| item payload can be reverted.
                    String extra = log.getExtraData();
                    if (extra == null || (!extra.startsWith("ADDED|") && !extra.startsWith("REMOVED|"))) continue;
                }
                toRollback.add(log);
            }
            return toRollback;
        }).thenAcceptAsync(toRollback -> {
            // An empty result sends a message and leaves any earlier pending rollback untouched.
            if (toRollback.isEmpty()) {
                player.m_213846_(Component.m_237113_("\u00a77No rollback-able logs found in that time range"));
                return;
            }

            String scope = targetPlayer != null ? "\u00a7f" + targetPlayer : "\u00a77all players";
            String radiusLabel = finalRadius > 0 ? " \u00a78| \u00a77radius \u00a7f" + finalRadius : "";
            String desc = scope + " \u00a78| \u00a77from \u00a7f" + fromDateStr +
                (finalToDateStr != null ? " \u00a77to \u00a7f" + finalToDateStr : " \u00a77to \u00a7fnow") +
                radiusLabel;
            // Replaces any earlier preview from this player; the stored list is exactly what
            // confirm will apply.
            pendingRollbacks.put(player.m_20148_(), new PendingRollback(targetPlayer, fromTime, finalToTime, desc, toRollback));

            long blockCount = toRollback.stream().filter(l -> l.getActionType() != LogEntry.ActionType.CONTAINER_TRANSACTION).count();
            long itemCount = toRollback.stream().filter(l -> l.getActionType() == LogEntry.ActionType.CONTAINER_TRANSACTION).count();
            int count = toRollback.size();
            // The estimate assumes 20 ticks per second, truncates, and shows at least one second.
            // For example, 1000 actions at 50 per tick take 20 ticks and show ~1s, while 10 per
            // tick takes 100 ticks and shows ~5s.
            long secs = Math.max(1, (long) Math.ceil((double) count / blocksPerTick()) / 20);
            player.m_213846_(Component.m_237113_("\u00a78\u00a7m                                                  "));
            player.m_213846_(Component.m_237113_("\u00a76Ledger \u00a78\u00bb \u00a7eRollback Preview"));
            player.m_213846_(Component.m_237113_("\u00a77Scope: " + desc));
            player.m_213846_(Component.m_237113_("\u00a77Actions: \u00a7f" + count + " \u00a78(\u00a77" + blockCount + " blocks\u00a78, \u00a77" + itemCount + " items\u00a78) \u00a78| \u00a77Est: \u00a7f~" + secs + "s"));
            player.m_213846_(Component.m_237113_("\u00a78\u00a7m                                                  "));
            // Lists at most the first five entries. Entries without a position are skipped, so
            // fewer lines may appear.
            int prev = Math.min(5, toRollback.size());
            for (int i = 0; i < prev; i++) {
                LogEntry log = toRollback.get(i);
                String act;
                if (log.getActionType() == LogEntry.ActionType.BLOCK_BREAK) act = "\u00a7c\u2716 broken";
                else if (log.getActionType() == LogEntry.ActionType.EXPLOSION) act = "\u00a76\uD83D\uDCA5 exploded";
                else if (log.getActionType() == LogEntry.ActionType.CONTAINER_TRANSACTION) act = "\u00a7e\u21C4 item";
                else act = "\u00a7a\u271A placed";
                BlockPos pos = log.getPos();
                if (pos != null) player.m_213846_(Component.m_237113_(String.format(
                    "\u00a78  %s \u00a7f%s \u00a78at \u00a77%d,%d,%d",
                    act, getBlockName(log.getBlockState()), pos.m_123341_(), pos.m_123342_(), pos.m_123343_())));
            }
            if (count > 5) player.m_213846_(Component.m_237113_("\u00a77  ... and \u00a7f" + (count-5) + " \u00a77more"));
            player.m_213846_(Component.m_237113_("\u00a78\u00a7m                                                  "));
            // The buttons run the confirm and cancel subcommands as the player who clicks them.
            MutableComponent confirmBtn = Component.m_237113_("  \u00a7a\u00a7l[CONFIRM]")
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ledger rollback confirm")));
            MutableComponent cancelBtn = Component.m_237113_("  \u00a7c\u00a7l[CANCEL]")
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ledger rollback cancel")));
            player.m_213846_(Component.m_237113_("\u00a77Confirm or cancel: ").m_7220_(confirmBtn).m_7220_(cancelBtn));
        }, ServerLifecycleHooks.getCurrentServer());

        // Returns at once; the preview arrives later, when the async scan finishes.
        return 1;
    }

    private static int confirmRollback(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_(); if (player == null) return 0;
        // Confirm needs a preview made by the same player.
        PendingRollback pending = pendingRollbacks.get(player.m_20148_());
        if (pending == null) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cNo pending rollback.")); return 0; }
        // Only one rollback per player can run at a time. The pending rollback is kept, so it can
        // be confirmed after the current one ends.
        for (ActiveRollback rb : activeRollbacks)
            if (rb.initiatorId.equals(player.m_20148_())) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cRollback already in progress!")); return 0; }
        pendingRollbacks.remove(player.m_20148_());
        // The rollback applies to the level the player is in at confirm time.
        activeRollbacks.add(new ActiveRollback(player.m_20148_(), pending.preview, (ServerLevel) player.m_9236_()));
        int total = pending.preview.size();
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a76Ledger \u00a78\u00bb \u00a7aRollback started! \u00a77Processing \u00a7f" +
            total + " \u00a77actions at \u00a7f" + blocksPerTick() + " \u00a77per tick..."), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a77Use \u00a7f/ledger rollback status \u00a77to check progress"), false);
        return 1;
    }

    private static int cancelRollback(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_(); if (player == null) return 0;
        // Only a pending preview can be cancelled; a rollback that is already running is not
        // stopped here.
        if (pendingRollbacks.remove(player.m_20148_()) != null) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("\u00A77Rollback \u00A7ccancelled"), false); return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("\u00a7cNo pending rollback to cancel")); return 0;
    }

    private static int rollbackStatus(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_(); if (player == null) return 0;
        // Shows the running rollback started by this player; confirm refuses a second one, so
        // there is at most one.
        for (ActiveRollback rb : activeRollbacks) {
            if (rb.initiatorId.equals(player.m_20148_())) {
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "\u00a76Rollback \u00a78\u00bb " + rb.progressBar() +
                    "  \u00a78(\u00a77" + rb.processed() + "\u00a78/\u00a77" + rb.total + " actions\u00a78)" +
                    "  \u00a78[\u00a77" + rb.remaining() + " remaining\u00a78]"), false);
                return 1;
            }
        }
        // Reports result 1 even when nothing is running.
        ctx.getSource().m_288197_(() -> Component.m_237113_("\u00a77No rollback currently running"), false); return 1;
    }

    private static long parseTimeInput(String input) {
        // Returns -1 for blank or unreadable input, which is the value callers test for.
        if (input == null || input.isBlank()) return -1;
        // Lower-casing makes 2H and 2h equivalent.
        input = input.trim().toLowerCase();
        try {
            // Relative spans count back from now: "90s" gives now minus 90,000 ms, and "2h" gives
            // now minus 7,200,000 ms. The last character picks the unit, and replace strips that
            // letter everywhere, so "1ms" fails the number parse, falls through to the date parser
            // and returns -1.
            if (input.endsWith("s")) return System.currentTimeMillis() - Long.parseLong(input.replace("s","")) * 1000;
            if (input.endsWith("m")) return System.currentTimeMillis() - Long.parseLong(input.replace("m","")) * 60000;
            if (input.endsWith("h")) return System.currentTimeMillis() - Long.parseLong(input.replace("h","")) * 3600000;
            if (input.endsWith("d")) return System.currentTimeMillis() - Long.parseLong(input.replace("d","")) * 86400000;
        } catch (NumberFormatException ignored) {}
        // A plain date gives midnight at the start of that day in the JVM's default time zone; the
        // strict parser rejects impossible dates.
        try { return DATE_FORMAT.parse(input).getTime(); } catch (ParseException e) { return -1; }
    }

    /**
     * Parses a serialized BlockState string back into a live BlockState.
     * Handles two formats: with and without the "Block{}" wrapper.
     * Block properties like "facing=north" are applied by name lookup.
     */
    static BlockState parseBlockState(String str) {
        // Blank input and every failure below return null, which the rollback counts as a failed
        // entry.
        if (str == null || str.isBlank()) return null;
        try {
            String remaining = str.trim();
            String blockId, propsStr = null;

            /* Strip "Block{minecraft:stone}" wrapper or handle bare block ID */
            if (remaining.startsWith("Block{") || (remaining.contains("{") && remaining.contains("}"))) {
                // For "Block{minecraft:oak_stairs}[facing=north,half=bottom]", the id is taken
                // from between the first braces and the property list from the brackets that
                // follow.
                int s = remaining.indexOf('{') + 1;
                int e = remaining.indexOf('}');
                // Braces out of order leave the whole string as the id, which then fails the
                // lookup below.
                if (s <= 0 || e <= s) { blockId = remaining; }
                else {
                    blockId = remaining.substring(s, e).trim();
                    String after = remaining.substring(e + 1).trim();
                    if (after.startsWith("[") && after.contains("]"))
                        propsStr = after.substring(1, after.lastIndexOf(']'));
                }
            } else {
                // Bare form such as "oak_stairs[facing=east]"; if the closing bracket is missing,
                // the rest of the string is still taken as properties.
                if (remaining.contains("[")) {
                    int bracket = remaining.indexOf('[');
                    blockId = remaining.substring(0, bracket).trim();
                    String after = remaining.substring(bracket + 1);
                    propsStr = after.contains("]") ? after.substring(0, after.lastIndexOf(']')) : after;
                } else {
                    blockId = remaining;
                }
            }

            blockId = blockId.trim();
            if (blockId.isEmpty()) { LOGGER.error("parseBlockState: empty blockId from '{}'", str); return null; }
            // An id without a namespace is read as vanilla: "stone" becomes "minecraft:stone".
            if (!blockId.contains(":")) blockId = "minecraft:" + blockId;

            /* Returns null for an invalid id */
            ResourceLocation rl = ResourceLocation.m_135820_(blockId);
            if (rl == null) { LOGGER.error("parseBlockState: invalid ResourceLocation '{}' from input '{}'", blockId, str); return null; }

            Block block = ForgeRegistries.BLOCKS.getValue(rl);
            // An air result for any id other than minecraft:air is treated as not found, so an
            // unknown block is never restored as air.
            if (block == null || (block == Blocks.f_50016_ && !blockId.equals("minecraft:air"))) {
                LOGGER.error("parseBlockState: block not found for '{}' (input: '{}')", blockId, str);
                return null;
            }

            // Starts from the block's default state, so properties not listed keep their defaults.
            BlockState state = block.m_49966_();

            if (propsStr != null && !propsStr.isBlank()) {
                // Pairs are split on commas and on the first equals sign. Tokens without an equals
                // sign are skipped, and each pair is applied on top of the previous result.
                for (String token : propsStr.split(",")) {
                    token = token.trim();
                    if (token.isEmpty()) continue;
                    String[] kv = token.split("=", 2);
                    if (kv.length == 2) state = applyProperty(state, block, kv[0].trim(), kv[1].trim());
                }
            }

            return state;
        } catch (Exception e) {
            LOGGER.error("parseBlockState exception for '{}': {}", str, e.getMessage());
            return null;
        }
    }

    /**
     * Applies a single Block property value to an existing BlockState.
     * We take the unchecked cast here because we need to resolve the block's
     * property type from a string name at runtime — the compiler cannot
     * infer the type statically from user input.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState applyProperty(BlockState state, Block block, String propName, String propValue) {
        try {
            // An unknown property name returns the state unchanged, and so does a value the
            // property cannot parse.
            Property<?> prop = block.m_49965_().m_61081_(propName);
            if (prop == null) return state;
            Optional<?> val = ((Property) prop).m_6215_(propValue);
            if (val.isPresent()) state = state.m_61124_((Property) prop, (Comparable) val.get());
        } catch (Exception ignored) {}
        return state;
    }

    private static int goToPage(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().m_230896_(); if (player == null) return 0;
        // Pages through whatever list the player's last inspect, lookup or player search stored.
        List<LogEntry> logs = playerLogs.get(player.m_20148_());
        if (logs == null || logs.isEmpty()) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cNo results to page through. Run a lookup or inspect first.")); return 0; }
        int page = IntegerArgumentType.getInteger(ctx, "num");
        int totalPages = (int) Math.ceil((double) logs.size() / pageSize());
        // Out-of-range pages are rejected here, unlike in the player search, which clamps them.
        if (page < 1 || page > totalPages) { ctx.getSource().m_81352_(Component.m_237113_("\u00a7cPage " + page + " does not exist. Total: " + totalPages)); return 0; }
        // Buttons on this page keep using /ledger page, even for lists that came from a player
        // search.
        sendPage(player, logs, page, "/ledger page");
        return 1;
    }

    private static void sendPage(Player player, List<LogEntry> logs, int page, String baseCmd) {
        // page must lie within 1..totalPages. goToPage checks this, searchPlayer clamps it, and
        // the other callers pass 1 with a non-empty list.
        int totalPages = (int) Math.ceil((double) logs.size() / pageSize());
        // Page 3 with a page size of 10 shows indexes 20 to 29, or fewer on the last page.
        int start = (page - 1) * pageSize(), end = Math.min(start + pageSize(), logs.size());
        for (int i = start; i < end; i++) {
            LogEntry log = logs.get(i);
            // Entries without a position are skipped, so a page can show fewer lines than the page
            // size.
            BlockPos pos = log.getPos(); if (pos == null) continue;
            String detail;
            if (log.getActionType() == LogEntry.ActionType.CONTAINER_TRANSACTION) {
                detail = formatContainerTransaction(log.getBlockState(), log.getExtraData());
            } else {
                detail = getBlockName(log.getBlockState());
            }
            // Entries with no player name are shown as Environment.
            player.m_213846_(Component.m_237113_(String.format(
                "\u00a78[\u00a77%s\u00a78] %s \u00a77%s \u00a78at \u00a7f%d,%d,%d \u00a78- \u00a7f%s",
                getTimeAgo(log.getTimestamp()), formatAction(log.getActionType()),
                log.getPlayerName() != null ? log.getPlayerName() : "Environment",
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), detail)));
        }
        MutableComponent nav = Component.m_237113_("\u00a78[ ");
        // Prev and Next are clickable only when that page exists and a base command is given;
        // otherwise they are drawn grey and do nothing.
        nav.m_7220_(page > 1 && baseCmd != null
            ? Component.m_237113_("\u00a7a\u25c0 Prev").m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, baseCmd + " " + (page - 1))))
            : Component.m_237113_("\u00a78\u25c0 Prev"));
        nav.m_7220_(Component.m_237113_(String.format("  \u00a77Page \u00a7f%d\u00a77/\u00a7f%d  ", page, totalPages)));
        nav.m_7220_(page < totalPages && baseCmd != null
            ? Component.m_237113_("\u00a7aNext \u25b6").m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, baseCmd + " " + (page + 1))))
            : Component.m_237113_("\u00a78Next \u25b6"));
        nav.m_7220_(Component.m_237113_(" \u00a78]"));
        player.m_213846_(nav);
    }

    /**
     * Formats a container transaction log entry for display in chat.
     * blockState field holds the slot (e.g. "Slot 3").
     * extraData: "ADDED|{SNBT}" or "REMOVED|{SNBT}"
     */
    private static String formatContainerTransaction(String slotStr, String extraData) {
        // Without a payload, the slot label is shown as it is.
        if (extraData == null) return slotStr != null ? slotStr : "Unknown";
        try {
            // Any payload that does not start with ADDED| is labelled Removed.
            boolean added = extraData.startsWith("ADDED|");
            String action = added ? "\u00a7aAdded" : "\u00a7cRemoved";
            int pipe = extraData.indexOf('|');
            // A payload with no pipe is shown raw after the slot label.
            if (pipe == -1) return slotStr + " \u00a78- \u00a77" + extraData;
            CompoundTag tag = TagParser.m_129359_(extraData.substring(pipe + 1));
            ItemStack stack = ItemStack.m_41712_(tag);
            String itemName;
            if (!stack.m_41619_()) {
                itemName = stack.m_41613_() + "x " + stack.m_41611_().getString();
            } else {
                // Fallback: extract id + Count manually if parsing failed
                itemName = tag.m_128441_("id") ? tag.m_128461_("id").replace("\"", "") : "Unknown";
                if (tag.m_128441_("Count")) itemName = tag.m_128445_("Count") + "x " + itemName;
            }
            String slot = slotStr != null ? " \u00a78(\u00a77" + slotStr + "\u00a78)" : "";
            return action + " \u00a7f" + itemName + slot;
        } catch (Exception e) {
            // SNBT that cannot be parsed falls back to the slot label.
            return slotStr != null ? slotStr : "Unknown";
        }
    }

    private static ParsedFilters parseArgs(String argsStr) {
        ParsedFilters f = new ParsedFilters();
        // Empty filter text gives the defaults: any action, no time bounds, page 1.
        if (argsStr == null || argsStr.isBlank()) return f;
        // Tokens are separated by any run of whitespace and matched ignoring case; a later action
        // word overrides an earlier one.
        String[] tokens = argsStr.trim().split("\\s+");
        int i = 0;
        while (i < tokens.length) {
            switch (tokens[i].toLowerCase()) {
                case "break":     f.action = LogEntry.ActionType.BLOCK_BREAK; i++; break;
                case "place":     f.action = LogEntry.ActionType.BLOCK_PLACE; i++; break;
                case "kill":      f.action = LogEntry.ActionType.ENTITY_KILL; i++; break;
                case "container": f.action = LogEntry.ActionType.CONTAINER_TRANSACTION; i++; break;
                case "explosion": f.action = LogEntry.ActionType.EXPLOSION; i++; break;
                case "from":
                    if (i+1 >= tokens.length) { f.parseError = "Missing date after 'from'"; return f; }
                    // The date becomes the start of that day, and the typed text is kept for
                    // labels and rebuilt commands.
                    try { f.fromTime = DATE_FORMAT.parse(tokens[i+1]).getTime(); f.fromLabel = tokens[i+1]; i += 2; }
                    catch (ParseException e) { f.parseError = "Invalid date: " + tokens[i+1]; return f; }
                    break;
                case "to":
                    if (i+1 >= tokens.length) { f.parseError = "Missing date after 'to'"; return f; }
                    try {
                        // The to date is moved to 23:59:59.999 so that the whole day is included.
                        Calendar cal = Calendar.getInstance(); cal.setTime(DATE_FORMAT.parse(tokens[i+1]));
                        cal.set(Calendar.HOUR_OF_DAY, 23); cal.set(Calendar.MINUTE, 59); cal.set(Calendar.SECOND, 59); cal.set(Calendar.MILLISECOND, 999);
                        f.toTime = cal.getTimeInMillis(); f.toLabel = tokens[i+1]; i += 2;
                    } catch (ParseException e) { f.parseError = "Invalid date: " + tokens[i+1]; return f; }
                    break;
                default:
                    // Any other token must be a number and becomes the page: "break 3" filters to
                    // breaks and asks for page 3.
                    try { f.page = Integer.parseInt(tokens[i]); i++; }
                    catch (NumberFormatException e) { f.parseError = "Unknown filter: " + tokens[i]; return f; }
                    break;
            }
        }
        return f;
    }

    private static String buildFilterLabel(ParsedFilters f) {
        StringBuilder sb = new StringBuilder();
        // BLOCK_BREAK is shown as "block break".
        if (f.action != null) sb.append(" \u00a78[\u00a77").append(f.action.name().toLowerCase().replace("_", " ")).append("\u00a78]");
        if (f.fromLabel != null) sb.append(" \u00a78[\u00a77from ").append(f.fromLabel).append("\u00a78]");
        if (f.toLabel != null) sb.append(" \u00a78[\u00a77to ").append(f.toLabel).append("\u00a78]");
        return sb.toString();
    }

    private static String buildBaseCmd(String name, ParsedFilters f) {
        StringBuilder sb = new StringBuilder("/ledger player ").append(name);
        // Maps each action back to the word parseArgs expects: BLOCK_BREAK to break, BLOCK_PLACE
        // to place, ENTITY_KILL to kill and CONTAINER_TRANSACTION to container, while EXPLOSION
        // stays explosion.
        if (f.action != null) sb.append(" ").append(f.action.name().toLowerCase().replace("block_", "").replace("entity_", "").replace("_transaction", ""));
        // Dates are appended as the user typed them, so the rebuilt command parses to the same
        // filter.
        if (f.fromLabel != null) sb.append(" from ").append(f.fromLabel);
        if (f.toLabel != null) sb.append(" to ").append(f.toLabel);
        return sb.toString();
    }

    /**
     * Gives a colour code plus a symbol for each action type; any type not listed gets a grey
     * bullet.
     */
    private static String formatAction(LogEntry.ActionType type) { return switch (type) {
        case BLOCK_BREAK -> "\u00a7c\u2716"; case BLOCK_PLACE -> "\u00a7a\u271A";
        case EXPLOSION -> "\u00a76\uD83D\uDCA5"; case CONTAINER_OPEN -> "\u00a79\uD83D\uDCE6";
        case CONTAINER_TRANSACTION -> "\u00a7e\u21C4";
        case ENTITY_KILL -> "\u00a74\u2694"; default -> "\u00a77\u2022"; }; }

    private static String getBlockName(String blockState) {
        if (blockState == null || blockState.isEmpty()) return "Unknown";
        // "Block{minecraft:oak_log}[axis=y]" becomes "minecraft:oak_log}[axis=y]", is cut at the
        // brace to "minecraft:oak_log", then loses the namespace and properties and ends as "Oak
        // Log".
        String name = blockState; if (name.startsWith("Block{")) name = name.substring(6);
        if (name.contains("{")) name = name.substring(name.indexOf("{") + 1);
        if (name.contains("}")) name = name.substring(0, name.indexOf("}"));
        if (name.contains(":")) name = name.substring(name.indexOf(":") + 1);
        if (name.contains("[")) name = name.substring(0, name.indexOf("["));
        name = name.replace("_", " ").trim();
        StringBuilder out = new StringBuilder();
        // Each word is capitalised and the rest of it lower-cased.
        for (String w : name.split(" ")) if (!w.isEmpty()) out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1).toLowerCase()).append(" ");
        return out.toString().trim();
    }

    private static String getTimeAgo(long timestamp) {
        // Units are truncated: 90,000 ms gives "1m ago" and ten days gives "1w ago"; a timestamp
        // in the future gives a negative seconds value.
        long diff = System.currentTimeMillis() - timestamp;
        long s = diff/1000, m = s/60, h = m/60, d = h/24;
        if (s < 60) return s + "s ago"; if (m < 60) return m + "m ago";
        if (h < 24) return h + "h ago"; if (d < 7) return d + "d ago";
        return (d/7) + "w ago";
    }
}
