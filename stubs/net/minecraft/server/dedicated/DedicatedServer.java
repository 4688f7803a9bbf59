// Stand-in for Minecraft 1.20.1's dedicated server (not served by any registry here): plays the game's part from
// console lines, turning each into the world change and the Forge event that the game would post.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

public class DedicatedServer extends MinecraftServer {
    private static final String USAGE = "Usage: /<command> | op <name> | stop | explode x y z <radius> | dispense x y z <block>"
            + " | piston x y z <direction> | solidify x y z | <name|fake:name|mob> /<command> | tp x y z | place x y z <block>"
            + " | break x y z | click x y z | open x y z | put <slot> <item> <count> | take <slot> <count> | close"
            + " | kill <mob> | trample x y z | explode x y z <radius>";
    private static final Set<String> ACTIONS = Set.of("tp", "place", "break", "click", "open", "put", "take", "close", "kill", "trample", "explode");

    private final Map<String, FakePlayer> fakePlayers = new HashMap<>();

    public DedicatedServer(Path worldDir, Consumer<String> out) { super(worldDir, out); }

    /** Runs one console line; false once the line stopped the server. */
    public boolean runLine(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].isEmpty()) return true;
            if (w[0].startsWith("/")) {
                runCommand(new CommandSourceStack(this, null, 4), line.trim().substring(1));
            } else if (w[0].equals("stop")) {
                stop();
                return false;
            } else if (w[0].equals("op")) {
                m_6846_().op(player(w[1]));
                print("Made " + w[1] + " a server operator");
            } else if (!worldAction(w)) {
                if (w[1].startsWith("/") || ACTIONS.contains(w[1])) act(actor(w[0]), w, line.trim().substring(w[0].length()).trim());
                else print(USAGE);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            print(USAGE);
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        }
        return true;
    }

    /** The lines without an actor; false if the line is not one of them. */
    private boolean worldAction(String[] w) {
        ServerLevel level = getLevel();
        switch (w[0]) {
            case "explode" -> explode(null, w, 1);
            case "dispense" -> place(null, pos(w, 1), parseState(w[4]));
            case "piston" -> {
                Direction direction = Direction.valueOf(w[4].toUpperCase());
                // Only PistonEvent.Pre is posted; the game also posts a Post event after the move,
                // places a piston head and drops destroyed blocks, none of which happens here.
                if (post(new PistonEvent.Pre(level, pos(w, 1), direction))) return true;
                PistonStructureResolver resolver = new PistonStructureResolver(level, pos(w, 1), direction);
                if (!resolver.m_60422_()) throw new IllegalArgumentException("The piston cannot push that many blocks");
                resolver.m_60437_().forEach(p -> level.m_7731_(p, air(), 3));
                for (int i = resolver.getToPush().size() - 1; i >= 0; i--) {
                    BlockPos from = resolver.getToPush().get(i);
                    level.m_7731_(from.relative(direction, 1), level.m_8055_(from), 3);
                    level.m_7731_(from, air(), 3);
                }
            }
            case "solidify" -> {
                // The new state is always cobblestone here, while in the game it depends on the
                // fluids and can also be stone or obsidian.
                BlockEvent.FluidPlaceBlockEvent event = new BlockEvent.FluidPlaceBlockEvent(level, pos(w, 1), parseState("cobblestone"));
                if (!post(event)) level.m_7731_(event.getPos(), event.getNewState(), 3);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void act(LivingEntity actor, String[] w, String rest) {
        ServerLevel level = getLevel();
        if (w[1].startsWith("/")) {
            ServerPlayer player = player(actor);
            runCommand(new CommandSourceStack(this, player, m_6846_().isOp(player) ? 4 : 0), rest.substring(1));
            return;
        }
        switch (w[1]) {
            case "tp" -> actor.setPos(pos(w, 2));
            case "place" -> place(player(actor), pos(w, 2), parseState(w[5]));
            case "break" -> {
                BlockPos pos = pos(w, 2);
                Event event = actor instanceof Player player ? new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player)
                        : new LivingDestroyBlockEvent(actor, pos);
                if (!post(event)) level.m_7731_(pos, air(), 3);
            }
            case "click" -> post(new PlayerInteractEvent.RightClickBlock(player(actor), InteractionHand.MAIN_HAND, pos(w, 2)));
            case "open" -> {
                BlockPos pos = pos(w, 2);
                if (!(level.m_7702_(pos) instanceof Container chest)) throw new IllegalArgumentException("No chest at " + pos.m_123344_());
                ServerPlayer player = player(actor);
                player.containerMenu = new ChestMenu(chest, player.m_150109_());
                post(new PlayerContainerEvent.Open(player, player.containerMenu));
            }
            case "put" -> {
                Slot slot = menu(actor).f_38839_.get(Integer.parseInt(w[2]));
                ResourceLocation item = ResourceLocation.m_135820_(w[3]);
                if (item == null) throw new IllegalArgumentException("Not an item id: " + w[3]);
                ItemStack stack = new ItemStack(item, Integer.parseInt(w[4]), null);
                ItemStack inSlot = slot.m_7993_();
                if (!inSlot.m_41619_() && !ItemStack.m_150942_(inSlot, stack)) throw new IllegalArgumentException("Slot " + w[2] + " holds " + inSlot);
                stack.setCount(inSlot.m_41613_() + stack.m_41613_());
                slot.set(stack);
            }
            case "take" -> {
                Slot slot = menu(actor).f_38839_.get(Integer.parseInt(w[2]));
                if (slot.m_7993_().m_41619_()) throw new IllegalArgumentException("Slot " + w[2] + " is empty");
                ItemStack left = slot.m_7993_().m_41777_();
                left.m_41774_(Integer.parseInt(w[3]));
                slot.set(left.m_41619_() ? ItemStack.f_41583_ : left);
            }
            case "close" -> {
                ServerPlayer player = player(actor);
                post(new PlayerContainerEvent.Close(player, menu(player)));
                player.containerMenu = null;
            }
            case "kill" -> {
                EntityType type = EntityType.byString(w[2]).orElseThrow(() -> new IllegalArgumentException("Unknown mob: " + w[2]));
                // The dying mob is a fresh entity made at the actor's position and is not in the
                // level, whereas the game posts this event for the mob that actually dies.
                post(new LivingDeathEvent(new LivingEntity(UUID.randomUUID(), type, level, actor.m_20183_()), new DamageSource(actor)));
            }
            case "trample" -> {
                BlockPos pos = pos(w, 2);
                BlockState state = level.m_8055_(pos);
                if (!state.equals(parseState("farmland"))) throw new IllegalArgumentException("No farmland at " + pos.m_123344_());
                // Every trample here goes ahead unless cancelled; in the game it happens only
                // after a fall onto the farmland and a random roll.
                if (!post(new BlockEvent.FarmlandTrampleEvent(level, pos, state, actor))) level.m_7731_(pos, parseState("dirt"), 3);
            }
            case "explode" -> explode(actor, w, 2);
        }
    }

    /** From a player, TNT they lit; from a mob, the mob itself; with no actor, no source. */
    private void explode(LivingEntity actor, String[] w, int at) {
        BlockPos center = pos(w, at);
        double radius = Double.parseDouble(w[at + 3]);
        Entity source = actor instanceof Player ? new Entity(UUID.randomUUID(), EntityType.TNT, getLevel(), center) : actor;
        // The blocks hit are every position from blockPositions() within the radius, compared by
        // squared distance, not the game's rays weighed by blast resistance; nor is an
        // ExplosionEvent.Start posted before Detonate as in the game.
        List<BlockPos> affected = getLevel().blockPositions().stream()
                .filter(p -> p.m_123331_(center) <= radius * radius).collect(Collectors.toCollection(ArrayList::new));
        if (!post(new ExplosionEvent.Detonate(getLevel(), new Explosion(source, actor), affected))) {
            affected.forEach(p -> getLevel().m_7731_(p, air(), 3));
        }
    }

    /** Sets the block (and a door's or bed's other half), then posts the place event; a cancelled one is undone. */
    private void place(Entity entity, BlockPos pos, BlockState state) {
        List<BlockSnapshot> snapshots = new ArrayList<>();
        snapshots.add(set(pos, state));
        if ("lower".equals(value(state, "half"))) {
            snapshots.add(set(pos.relative(Direction.UP, 1), with(state, "half", "upper")));
        } else if ("foot".equals(value(state, "part"))) {
            snapshots.add(set(pos.relative(Direction.valueOf(value(state, "facing").toUpperCase()), 1), with(state, "part", "head")));
        }
        BlockEvent.EntityPlaceEvent event = snapshots.size() > 1
                ? new BlockEvent.EntityMultiPlaceEvent(snapshots, state, entity)
                : new BlockEvent.EntityPlaceEvent(snapshots.get(0), state, entity);
        if (post(event)) snapshots.forEach(BlockSnapshot::restore);
    }

    private BlockSnapshot set(BlockPos pos, BlockState state) {
        BlockSnapshot snapshot = new BlockSnapshot(getLevel(), pos, getLevel().m_8055_(pos));
        getLevel().m_7731_(pos, state, 3);
        return snapshot;
    }

    /** Reads "minecraft:oak_stairs[facing=east,half=top]"; the namespace may be left out. */
    private static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        ResourceLocation id = ResourceLocation.m_135820_(bracket < 0 ? text : text.substring(0, bracket));
        Block block = id == null ? Blocks.f_50016_ : ForgeRegistries.BLOCKS.getValue(id);
        if (block == Blocks.f_50016_ && !"minecraft:air".equals(String.valueOf(id))) throw new IllegalArgumentException("Unknown block: " + text);
        BlockState state = block.m_49966_();
        if (bracket >= 0) {
            for (String property : text.substring(bracket + 1).replace("]", "").split(",")) {
                String[] kv = property.split("=", 2);
                state = with(state, kv[0], kv[kv.length - 1]);
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static Property<String> property(BlockState state, String name) {
        return (Property<String>) state.m_60734_().m_49965_().m_61081_(name);
    }

    private static String value(BlockState state, String name) {
        Property<String> property = property(state, name);
        return property == null ? null : state.m_61143_(property);
    }

    private static BlockState with(BlockState state, String name, String value) {
        Property<String> property = property(state, name);
        if (property == null || property.m_6215_(value).isEmpty()) throw new IllegalArgumentException("Unknown property: " + name + "=" + value);
        return state.m_61124_(property, value);
    }

    private static BlockState air() { return Blocks.f_50016_.m_49966_(); }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private static boolean post(Event event) { return MinecraftForge.EVENT_BUS.post(event); }

    /** A fake player ("fake:Name"), a mob of that type, or the player of that name, who joins on first mention. */
    private LivingEntity actor(String name) {
        if (name.startsWith("fake:")) return fakePlayers.computeIfAbsent(name.substring(5), n -> new FakePlayer(this, getLevel(), n));
        // A mob named as actor is made anew at 0, 64, 0 on each line and never added to the level,
        // unlike a mob in the game.
        return EntityType.byString(name).<LivingEntity>map(type -> new LivingEntity(UUID.randomUUID(), type, getLevel(), new BlockPos(0, 64, 0)))
                .orElseGet(() -> player(name));
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = m_6846_().getPlayerByName(name);
        if (player == null) {
            // A player joins as soon as a line names them, with no connection or login as in the
            // game.
            player = new ServerPlayer(this, getLevel(), name);
            m_6846_().add(player);
            getLevel().m_6907_().add(player);
            print(name + " joined the game");
        }
        return player;
    }

    private static ServerPlayer player(Entity actor) {
        if (actor instanceof ServerPlayer player) return player;
        throw new IllegalArgumentException("Only a player can do that");
    }

    private static AbstractContainerMenu menu(Entity actor) {
        AbstractContainerMenu menu = player(actor).containerMenu;
        if (menu == null) throw new IllegalArgumentException("No container is open");
        return menu;
    }
}
