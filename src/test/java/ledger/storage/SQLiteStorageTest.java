/*
 * Exercises SQLiteStorage directly in a temporary folder. Four entries are logged, then each kind
 * of query is checked for which rows it returns and that they come newest first. deleteOlderThan
 * is checked for its count and the rows left behind. The storage is set up with init before use
 * and closed at the end.
 */
package ledger.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import ledger.core.LogEntry;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteStorageTest {
    private static final String OVERWORLD = "minecraft:overworld";

    private static List<String> names(List<LogEntry> entries) {
        return entries.stream().map(LogEntry::getPlayerName).toList();
    }

    @Test
    void queriesByPositionRadiusPlayerAndTimeNewestFirstAndDeleteOlderThan(@TempDir Path dir) throws Exception {
        SQLiteStorage storage = new SQLiteStorage(dir);
        storage.init();
        long now = System.currentTimeMillis();
        Object[][] rows = {
            {"here", now - 1000, "a", OVERWORLD, new BlockPos(0, 64, 0)},
            {"near", now - 500, "b", OVERWORLD, new BlockPos(3, 58, -3)},
            {"nether", now - 100_000, "a", "minecraft:the_nether", new BlockPos(0, 64, 0)},
            {"far", now, "a", OVERWORLD, new BlockPos(4, 64, 0)},
        };
        for (Object[] r : rows) {
            storage.log(new LogEntry((long) r[1], LogEntry.ActionType.BLOCK_BREAK, (String) r[2], (String) r[0], (String) r[3],
                    (BlockPos) r[4], "minecraft:stone", null));
        }
        // This polls up to 500 times, 20 ms apart (about 10 s), until all four rows can be read
        // back.
        for (int i = 0; i < 500 && storage.queryTimeRange(0, Long.MAX_VALUE, 10).size() < rows.length; i++) Thread.sleep(20);

        assertEquals(List.of("here"), names(storage.queryPosition(new BlockPos(0, 64, 0), OVERWORLD, 10)));
        // near at 3,58,-3 is 3 away from 0,61,0 on each axis, about 5.2 in a straight line, yet it
        // is expected within radius 3. far at x 4 is outside, and nether is in another world.
        assertEquals(List.of("near", "here"), names(storage.queryRadius(new BlockPos(0, 61, 0), OVERWORLD, 3, 10)));
        // Player a's entries come newest first: far (now), here (now - 1000), nether (now -
        // 100,000). A limit of 1 keeps only far.
        assertEquals(List.of("far", "here", "nether"), names(storage.queryPlayer("a", 10)));
        assertEquals(List.of("far"), names(storage.queryPlayer("a", 1)));
        // Both ends are included: here at exactly now - 1000 and near at exactly now - 500.
        assertEquals(List.of("near", "here"), names(storage.queryTimeRange(now - 1000, now - 500, 10)));

        // Only nether is deleted. here, exactly at the cutoff, stays, so only entries strictly
        // older are removed.
        assertEquals(1, storage.deleteOlderThan(now - 1000));
        assertEquals(List.of("far", "near", "here"), names(storage.queryTimeRange(0, Long.MAX_VALUE, 10)));
        storage.close();
    }
}
