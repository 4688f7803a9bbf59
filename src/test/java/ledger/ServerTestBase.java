package ledger;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ledger.core.LedgerManager;
import ledger.core.LogEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod in the stand-in server on a world in a temporary folder, through the console's line executor. */
public abstract class ServerTestBase {
    /**
     * JUnit makes a new folder for each test, so no two tests share a world.
     */
    @TempDir
    protected Path world;
    /** What the console showed: chat as "[to name] text", command answers and failures. */
    protected final List<String> out = new CopyOnWriteArrayList<>();
    protected DedicatedServer server;

    /** Starts the server; config, if given, is written as the world's ledger-server.toml first. */
    protected void start(String config) throws Exception {
        if (config != null) {
            // The folder is created first because writeString fails when the parent folder is
            // missing.
            Files.createDirectories(world.resolve("serverconfig"));
            Files.writeString(world.resolve("serverconfig/ledger-server.toml"), config);
        }
        // out::add receives console lines; out is a copy-on-write list because lines may arrive
        // while await() reads it.
        server = new DedicatedServer(world, out::add);
        server.start();
    }

    @AfterEach
    void stopServer() {
        // Only a server that is still current is stopped, so one the test already stopped is not
        // stopped twice.
        if (server != null && ServerLifecycleHooks.getCurrentServer() == server) server.runLine("stop");
    }

    protected void run(String... lines) {
        // Every line must be accepted; the line itself becomes the failure message.
        for (String line : lines) assertTrue(server.runLine(line), line);
    }

    /**
     * Polls every 20 ms for up to 10,000 ms, then fails the test.
     */
    protected static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    protected static List<LogEntry> all() {
        // The bounds cover all time; 100,000 caps how many rows are read.
        return LedgerManager.getInstance().getStorage().queryTimeRange(0, Long.MAX_VALUE, 100_000);
    }

    /** All entries, newest first, once one matching last is stored (the storage writes them in order). */
    protected static List<LogEntry> loggedUntil(Predicate<LogEntry> last) throws InterruptedException {
        await(() -> all().stream().anyMatch(last), "the entry");
        return all();
    }

    protected static List<LogEntry> logged(int count) throws InterruptedException {
        // Uses >= so a later, extra entry cannot stall the wait.
        await(() -> all().size() >= count, count + " entries");
        return all();
    }

    protected static LogEntry at(List<LogEntry> entries, LogEntry.ActionType type, int x, int y, int z) {
        // When nothing matches, the error lists every entry so the failure is readable.
        return entries.stream().filter(e -> e.getActionType() == type && e.getPos().equals(new BlockPos(x, y, z)))
                .findFirst().orElseThrow(() -> new AssertionError("No " + type + " at " + x + " " + y + " " + z + " in " + describe(entries)));
    }

    protected static String describe(List<LogEntry> entries) {
        return entries.stream().map(e -> e.getActionType() + " " + e.getPlayerName() + " " + e.getPos().m_123344_() + " "
                + e.getBlockState() + " " + e.getExtraData()).toList().toString();
    }

    /** The first console line containing the text, once there is one. */
    protected String said(String text) throws InterruptedException {
        await(() -> out.stream().anyMatch(l -> l.contains(text)), "'" + text + "' in " + out);
        // Gives the first matching line, which may be older than the line that ended the wait.
        return out.stream().filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    /** Runs ticks until the console shows the text: what a command hands to the server thread comes after a tick. */
    protected void tickUntil(String text) throws InterruptedException {
        await(() -> {
            server.tick();
            return out.stream().anyMatch(l -> l.contains(text));
        }, "'" + text + "'");
    }

    protected String blockAt(int x, int y, int z) {
        return ForgeRegistries.BLOCKS.getKey(server.getLevel().m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }
}
