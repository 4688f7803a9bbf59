/*
 * Declares the contract for a log store: setup and shutdown, a readiness check, writing entries,
 * capped queries by position, radius, player or time range, and age-based deletion.
 */
package ledger.storage;

import java.util.List;

import ledger.core.LogEntry;

import net.minecraft.core.BlockPos;

public interface ILogStorage {
    /**
     * Declared to throw any checked exception, so callers must handle a failed setup.
     */
    void init() throws Exception;
    void log(LogEntry entry);
    List<LogEntry> queryPosition(BlockPos pos, String world, int maxResults);
    List<LogEntry> queryRadius(BlockPos center, String world, int radius, int maxResults);
    List<LogEntry> queryPlayer(String playerUuid, int maxResults);
    List<LogEntry> queryTimeRange(long startTime, long endTime, int maxResults);
    int deleteOlderThan(long cutoffTime);
    void close();
    boolean isReady();
}
