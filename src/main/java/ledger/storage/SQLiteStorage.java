package ledger.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ledger.core.LogEntry;

import net.minecraft.core.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLiteStorage implements ILogStorage {
    private static final Logger LOGGER = LogManager.getLogger("ledger");
    private final Path dbFile;
    /**
     * Single connection shared by the executor thread and callers; opened in init and closed in
     * close.
     */
    private Connection connection;
    private boolean ready = false;
    /**
     * One worker keeps queued inserts in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SQLiteStorage(Path dataDir) {
        this.dbFile = dataDir.resolve("ledger.db");
    }

    @Override
    public void init() throws Exception {
        try {
            Files.createDirectories(dbFile.getParent());
            LOGGER.info("Initializing SQLite storage at: {}", dbFile);

            // Loads and instantiates the driver through this class's own class loader and calls
            // connect on that instance directly, so the driver is never looked up through
            // DriverManager.
            Class<?> driverClass = Class.forName("org.sqlite.JDBC", true,
                    SQLiteStorage.class.getClassLoader());

            Driver driver = (Driver) driverClass.getDeclaredConstructor().newInstance();

            connection = driver.connect("jdbc:sqlite:" + dbFile.toAbsolutePath(), new Properties());

            if (connection == null) {
                throw new Exception("Driver.connect returned null — URL not recognized");
            }

            // WAL journal mode and performance pragmas
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("PRAGMA journal_mode=WAL");
                stmt.execute("PRAGMA synchronous=NORMAL");
                stmt.execute("PRAGMA cache_size=10000");      // Increase cache size
                stmt.execute("PRAGMA temp_store=MEMORY");     // Store temp tables in RAM
            }

            // Table setup needs the open connection; a failure here throws out of init with ready
            // still false.
            createTable();
            ready = true;
            LOGGER.info("SQLite storage initialized successfully");
        } catch (Exception e) {
            LOGGER.error("Failed to initialize SQLite storage", e);
            throw e;
        }
    }

    /**
     * IF NOT EXISTS makes each statement a no-op on an existing database, so init works against a
     * file created earlier.
     */
    private void createTable() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS logs (
                        id          INTEGER PRIMARY KEY AUTOINCREMENT,
                        timestamp   INTEGER NOT NULL,
                        action_type TEXT    NOT NULL,
                        player_uuid TEXT    NOT NULL,
                        player_name TEXT    NOT NULL,
                        world       TEXT    NOT NULL,
                        pos_x       INTEGER NOT NULL,
                        pos_y       INTEGER NOT NULL,
                        pos_z       INTEGER NOT NULL,
                        block_state TEXT,
                        extra_data  TEXT
                    )
                """);
            // idx_pos serves exact-position lookups in its column order, idx_player the player
            // filter, and idx_time the timestamp ordering and ranges.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_pos    ON logs (world, pos_x, pos_y, pos_z)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_player ON logs (player_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_time   ON logs (timestamp)");
        }
    }

    @Override
    public void log(LogEntry entry) {
        // Returns immediately; the insert runs later on the executor thread, and a failure is only
        // logged, so the caller never learns that the entry was lost.
        executor.submit(() -> {
            if (!ready) return;
            try {
                String sql = """
                    INSERT INTO logs
                        (timestamp, action_type, player_uuid, player_name, world,
                         pos_x, pos_y, pos_z, block_state, extra_data)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setLong(1,   entry.getTimestamp());
                    // Stored as the enum constant's name, which mapRow turns back into the
                    // constant with valueOf.
                    ps.setString(2, entry.getActionType().name());
                    ps.setString(3, entry.getPlayerUuid());
                    ps.setString(4, entry.getPlayerName());
                    ps.setString(5, entry.getWorld());
                    // Columns 6 to 8 take the position's m_123341_, m_123342_ and m_123343_ values
                    // in that order, as mapRow reads them back.
                    ps.setInt(6,    entry.getPos().m_123341_());
                    ps.setInt(7,    entry.getPos().m_123342_());
                    ps.setInt(8,    entry.getPos().m_123343_());
                    ps.setString(9, entry.getBlockState());
                    ps.setString(10,entry.getExtraData());
                    ps.executeUpdate();
                }
            } catch (Exception e) {
                LOGGER.error("Failed to log entry", e);
            }
        });
    }

    /**
     * Inserts the given entries in batches on the caller's thread with autocommit off; does
     * nothing when not ready or when the list is empty.
     */
    public void migrateFromJson(List<LogEntry> entries) throws SQLException {
        if (!ready || entries.isEmpty()) return;
        LOGGER.info("Migrating {} entries from JSON to SQLite...", entries.size());
        try {
            connection.setAutoCommit(false);
            String sql = """
                INSERT INTO logs
                    (timestamp, action_type, player_uuid, player_name, world,
                     pos_x, pos_y, pos_z, block_state, extra_data)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                int count = 0;
                for (LogEntry entry : entries) {
                    ps.setLong(1,   entry.getTimestamp());
                    ps.setString(2, entry.getActionType().name());
                    ps.setString(3, entry.getPlayerUuid());
                    ps.setString(4, entry.getPlayerName());
                    ps.setString(5, entry.getWorld());
                    ps.setInt(6,    entry.getPos().m_123341_());
                    ps.setInt(7,    entry.getPos().m_123342_());
                    ps.setInt(8,    entry.getPos().m_123343_());
                    ps.setString(9, entry.getBlockState());
                    ps.setString(10,entry.getExtraData());
                    ps.addBatch();
                    count++;
                    if (count % 500 == 0) { // Flush and commit every 500 rows
                        ps.executeBatch();
                        connection.commit();
                        LOGGER.info("Migrated {}/{} entries...", count, entries.size());
                    }
                }
                // Sends and commits the remainder: 1250 entries commit at 500 and 1000, then the
                // last 250 here.
                ps.executeBatch();
                connection.commit();
            }
            // Restores autocommit so later single inserts from log commit one by one.
            connection.setAutoCommit(true);
            LOGGER.info("Migration complete — {} entries inserted", entries.size());
        } catch (Exception e) {
            LOGGER.error("Migration failed", e);
            // Rollback only undoes the batch not yet committed; earlier 500-row commits stay in
            // the table.
            try { connection.rollback(); connection.setAutoCommit(true); } catch (Exception ignored) {}
            throw e; // the caller keeps ledger.json
        }
    }

    @Override
    public List<LogEntry> queryPosition(BlockPos pos, String world, int limit) {
        if (!ready) return new ArrayList<>();
        // Exact match on world and all three coordinates, newest first.
        String sql = """
            SELECT * FROM logs
            WHERE world = ? AND pos_x = ? AND pos_y = ? AND pos_z = ?
            ORDER BY timestamp DESC LIMIT ?
        """;
        return runQuery(sql, ps -> {
            ps.setString(1, world);
            ps.setInt(2, pos.m_123341_());
            ps.setInt(3, pos.m_123342_());
            ps.setInt(4, pos.m_123343_());
            ps.setInt(5, limit);
        });
    }

    @Override
    public List<LogEntry> queryRadius(BlockPos center, String world, int radius, int limit) {
        if (!ready) return new ArrayList<>();
        // Filters a box, not a sphere: each coordinate must lie within radius of the center,
        // bounds inclusive, e.g. center value 100 and radius 5 select 95 through 105.
        String sql = """
            SELECT * FROM logs
            WHERE world = ?
              AND pos_x BETWEEN ? AND ?
              AND pos_y BETWEEN ? AND ?
              AND pos_z BETWEEN ? AND ?
            ORDER BY timestamp DESC LIMIT ?
        """;
        return runQuery(sql, ps -> {
            ps.setString(1, world);
            ps.setInt(2, center.m_123341_() - radius);
            ps.setInt(3, center.m_123341_() + radius);
            ps.setInt(4, center.m_123342_() - radius);
            ps.setInt(5, center.m_123342_() + radius);
            ps.setInt(6, center.m_123343_() - radius);
            ps.setInt(7, center.m_123343_() + radius);
            ps.setInt(8, limit);
        });
    }

    @Override
    public List<LogEntry> queryPlayer(String playerUuid, int limit) {
        if (!ready) return new ArrayList<>();
        String sql = "SELECT * FROM logs WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT ?";
        return runQuery(sql, ps -> {
            ps.setString(1, playerUuid);
            ps.setInt(2, limit);
        });
    }

    @Override
    public List<LogEntry> queryTimeRange(long startTime, long endTime, int limit) {
        if (!ready) return new ArrayList<>();
        // BETWEEN includes both ends, as in the JSON store.
        String sql = "SELECT * FROM logs WHERE timestamp BETWEEN ? AND ? ORDER BY timestamp DESC LIMIT ?";
        return runQuery(sql, ps -> {
            ps.setLong(1, startTime);
            ps.setLong(2, endTime);
            ps.setInt(3, limit);
        });
    }

    @Override
    public int deleteOlderThan(long cutoffTime) {
        if (!ready) return 0;
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM logs WHERE timestamp < ?")) {
                ps.setLong(1, cutoffTime);
                int deleted = ps.executeUpdate();
                // VACUUM rewrites the whole database file, so it runs only when rows were actually
                // removed.
                if (deleted > 0) {
                    // VACUUM to reclaim disk space after deleting rows
                    try (Statement stmt = connection.createStatement()) {
                        stmt.execute("VACUUM");
                    }
                    LOGGER.info("Deleted {} old log entries", deleted);
                }
                return deleted;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to delete old entries", e);
            // Errors are logged and reported as 0 deleted.
            return 0;
        }
    }

    /**
     * Prepares the SQL, lets the setter bind its parameters and maps each row in order; on any
     * error it logs and returns the rows mapped so far, possibly none.
     */
    private List<LogEntry> runQuery(String sql, StatementSetter setter) {
        List<LogEntry> results = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            setter.set(ps);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Query failed", e);
        }
        return results;
    }

    /**
     * Reads columns by name, so the column order of SELECT * doesn't matter; valueOf throws for an
     * action_type name the enum lacks, which runQuery catches.
     */
    private LogEntry mapRow(ResultSet rs) throws SQLException {
        return new LogEntry(
                rs.getLong("timestamp"),
                LogEntry.ActionType.valueOf(rs.getString("action_type")),
                rs.getString("player_uuid"),
                rs.getString("player_name"),
                rs.getString("world"),
                new BlockPos(rs.getInt("pos_x"), rs.getInt("pos_y"), rs.getInt("pos_z")),
                rs.getString("block_state"),
                rs.getString("extra_data")
        );
    }

    @Override
    public void close() {
        try {
            LOGGER.info("Shutting down SQLite storage...");
            // Waits up to 5 s for queued inserts before closing the connection; any still queued
            // when shutdownNow is called never run.
            executor.shutdown();
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
            ready = false;
            LOGGER.info("SQLite storage closed successfully");
        } catch (Exception e) {
            LOGGER.error("Error closing SQLite storage", e);
        }
    }

    @Override
    public boolean isReady() { return ready; }

    /**
     * Works like a consumer of PreparedStatement but may throw SQLException, so the binding
     * lambdas need no try blocks.
     */
    @FunctionalInterface
    private interface StatementSetter {
        void set(PreparedStatement ps) throws SQLException;
    }
}
