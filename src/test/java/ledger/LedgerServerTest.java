/*
 * Starts the mod on a server over a temporary world folder and checks its life cycle: the database
 * file and manager readiness across start and stop, config values with a range check, moving an
 * older JSON log into SQLite at start, pruning by retention, and who may run the ledger command.
 * Each test calls start from ServerTestBase, sometimes with TOML text for the server config, then
 * works through console lines and LedgerManager's shared instance.
 */
package ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import ledger.core.LedgerManager;
import ledger.core.LogEntry;
import ledger.storage.ILogStorage;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class LedgerServerTest extends ServerTestBase {
    /**
     * One day in milliseconds. The long first factor matters: 31 * DAY is 2,678,400,000, which
     * would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    void startOpensTheDatabaseAndStopClosesIt() throws Exception {
        start(null);
        assertTrue(Files.exists(world.resolve("ledger/ledger.db")));
        assertTrue(LedgerManager.getInstance().isReady());
        // The storage is held in a local so the same object can still be checked after stop.
        ILogStorage storage = LedgerManager.getInstance().getStorage();

        // For stop, runLine returns false here, so this line calls runLine directly instead of
        // run, which asserts that the result is true.
        assertFalse(server.runLine("stop"));
        assertFalse(storage.isReady());
        assertFalse(LedgerManager.getInstance().isReady());
    }

    @Test
    void configFileChangesAValueAndOneOutOfRangeKeepsItsDefault() throws Exception {
        // A pageSize of 12 is taken as given. A maxSearchRadius of 0 is outside its allowed range,
        // so the default of 500 stays.
        start("[inspect]\npageSize = 12\n[search]\nmaxSearchRadius = 0\n");
        assertEquals(12, LedgerConfig.PAGE_SIZE.get());
        assertEquals(500, LedgerConfig.MAX_SEARCH_RADIUS.get());
    }

    @Test
    void oldJsonLogIsMovedIntoSqliteAndDeleted() throws Exception {
        Files.createDirectories(world.resolve("ledger"));
        // The timestamp is one second ago, well inside any retention. The three pos fields carry
        // 1, 2 and 3, which the query at BlockPos(1, 2, 3) below must find.
        Files.writeString(world.resolve("ledger/ledger.json"), "[{\"timestamp\": " + (System.currentTimeMillis() - 1000)
                + ", \"actionType\": \"BLOCK_BREAK\", \"playerUuid\": \"u1\", \"playerName\": \"Oldtimer\","
                + " \"world\": \"minecraft:overworld\", \"pos\": {\"f_123285_\": 1, \"f_123286_\": 2, \"f_123289_\": 3},"
                + " \"blockState\": \"minecraft:stone\"}]");
        start(null);

        assertFalse(Files.exists(world.resolve("ledger/ledger.json")));
        List<LogEntry> moved = LedgerManager.getInstance().getStorage().queryPosition(new BlockPos(1, 2, 3), "minecraft:overworld", 10);
        assertEquals(1, moved.size());
        assertEquals("Oldtimer", moved.get(0).getPlayerName());
        assertEquals("minecraft:stone", moved.get(0).getBlockState());
    }

    @Test
    void aJsonLogThatCannotBeReadIsKeptAndTheServerStarts() throws Exception {
        Files.createDirectories(world.resolve("ledger"));
        // The text stops in the middle of an object, so it cannot be parsed. Start must still
        // succeed and leave the file byte for byte as written.
        String cutShort = "[{\"timestamp\": 1, \"actionType\": \"BLOCK_BREAK\", \"playerUuid\": \"u1\"";
        Files.writeString(world.resolve("ledger/ledger.json"), cutShort);
        start(null);

        assertTrue(LedgerManager.getInstance().isReady());
        assertEquals(cutShort, Files.readString(world.resolve("ledger/ledger.json")));
    }

    @Test
    void entriesOlderThanTheRetentionAreDeletedAtStart() throws Exception {
        start("[general]\nlogRetentionDays = 30\n");
        long now = System.currentTimeMillis();
        // With a 30-day retention, the 31-day-old entry is past the cutoff and the 29-day-old one
        // is not.
        for (long age : new long[] {31 * DAY, 29 * DAY}) {
            LedgerManager.getInstance().log(new LogEntry(now - age, LogEntry.ActionType.BLOCK_BREAK, "u1", "Oldtimer",
                    "minecraft:overworld", new BlockPos(0, 0, 0), "minecraft:stone", null));
        }
        // This polls until both rows are visible before stopping, so the second start prunes rows
        // that are actually stored.
        logged(2);
        server.runLine("stop");

        // Pruning happens at start, so only the entry at now - 29 * DAY survives the restart.
        start("[general]\nlogRetentionDays = 30\n");
        List<LogEntry> kept = all();
        assertEquals(1, kept.size());
        assertEquals(now - 29 * DAY, kept.get(0).getTimestamp());
    }

    @Test
    void onlyOperatorsHaveLedgerAndTheConsoleIsToldPlayersOnly() throws Exception {
        start(null);
        // The first line comes from a player named Newbie who was never opped. The second has no
        // name, so it comes from the console.
        run("Newbie /ledger inspect", "/ledger inspect");
        // A non-operator gets the unknown-command reply. The console reaches the command but is
        // refused because it is not a player.
        said("[to Newbie] Unknown or incomplete command");
        assertTrue(out.contains("Players only"), out.toString());
    }
}
