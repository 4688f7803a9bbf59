/*
 * Keeps log entries in memory and persists them as a pretty-printed JSON array in ledger.json
 * under the data directory. init must run first: it loads the file, fills the entry list and
 * builds a per-world index keyed by packed chunk coordinates, then sets ready, which log,
 * deleteOlderThan and the queries check. Writes from log are queued on one background thread that
 * appends to the list and index, clears the query cache and saves when the size reaches a multiple
 * of ten. close drains that queue before a final save. Radius queries use the index and a
 * short-lived cache, while the other queries scan a copy of the full list.
 */
package ledger.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ledger.core.LogEntry;

import net.minecraft.core.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonStorage implements ILogStorage {
    private static final Logger LOGGER = LogManager.getLogger("ledger");
    private final Path dataDir;
    private final Path logFile;
    private final Gson gson;
    /**
     * Single worker thread, so log tasks run one at a time in submission order and their appends,
     * index updates and periodic saves never overlap one another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Every access goes through the wrapper's lock; deleteOlderThan takes the same lock explicitly
     * so its filter, clear and refill act as one step.
     */
    private final List<LogEntry> entries = Collections.synchronizedList(new ArrayList<>());
    /**
     * Becomes true only after init finishes loading and false again in close; while false, log
     * drops entries and the queries return empty lists.
     */
    private boolean ready = false;

    /**
     * Maps world name to packed chunk key to the entries in that chunk. It is filled one entry at
     * a time and rebuilt from scratch after deletions, and only queryRadius reads it.
     */
    private final Map<String, Map<Long, List<LogEntry>>> spatialIndex = new ConcurrentHashMap<>();
    /**
     * Holds radius-query results under a key built from world, center, radius and limit. It is
     * cleared whenever entries are added or deleted, and an entry also lapses after CACHE_TTL_MS.
     */
    private final Map<String, CachedQuery> queryCache = new ConcurrentHashMap<>();
    /**
     * Soft bound: cacheQuery prunes only once the map already holds more than this many keys.
     */
    private static final int MAX_CACHE_SIZE = 50;
    private static final long CACHE_TTL_MS = 30000; // 30 seconds

    public JsonStorage(Path dataDir) {
        this.dataDir = dataDir;
        this.logFile = dataDir.resolve("ledger.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    @Override
    public void init() throws Exception {
        try {
            Files.createDirectories(dataDir);
            LOGGER.info("Initializing JSON storage at: {}", logFile);

            // A missing file is a normal first start, but a file that fails to read or parse makes
            // init throw and leaves ready false.
            if (Files.exists(logFile)) {
                loadFromFile();
            } else {
                LOGGER.info("No existing log file, starting fresh");
            }

            ready = true;
            LOGGER.info("JSON storage initialized successfully with {} entries", entries.size());
        } catch (Exception e) {
            LOGGER.error("Failed to initialize JSON storage", e);
            throw e;
        }
    }

    private void loadFromFile() throws Exception {
        try (Reader reader = Files.newBufferedReader(logFile)) {
            Type listType = new TypeToken<ArrayList<LogEntry>>(){}.getType();
            // Gson returns null for an empty file, which leaves the store empty instead of
            // failing.
            List<LogEntry> loaded = gson.fromJson(reader, listType);

            if (loaded != null) {
                entries.addAll(loaded);

                for (LogEntry entry : loaded) {
                    addToSpatialIndex(entry);
                }

                LOGGER.info("Loaded {} entries from disk and built spatial index", entries.size());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load log file, leaving it as it is", e);
            throw e;
        }
    }

    private void saveToFile() {
        try {
            // Writes to a sibling temp file and then moves it over ledger.json atomically, so a
            // crash mid-write leaves the previous file whole instead of a truncated one.
            Path tempFile = logFile.getParent().resolve("ledger.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tempFile)) {
                gson.toJson(new ArrayList<>(entries), writer); // a copy: the list is locked while it is taken
            }
            Files.move(tempFile, logFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            LOGGER.debug("Saved {} entries to disk", entries.size());
        } catch (Exception e) {
            // Save failures are only logged; the entries stay in memory and the next save writes
            // the whole list again.
            LOGGER.error("Failed to save log file", e);
        }
    }

    @Override
    public void log(LogEntry entry) {
        // Returns at once and the entry is stored later on the executor thread, so a query made
        // right after log may not see it yet.
        CompletableFuture.runAsync(() -> {
            if (!ready) {
                LOGGER.warn("Storage not ready, skipping log");
                return;
            }

            entries.add(entry);
            addToSpatialIndex(entry);
            queryCache.clear();

            // Saves when the list size is a multiple of ten, e.g. at sizes 10, 20 and 30; newer
            // entries reach disk only through a later save, deleteOlderThan or close.
            if (entries.size() % 10 == 0) {
                saveToFile();
            }

            LOGGER.debug("Logged entry for player {}", entry.getPlayerName());
        }, executor);
    }

    /**
     * Runs on the caller's thread and keeps entries whose timestamp is at or after the cutoff,
     * e.g. cutoff 1000 keeps 1000 and 1500 and removes 999. Returns the number removed and changes
     * nothing when that is zero.
     */
    public int deleteOlderThan(long cutoffTime) {
        if (!ready) return 0;

        synchronized (entries) {
            int before = entries.size();
            List<LogEntry> toKeep = entries.stream()
                    .filter(e -> e.getTimestamp() >= cutoffTime)
                    .collect(Collectors.toList());

            int removed = before - toKeep.size();

            if (removed > 0) {
                entries.clear();
                entries.addAll(toKeep);

                // The index has no per-entry removal, so it is rebuilt from the kept entries.
                spatialIndex.clear();
                for (LogEntry entry : entries) {
                    addToSpatialIndex(entry);
                }

                queryCache.clear();
                saveToFile();

                LOGGER.info("Deleted {} log entries older than cutoff, {} entries remain",
                        removed, entries.size());
            }

            return removed;
        }
    }

    /**
     * Creates the world map and chunk list on first use; the copy-on-write list lets queryRadius
     * iterate a chunk while log appends to it.
     */
    private void addToSpatialIndex(LogEntry entry) {
        String world = entry.getWorld();
        BlockPos pos = entry.getPos();

        long spatialKey = getSpatialKey(pos);

        spatialIndex
                .computeIfAbsent(world, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(spatialKey, k -> new CopyOnWriteArrayList<>())
                .add(entry);
    }

    /**
     * Shifts each of the m_123341_, m_123342_ and m_123343_ values right by 4, which rounds toward
     * negative infinity, so 37 gives chunk 2 and -1 gives chunk -1. Each chunk value is cut to its
     * low 21 bits and packed into bits 42-62, 21-41 and 0-20, so -1 is stored as 0x1FFFFF.
     */
    private long getSpatialKey(BlockPos pos) {
        int chunkX = pos.m_123341_() >> 4;
        int chunkY = pos.m_123342_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;

        return ((long)(chunkX & 0x1FFFFF) << 42) |
                ((long)(chunkY & 0x1FFFFF) << 21) |
                ((long)(chunkZ & 0x1FFFFF));
    }

    @Override
    public List<LogEntry> queryPosition(BlockPos pos, String world, int limit) {
        if (!ready) return new ArrayList<>();

        // Linear scan over a snapshot of all entries with an exactly equal position and world,
        // newest first, cut to limit.
        return new ArrayList<>(entries).stream()
                .filter(e -> e.getPos().equals(pos) && e.getWorld().equals(world))
                .sorted(Comparator.comparingLong(LogEntry::getTimestamp).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    @Override
    public List<LogEntry> queryRadius(BlockPos center, String world, int radius, int limit) {
        if (!ready) return new ArrayList<>();

        // The key includes limit, so the same area asked for with a different limit is computed
        // and cached separately.
        String cacheKey = "radius_" + world + "_" + center.m_123344_() + "_" + radius + "_" + limit;
        CachedQuery cached = queryCache.get(cacheKey);
        if (cached != null && !cached.isExpired()) {
            // A hit returns the stored list itself, valid for up to 30000 ms after it was cached.
            return cached.results;
        }

        List<LogEntry> results = new ArrayList<>();

        Map<Long, List<LogEntry>> worldIndex = spatialIndex.get(world);
        if (worldIndex == null) {
            return results;
        }

        int radiusSquared = radius * radius;

        // Adds one chunk of margin on each side, covering centers near a chunk edge: radius 20
        // gives 20 >> 4 = 1, plus 1 = 2, so 5 x 5 x 5 = 125 chunk keys are looked up.
        int chunkRadius = (radius >> 4) + 1;
        int centerChunkX = center.m_123341_() >> 4;
        int centerChunkY = center.m_123342_() >> 4;
        int centerChunkZ = center.m_123343_() >> 4;

        for (int cx = centerChunkX - chunkRadius; cx <= centerChunkX + chunkRadius; cx++) {
            for (int cy = centerChunkY - chunkRadius; cy <= centerChunkY + chunkRadius; cy++) {
                for (int cz = centerChunkZ - chunkRadius; cz <= centerChunkZ + chunkRadius; cz++) {
                    // Same packing as getSpatialKey, so these keys match the ones
                    // addToSpatialIndex stored.
                    long spatialKey = ((long)(cx & 0x1FFFFF) << 42) |
                            ((long)(cy & 0x1FFFFF) << 21) |
                            ((long)(cz & 0x1FFFFF));

                    List<LogEntry> chunkEntries = worldIndex.get(spatialKey);
                    if (chunkEntries != null) {
                        for (LogEntry entry : chunkEntries) {
                            // Keeps entries whose m_123331_ against the center is at most radius
                            // squared, e.g. 400 for radius 20.
                            if (entry.getPos().m_123331_(center) <= radiusSquared) {
                                results.add(entry);
                            }
                        }
                    }
                }
            }
        }

        // Sorts newest first before cutting, so the limit keeps the most recent matches.
        results.sort(Comparator.comparingLong(LogEntry::getTimestamp).reversed());
        if (results.size() > limit) {
            results = results.subList(0, limit);
        }

        cacheQuery(cacheKey, results);
        return results;
    }

    @Override
    public List<LogEntry> queryPlayer(String playerUuid, int limit) {
        if (!ready) return new ArrayList<>();

        // Full scan; entries whose uuid is null never match because equals is called on the
        // argument.
        return new ArrayList<>(entries).stream()
                .filter(e -> playerUuid.equals(e.getPlayerUuid()))
                .sorted(Comparator.comparingLong(LogEntry::getTimestamp).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    @Override
    public List<LogEntry> queryTimeRange(long startTime, long endTime, int limit) {
        if (!ready) return new ArrayList<>();

        // Both bounds are inclusive.
        return new ArrayList<>(entries).stream()
                .filter(e -> e.getTimestamp() >= startTime && e.getTimestamp() <= endTime)
                .sorted(Comparator.comparingLong(LogEntry::getTimestamp).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Prunes only when the map already holds more than MAX_CACHE_SIZE keys: first the expired
     * ones, then everything if it is still over. E.g. at 51 keys with none expired, all are
     * dropped before the new one is added.
     */
    private void cacheQuery(String key, List<LogEntry> results) {
        if (queryCache.size() > MAX_CACHE_SIZE) {
            queryCache.entrySet().removeIf(e -> e.getValue().isExpired());

            if (queryCache.size() > MAX_CACHE_SIZE) {
                queryCache.clear();
            }
        }

        queryCache.put(key, new CachedQuery(results));
    }

    @Override
    public void close() {
        try {
            LOGGER.info("Shutting down JSON storage...");
            // Waits up to 5 s for queued log tasks, so their entries are in the list before the
            // final save.
            executor.shutdown();
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.warn("Executor did not terminate in time");
                executor.shutdownNow();
            }
            saveToFile();
            ready = false;
            LOGGER.info("JSON storage closed successfully");
        } catch (Exception e) {
            LOGGER.error("Error closing JSON storage", e);
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Snapshot of one radius result with its creation time; the constructor copies the list, so
     * later changes to the caller's list don't reach it.
     */
    private static class CachedQuery {
        final List<LogEntry> results;
        final long timestamp;

        CachedQuery(List<LogEntry> results) {
            this.results = new ArrayList<>(results);
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Expires only once strictly more than 30000 ms have passed.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > CACHE_TTL_MS;
        }
    }
}
