/*
 * Acts as the mod's Forge entry point and ties config, storage lifecycle and commands to server
 * events. The constructor registers the server config and subscribes this instance to the game
 * event bus. Server start creates the per-world ledger folder, initialises LedgerManager there,
 * prints the active settings and prunes entries older than the retention period. Server stop shuts
 * the manager down, and command registration hands the dispatcher to InspectCommand. The start
 * handler must run before anything logs, because LedgerManager refuses writes until its init
 * succeeds.
 */
package ledger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import ledger.commands.InspectCommand;
import ledger.core.LedgerManager;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ledger - action tracking mod.
 */
@Mod("ledger")
public class ledgerMod {
    
    public static final String MOD_ID = "ledger";
    private static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    
    public ledgerMod() {
        LOGGER.info("========================================");
        LOGGER.info("LEDGER MOD INITIALIZING");
        LOGGER.info("========================================");

        // Runs during mod construction, so the spec is attached before any server loads its
        // config.
        LedgerConfig.register();

        // Register this instance to handle events
        MinecraftForge.EVENT_BUS.register(this);
        LOGGER.info("Event handlers will be auto-registered via @Mod.EventBusSubscriber");
    }
    
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("========================================");
        LOGGER.info("SERVER STARTING - INITIALIZING LEDGER");
        LOGGER.info("========================================");
        
        try {
            // Get world directory from server
            Path worldDir = event.getServer().m_129843_(LevelResource.f_78182_);
            // The ledger subfolder under the world directory holds ledger.db and any old
            // ledger.json that init migrates.
            Path ledgerDir = worldDir.resolve("ledger");
            
            LOGGER.info("World directory: {}", worldDir);
            LOGGER.info("Ledger directory: {}", ledgerDir);
            
            // Create ledger directory if it doesn't exist
            if (!Files.exists(ledgerDir)) {
                Files.createDirectories(ledgerDir);
                LOGGER.info("Created ledger directory at: {}", ledgerDir);
            }
            
            // Initialize ledger manager
            LedgerManager.getInstance().init(ledgerDir);
            
            if (LedgerManager.getInstance().isReady()) {
                LOGGER.info("========================================");
                LOGGER.info("✓ LEDGER SYSTEM READY!");
                LOGGER.info("========================================");
                LOGGER.info("Storage location: {}", ledgerDir.resolve("ledger.db"));
                LOGGER.info("");
                int retentionDays = LedgerConfig.LOG_RETENTION_DAYS.get();
                LOGGER.info("Config:");
                // A value of 0 means logs are kept forever, which is why cleanup is skipped in
                // that case.
                if (retentionDays == 0) {
                    LOGGER.info("  Log retention: forever (never delete)");
                } else {
                    LOGGER.info("  Log retention: {} days", retentionDays);
                }
                LOGGER.info("  Page size: {}", LedgerConfig.PAGE_SIZE.get());
                LOGGER.info("  Max search radius: {}", LedgerConfig.MAX_SEARCH_RADIUS.get());
                LOGGER.info("  Rollback blocks/tick: {}", LedgerConfig.ROLLBACK_BLOCKS_PER_TICK.get());
                LOGGER.info("");

                // Auto-cleanup old logs
                if (retentionDays > 0) {
                    runLogCleanup();
                }

                // These lines are fixed text and are printed regardless of the TRACK_* flags in
                // LedgerConfig.
                LOGGER.info("Features enabled:");
                LOGGER.info("  ✓ Block break/place tracking");
                LOGGER.info("  ✓ Container transaction logging");
                LOGGER.info("  ✓ Explosion tracking");
                LOGGER.info("  ✓ Entity kill logging (player kills only)");
                LOGGER.info("");
            } else {
                LOGGER.error("========================================");
                LOGGER.error("✗ LEDGER SYSTEM FAILED TO INITIALIZE!");
                LOGGER.error("========================================");
            }
        } catch (IOException e) {
            LOGGER.error("Failed to create ledger directory", e);
        } catch (Exception e) {
            LOGGER.error("Failed to initialize ledger system", e);
        }
    }

    /**
     * Only called after isReady() is true and the retention period is above zero, so getStorage()
     * returns a live store here.
     */
    private void runLogCleanup() {
        int retentionDays = LedgerConfig.LOG_RETENTION_DAYS.get();
        // The cast to long comes before the multiplication, because an int product would overflow
        // past about 24 days. Example: 90 days gives 90 × 86,400,000 = 7,776,000,000 ms, which is
        // subtracted from the current time.
        long cutoffTime = System.currentTimeMillis()
            - (long) retentionDays * 24 * 60 * 60 * 1000;

        LOGGER.info("Running log cleanup — removing logs older than {} days...", retentionDays);
        try {
            // Entries with a timestamp before the cutoff are deleted; the returned count is used
            // only for the log message.
            int removed = LedgerManager.getInstance().getStorage().deleteOlderThan(cutoffTime);
            if (removed > 0) {
                LOGGER.info("✓ Cleaned up {} old log entries", removed);
            } else {
                LOGGER.info("✓ No old logs to clean up");
            }
        } catch (Exception e) {
            LOGGER.error("Error during log cleanup", e);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("========================================");
        LOGGER.info("SERVER STOPPING - SHUTTING DOWN LEDGER");
        LOGGER.info("========================================");
        
        try {
            // Closes the store, so any logging after this point only produces throttled warnings
            // until the next server start.
            LedgerManager.getInstance().shutdown();
            LOGGER.info("✓ Ledger system shutdown complete");
        } catch (Exception e) {
            LOGGER.error("Error during ledger shutdown", e);
        }
    }
    
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LOGGER.info("========================================");
        LOGGER.info("REGISTERING LEDGER COMMANDS");
        LOGGER.info("========================================");
        
        // Register /ledger commands
        InspectCommand.register(event.getDispatcher());
        LOGGER.info("✓ Registered /ledger commands successfully");
    }
}
