/*
 * Drives the ledger commands through console lines acting as players: inspect with a click, lookup
 * by radius, player searches with action and date filters, paging, and rollback with its preview,
 * confirm, cancel and status steps. World changes come from lines such as dispense, break, put and
 * take. Each test waits for their entries with logged or loggedUntil before issuing commands,
 * because the commands read from storage. slot reads chest contents and click replays a link a
 * reply offered. The last test calls InspectCommand.parseBlockState directly.
 */
package ledger.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import ledger.ServerTestBase;
import ledger.core.LedgerManager;
import ledger.core.LogEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class InspectCommandTest extends ServerTestBase {

    private String slot(int x, int y, int z, int slot) {
        // This casts the block entity at the position to Container. ItemStack's text is count then
        // id, for example "3 minecraft:gold_ingot", or "0 minecraft:air" for an empty slot.
        return ((Container) server.getLevel().m_7702_(new BlockPos(x, y, z))).getItem(slot).toString();
    }

    /** Runs the click command shown on the console line that contains the text, as a player who clicks it. */
    private void click(String player, String text) throws InterruptedException {
        String line = said(text);
        out.clear();
        // This takes the text after the last '[' and drops the final character. For "... [/ledger
        // page 2]" it runs "/ledger page 2" as that player, so the line must end with ']'. out is
        // cleared first so later checks see only the new replies.
        run(player + " " + line.substring(line.lastIndexOf('[') + 1, line.length() - 1));
    }

    @Test
    void inspectAndAClickShowTheBlocksHistoryAndPageMovesThroughIt() throws Exception {
        start(null);
        // This gives six entries: three dispensed stones and three breaks by different players.
        // The stone is put back before each break so each break has a block.
        run("op Ina", "dispense 0 64 0 stone", "Ann break 0 64 0", "dispense 0 64 0 stone", "Ben break 0 64 0",
                "dispense 0 64 0 stone", "Cat break 0 64 0");
        logged(6);
        run("Ina /ledger inspect", "Ina click 0 64 0");
        said("[to Ina] Ledger » Block 0, 64, 0 | 6 logs");
        // Five of the six logs appear on the first page and the sixth on page 2 of 2.
        assertEquals(5, out.stream().filter(l -> l.contains(" at 0,64,0 - Stone")).count(), out.toString());
        click("Ina", "Page 1/2");
        said("Page 2/2");
        assertEquals(1, out.stream().filter(l -> l.contains(" at 0,64,0 - Stone")).count(), out.toString());
    }

    @Test
    void lookupFindsTheEntriesAroundThePlayer() throws Exception {
        start(null);
        // Only the stone at 3,64,3 is expected within radius 10 of Lou; the one at 50,64,50 is
        // not.
        run("op Lou", "dispense 3 64 3 stone", "dispense 50 64 50 stone");
        logged(2);
        run("Lou /ledger lookup 10");
        said("Found 1 logs in radius 10");
        said("Dispenser at 3,64,3");
    }

    @Test
    void playerSearchFiltersByActionAndDatesAndShowsThePage() throws Exception {
        start(null);
        run("op Pia", "Pia place 10 64 0 dirt");
        // There are 13 entries in all: Pia's place, plus six dispenses and six breaks.
        for (int x = 0; x < 6; x++) run("dispense " + x + " 64 0 stone", "Pia break " + x + " 64 0");
        logged(13);
        String today = LocalDate.now().toString();
        // The break filter and today's dates keep Pia's six breaks and drop her place. The
        // trailing 2 asks for page 2, which exists because six logs fill two pages.
        run("Pia /ledger player Pia break from " + today + " to " + today + " 2");
        said("History for Pia [block break] [from " + today + "] [to " + today + "] | 6 logs");
        said("Page 2/2");
    }

    @Test
    void nextLinksOfKillAndContainerSearchesKeepTheirFilter() throws Exception {
        start(null);
        run("op Kit", "dispense 0 64 0 chest", "Kit open 0 64 0");
        // The entries are the chest, one open, six kills and six transactions, 14 in all, counted
        // once close records the container changes.
        for (int i = 0; i < 6; i++) run("Kit kill zombie", "Kit put " + i + " diamond 1");
        run("Kit close");
        logged(14);
        for (String filter : new String[] {"kill", "container"}) {
            out.clear();
            run("Kit /ledger player Kit " + filter);
            // This clicks the page-2 link for each filter. An "Unknown filter" reply would mean
            // the link's command did not carry the filter word through.
            click("Kit", "[/ledger player Kit " + filter + " 2]");
            said("Page 2/2");
            assertTrue(out.stream().noneMatch(l -> l.contains("Unknown filter")), out.toString());
        }
    }

    @Test
    void rollbackPreviewsThenRestoresBlocksWithTheirDataRemovesPlacedOnesAndRevertsItems() throws Exception {
        // Container break items are off, so breaking Bob's filled chest adds no item entries. That
        // keeps the count at 3 blocks (stone broken, dirt placed, chest broken) plus 1 item (the
        // diamonds).
        start("[events]\ntrackContainerBreakItems = false\n");
        run("op Rex", "dispense 0 64 0 chest", "Bob open 0 64 0", "Bob put 0 gold_ingot 3", "Bob close",
                "dispense 1 64 0 stone", "dispense 2 64 0 chest",
                "Rex break 1 64 0", "Rex place 3 64 0 dirt", "Rex break 0 64 0",
                "Rex open 2 64 0", "Rex put 0 diamond 5", "Rex close");
        loggedUntil(e -> e.getExtraData() != null && e.getExtraData().contains("diamond"));

        run("Rex /ledger rollback Rex from 1m");
        // The 300 ms wait gives the preview time to appear if it were sent off the server thread.
        // The next assertion shows it is not.
        Thread.sleep(300);
        assertTrue(out.stream().noneMatch(l -> l.contains("Rollback Preview")), "the preview is sent on the server thread, after a tick");
        tickUntil("Actions: 4 (3 blocks, 1 items)");
        // status right after confirm is expected to report a running rollback under the "Rollback
        // » " prefix.
        run("Rex /ledger rollback confirm", "Rex /ledger rollback status");
        said("Rollback » ");
        tickUntil("Rollback complete! Reverted 4 actions");
        // Reverting restores the broken stone, removes the placed dirt, and restores the chest
        // with Bob's three gold ingots in slot 0. It also takes Rex's five diamonds back out of
        // the other chest.
        assertEquals("minecraft:stone", blockAt(1, 64, 0));
        assertEquals("minecraft:air", blockAt(3, 64, 0));
        assertEquals("3 minecraft:gold_ingot", slot(0, 64, 0, 0));
        assertEquals("0 minecraft:air", slot(2, 64, 0, 0));

        out.clear();
        run("Rex /ledger rollback Rex from 1m");
        tickUntil("Rollback Preview");
        // Once the preview is cancelled, confirm finds nothing pending and status finds nothing
        // running.
        run("Rex /ledger rollback cancel", "Rex /ledger rollback confirm", "Rex /ledger rollback status");
        said("Rollback cancelled");
        said("No pending rollback.");
        said("No rollback currently running");
    }

    @Test
    void itemRollbackTakesAddedItemsFromTheirSlotOrAnotherAndPutsRemovedOnesBackOrWhereverTheyFit() throws Exception {
        start(null);
        // Four of Ivy's actions are reverted. At 0 she added diamonds, which are taken back out of
        // slot 0. At 2 she added emeralds that Bob moved to slot 3, so they are taken from slot 3.
        // At 4 she took gold, which goes back to slot 1. At 6 she took apples, but Bob's stone now
        // holds slot 1, so the apples land in slot 0.
        run("op Ivy", "dispense 0 64 0 chest", "dispense 2 64 0 chest", "dispense 4 64 0 chest", "dispense 6 64 0 chest",
                "Ivy open 0 64 0", "Ivy put 0 diamond 5", "Ivy close",
                "Ivy open 2 64 0", "Ivy put 0 emerald 4", "Ivy close", "Bob open 2 64 0", "Bob take 0 4", "Bob put 3 emerald 4", "Bob close",
                "Bob open 4 64 0", "Bob put 1 gold_ingot 2", "Bob close", "Ivy open 4 64 0", "Ivy take 1 2", "Ivy close",
                "Bob open 6 64 0", "Bob put 1 apple 2", "Bob close", "Ivy open 6 64 0", "Ivy take 1 2", "Ivy close",
                "Bob open 6 64 0", "Bob put 1 stone 1", "Bob close");
        loggedUntil(e -> e.getExtraData() != null && e.getExtraData().contains("minecraft:stone"));

        run("Ivy /ledger rollback Ivy from 1m");
        tickUntil("Rollback Preview");
        run("Ivy /ledger rollback confirm");
        tickUntil("Reverted 4 actions");
        assertEquals("0 minecraft:air", slot(0, 64, 0, 0));
        assertEquals("0 minecraft:air", slot(2, 64, 0, 3));
        assertEquals("2 minecraft:gold_ingot", slot(4, 64, 0, 1));
        assertEquals("2 minecraft:apple", slot(6, 64, 0, 0));
        assertEquals("1 minecraft:stone", slot(6, 64, 0, 1));
    }

    @Test
    void rollbackTimesAreSecondsMinutesHoursDaysOrADate() throws Exception {
        start(null);
        long now = System.currentTimeMillis();
        // The ages are 20 s, 3 min, 90 min, 20 h and 3 days. Each entry in times below reaches one
        // more of them: 30s reaches the first, 5m the second, and so on up to a date five days
        // back, which reaches all five.
        long[] ages = {20_000, 3 * 60_000, 90 * 60_000, 20 * 3_600_000L, 3 * 86_400_000L};
        for (int i = 0; i < ages.length; i++) {
            LedgerManager.getInstance().log(new LogEntry(now - ages[i], LogEntry.ActionType.BLOCK_BREAK, "u1", "Olaf",
                    "minecraft:overworld", new BlockPos(i, 64, 0), "minecraft:stone", null));
        }
        logged(ages.length);
        run("op Tim");
        String[] times = {"30s", "5m", "2h", "1d", LocalDate.now().minusDays(5).toString()};
        for (int i = 0; i < times.length; i++) {
            out.clear();
            run("Tim /ledger rollback Olaf from " + times[i]);
            tickUntil("Actions: " + (i + 1) + " (");
        }
        out.clear();
        // A to date of today still includes the newest entry, so all five actions are counted.
        run("Tim /ledger rollback Olaf from " + times[4] + " to " + LocalDate.now());
        tickUntil("Actions: 5 (");
        run("Tim /ledger rollback Olaf from soon");
        said("Invalid time: soon");
    }

    @Test
    void playerSearchFilterErrors() throws Exception {
        start(null);
        // The three errors are a word that is not a filter, a date with month 13 and day 40, and
        // "from" with nothing after it.
        run("op Fay", "Fay /ledger player Fay sideways", "Fay /ledger player Fay from 2026-13-40", "Fay /ledger player Fay place from");
        said("Unknown filter: sideways");
        said("Invalid date: 2026-13-40");
        said("Missing date after 'from'");
    }

    @Test
    void pagesOutsideTheResultsOrWithoutResultsAreRefused() throws Exception {
        start(null);
        // Pat asks for a page before any search, so there is nothing to page. Pam's lookup later
        // finds six entries on two pages, so page 3 is refused with the total of 2.
        run("op Pam", "op Pat", "Pat /ledger page 1");
        for (int x = 0; x < 6; x++) run("dispense " + x + " 64 0 stone");
        logged(6);
        run("Pam /ledger lookup 10", "Pam /ledger page 3");
        said("[to Pat] No results to page through");
        said("Page 3 does not exist. Total: 2");
    }

    @Test
    void parseBlockStateReadsBareIdsPropertiesAndTheBlockWrapper() {
        BlockState stairs = InspectCommand.parseBlockState("minecraft:oak_stairs[facing=east,half=top]");
        // A bare id takes the minecraft namespace.
        assertEquals("minecraft:stone", ForgeRegistries.BLOCKS.getKey(InspectCommand.parseBlockState("stone").m_60734_()).toString());
        assertEquals("Block{minecraft:oak_stairs}[facing=east,half=top]", stairs.toString());
        // The Block{...} wrapper, as produced by BlockState's text, parses back to the same state.
        assertEquals(stairs, InspectCommand.parseBlockState("Block{minecraft:oak_stairs}[facing=east,half=top]"));
        // Unknown property names are skipped rather than failing the parse.
        assertEquals(stairs, InspectCommand.parseBlockState("oak_stairs[facing=east,half=top,nonsense=1]"));
        // An unknown block gives null. minecraft:air gives a state for which m_60795_ holds.
        assertNull(InspectCommand.parseBlockState("minecraft:unobtainium"));
        assertTrue(InspectCommand.parseBlockState("minecraft:air").m_60795_());
    }
}
