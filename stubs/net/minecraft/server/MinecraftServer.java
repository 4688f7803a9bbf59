// Stand-in for Minecraft 1.20.1's server (not served by any registry here): loads the mods, reads their server configs,
// posts the lifecycle and tick events, runs commands and shows the chat players receive.
package net.minecraft.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogManager.getLogger("Server");

    private final Path worldDir;
    private final Consumer<String> out;
    private final ServerLevel level = new ServerLevel();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** out receives each line the console shows besides the log: chat, command answers and failures. */
    public MinecraftServer(Path worldDir, Consumer<String> out) {
        this.worldDir = worldDir;
        this.out = out;
    }

    public void start() throws Exception {
        LOGGER.info("Starting server with world {}", worldDir.toAbsolutePath());
        ModLoader.loadMods();
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.type() == ModConfig.Type.SERVER) config.spec().setConfig(readConfig(worldDir.resolve("serverconfig").resolve(config.fileName())));
        }
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        LOGGER.info("Done! Type a line, or 'stop'");
    }

    /** An absent or unreadable file gives every option its default. */
    private static UnmodifiableConfig readConfig(Path file) throws Exception {
        // A missing file is not created here; Forge writes one filled with the defaults.
        if (!Files.exists(file)) return Config.inMemory();
        try {
            return new TomlParser().parse(Files.readString(file));
        } catch (ParsingException e) {
            LOGGER.error("Config file {} is not valid TOML, using defaults: {}", file, e.getMessage());
            return Config.inMemory();
        }
    }

    /** Runs the tick events, then the tasks other threads handed to the server thread. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Hands a task to the server thread, which runs it after its next tick. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public void stop() {
        LOGGER.info("Stopping server");
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Runs a command line (without its slash); a line the command tree rejects is answered as a failure. */
    public void runCommand(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    public ServerLevel getLevel() { return level; }

    public void chat(ServerPlayer player, Component message) { out.accept("[to " + player.m_7755_().getString() + "] " + describe(message)); }

    public void print(Component message) { out.accept(describe(message)); }

    public void print(String text) { out.accept(text); }

    /** The text without its colour codes, then the command of each click event in brackets. */
    private static String describe(Component message) {
        StringBuilder sb = new StringBuilder(message.getString().replaceAll("\u00a7.", ""));
        appendClickCommands(sb, message);
        return sb.toString();
    }

    private static void appendClickCommands(StringBuilder sb, Component component) {
        if (!(component instanceof MutableComponent mutable)) return;
        ClickEvent click = mutable.getStyle().getClickEvent();
        if (click != null) sb.append(" [").append(click.getValue()).append(']');
        mutable.getSiblings().forEach(sibling -> appendClickCommands(sb, sibling));
    }
}
