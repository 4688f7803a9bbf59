/*
 * Keeps one process-wide store for action logs and routes every write through it. init() opens
 * SQLite storage in the given folder. If an old ledger.json is found, init() copies its entries
 * into SQLite and deletes the file. log() forwards entries only after a successful init and emits
 * a throttled warning otherwise. shutdown() closes the store and clears the ready state, so init()
 * must run again before logging resumes.
 */
package ledger.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ledger.storage.ILogStorage;
import ledger.storage.JsonStorage;
import ledger.storage.SQLiteStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LedgerManager {
    
    private static final Logger LOGGER = LogManager.getLogger("ledger");
    /**
     * Created on the first getInstance call and never replaced afterwards; shutdown leaves the
     * same object in place for a later init.
     */
    private static LedgerManager instance;
    
    private ILogStorage storage;
    /**
     * Set only when init finishes without an exception and cleared by shutdown; log() requires
     * both this flag and a non-null storage.
     */
    private boolean ready = false;
    /**
     * Millisecond time of the last "not ready" warning; starting at 0 means the first failed log
     * call always warns.
     */
    private long lastWarnTime = 0;
    
    private LedgerManager() {
    }
    
    public static LedgerManager getInstance() {
        if (instance == null) {
            instance = new LedgerManager();
        }
        return instance;
    }
    
    public void init(Path dataDir) {
        try {
            LOGGER.info("Initializing Ledger system...");

            // Always use SQLite
            SQLiteStorage sqliteStorage = new SQLiteStorage(dataDir);
            sqliteStorage.init();
            // Assigned only after SQLite init succeeds, so a failing init never leaves a
            // half-initialised store here.
            this.storage = sqliteStorage;

            // Migrate old ledger.json if it exists
            Path jsonFile = dataDir.resolve("ledger.json");
            if (Files.exists(jsonFile)) {
                LOGGER.info("Found old ledger.json — starting migration to SQLite...");
                // Migration errors are caught here rather than by the outer catch, so a failed
                // migration still lets the SQLite store become ready.
                try {
                    JsonStorage jsonStorage = new JsonStorage(dataDir);
                    jsonStorage.init();
                    // A time range from 0 to Long.MAX_VALUE with a limit of Integer.MAX_VALUE
                    // reads every stored entry with no practical cap.
                    List<LogEntry> oldEntries = jsonStorage.queryTimeRange(0, Long.MAX_VALUE, Integer.MAX_VALUE);
                    jsonStorage.close();

                    if (!oldEntries.isEmpty()) {
                        sqliteStorage.migrateFromJson(oldEntries);
                    }

                    // Only delete AFTER migration confirmed OK
                    Files.delete(jsonFile);
                    LOGGER.info("Migration done — ledger.json deleted");
                } catch (Exception e) {
                    LOGGER.error("Migration failed — ledger.json was NOT deleted, data is safe", e);
                }
            }

            this.ready = true;
            LOGGER.info("Ledger system initialized successfully!");
        } catch (Exception e) {
            LOGGER.error("Failed to initialize ledger system", e);
            this.ready = false;
        }
    }
    
    /**
     * Example: if storage is not ready and calls arrive at 20,000, 25,000 and 31,000 ms, the first
     * call warns. The second is silent because 5,000 is not above 10,000. The third warns because
     * 11,000 is.
     */
    public void log(LogEntry entry) {
        if (storage != null && ready) {
            storage.log(entry);
        } else {
            // Don't spam logs - only warn once every 10 seconds
            long now = System.currentTimeMillis();
            if (now - lastWarnTime > 10000) {
                LOGGER.warn("Cannot log - storage not ready");
                lastWarnTime = now;
            }
        }
    }
    
    public ILogStorage getStorage() {
        return storage;
    }
    
    /**
     * Stricter than the check in log(), because it also asks the storage object whether it is
     * ready.
     */
    public boolean isReady() {
        return ready && storage != null && storage.isReady();
    }
    
    /**
     * Safe to call more than once: the null check skips close() on the second call, and later
     * log() calls fall into the warning branch.
     */
    public void shutdown() {
        LOGGER.info("Shutting down Ledger system...");
        if (storage != null) {
            storage.close();
            storage = null;
        }
        ready = false;
        LOGGER.info("Ledger system shutdown complete");
    }
}
