/*
 * Checks what the event handler stores for actions made through console lines. These cover breaks
 * and places with block properties, both halves of doors and beds, dispensers, trampling, mob
 * griefing, pistons, fluids, explosions with container contents and cause, kills, container slot
 * changes, a per-player cooldown, and fake players with tracking on or off. Each test ends its
 * actions with a marker entry, waits for it with loggedUntil, and then finds entries by type and
 * position with at. The helper by narrows entries to one player name.
 */
package ledger.events;

import static ledger.core.LogEntry.ActionType.BLOCK_BREAK;
import static ledger.core.LogEntry.ActionType.BLOCK_PLACE;
import static ledger.core.LogEntry.ActionType.CONTAINER_OPEN;
import static ledger.core.LogEntry.ActionType.CONTAINER_TRANSACTION;
import static ledger.core.LogEntry.ActionType.ENTITY_KILL;
import static ledger.core.LogEntry.ActionType.EXPLOSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import ledger.ServerTestBase;
import ledger.core.LogEntry;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;

class LedgerEventHandlerTest extends ServerTestBase {

    private static List<LogEntry> by(List<LogEntry> entries, String name) {
        // Calling name.equals keeps entries whose player name is null from throwing.
        return entries.stream().filter(e -> name.equals(e.getPlayerName())).toList();
    }

    @Test
    void breakAndPlaceAreLoggedWithTheBlockStateAndItsProperties() throws Exception {
        start(null);
        // The "fake:" prefix makes Bot a fake player. By default its place is logged with a note
        // in the extra data.
        run("dispense 2 64 2 stone", "Alex break 2 64 2", "Alex place 1 64 1 minecraft:oak_stairs[facing=east,half=top]",
                "fake:Bot place 3 64 3 dirt");
        List<LogEntry> entries = loggedUntil(e -> "Bot".equals(e.getPlayerName()));

        LogEntry broken = at(entries, BLOCK_BREAK, 2, 64, 2);
        assertEquals("Alex", broken.getPlayerName());
        assertEquals("minecraft:stone", broken.getBlockState());
        // The stored state keeps the block's properties in brackets after the id.
        assertEquals("minecraft:oak_stairs[facing=east,half=top]", at(entries, BLOCK_PLACE, 1, 64, 1).getBlockState());
        assertEquals("Fake player (automated)", at(entries, BLOCK_PLACE, 3, 64, 3).getExtraData());
    }

    @Test
    void doorAndBedAreLoggedForBothHalvesAndADispenserByName() throws Exception {
        start(null);
        // Only the lower door half and the bed foot are placed. The upper half at y 65 and the
        // head one block east, following facing=east, are expected as entries too.
        run("Dora place 0 64 0 oak_door[facing=north,half=lower]", "Dora place 5 64 5 red_bed[facing=east,part=foot]",
                "dispense 9 64 9 stone");
        List<LogEntry> entries = loggedUntil(e -> "Dispenser".equals(e.getPlayerName()));

        assertEquals("minecraft:oak_door[facing=north,half=lower]", at(entries, BLOCK_PLACE, 0, 64, 0).getBlockState());
        assertEquals("minecraft:oak_door[facing=north,half=upper]", at(entries, BLOCK_PLACE, 0, 65, 0).getBlockState());
        assertEquals("minecraft:red_bed[facing=east,part=foot]", at(entries, BLOCK_PLACE, 5, 64, 5).getBlockState());
        assertEquals("minecraft:red_bed[facing=east,part=head]", at(entries, BLOCK_PLACE, 6, 64, 5).getBlockState());
        // A dispenser's entry carries the text DISPENSER as its uuid and Dispenser as its name.
        assertEquals("DISPENSER", at(entries, BLOCK_PLACE, 9, 64, 9).getPlayerUuid());
    }

    @Test
    void trampleMobGriefingPistonAndFluidAreLogged() throws Exception {
        // Piston and fluid-solidify tracking are turned on for this test.
        start("[events]\ntrackPistons = true\ntrackFluidSolidify = true\n");
        // The zombie turns farmland into dirt and the enderman takes the stone. The piston at 2
        // pushing east destroys the torch at 3, and solidifying at 4 places cobblestone under the
        // name Fluid.
        run("dispense 0 64 0 farmland", "zombie trample 0 64 0", "dispense 1 64 0 stone", "enderman break 1 64 0",
                "dispense 3 64 0 torch", "piston 2 64 0 east", "solidify 4 64 0");
        List<LogEntry> entries = loggedUntil(e -> "Fluid".equals(e.getPlayerName()));

        LogEntry trampled = at(entries, BLOCK_BREAK, 0, 64, 0);
        assertEquals("minecraft:farmland", trampled.getBlockState());
        assertEquals("Trampled by mob: Zombie", trampled.getExtraData());
        assertEquals("minecraft:dirt", blockAt(0, 64, 0));
        assertEquals("Mob griefing by: Enderman", at(entries, BLOCK_BREAK, 1, 64, 0).getExtraData());
        LogEntry pushed = at(entries, BLOCK_BREAK, 3, 64, 0);
        assertEquals("minecraft:torch", pushed.getBlockState());
        assertEquals("Destroyed by piston (east)", pushed.getExtraData());
        assertEquals("minecraft:cobblestone", at(entries, BLOCK_PLACE, 4, 64, 0).getBlockState());
    }

    @Test
    void explosionLogsBlocksBeforeTheBlastChestItemsAndWhoCausedIt() throws Exception {
        start(null);
        // Tess's blast of radius 2 at the chest also reaches the stone at 1,64,0. The creeper
        // blast and the sourceless blast come last, so the Environment entry marks the end.
        run("dispense 0 64 0 chest[facing=south]", "Tess open 0 64 0", "Tess put 0 diamond 5", "Tess close",
                "dispense 1 64 0 stone", "Tess explode 0 64 0 2",
                "dispense 10 64 0 stone", "creeper explode 10 64 0 1", "dispense 20 64 0 stone", "explode 20 64 0 1");
        List<LogEntry> entries = loggedUntil(e -> "Environment".equals(e.getPlayerName()));

        LogEntry chest = at(entries, EXPLOSION, 0, 64, 0);
        assertEquals("Tess", chest.getPlayerName());
        assertEquals("minecraft:chest[facing=south]", chest.getBlockState());
        // The extra data is the cause followed by "|BE:" and the chest's block entity data, so the
        // items inside are kept with the broken block.
        assertTrue(chest.getExtraData().startsWith("Player explosion|BE:{Items:[{Count:5b,Slot:0b,id:\"minecraft:diamond\"}]"), chest.getExtraData());
        assertEquals("minecraft:stone", at(entries, EXPLOSION, 1, 64, 0).getBlockState());
        assertEquals("minecraft:air", blockAt(1, 64, 0));
        // Each item in the exploded chest also gets its own REMOVED entry per slot, credited to
        // the player who caused the blast.
        LogEntry items = entries.stream().filter(e -> e.getExtraData() != null && e.getExtraData().startsWith("REMOVED|")).findFirst().orElseThrow();
        assertEquals("Slot 0", items.getBlockState());
        assertEquals("Tess", items.getPlayerName());
        assertEquals("Caused by: Creeper", at(entries, EXPLOSION, 10, 64, 0).getExtraData());
        assertEquals("Explosion", at(entries, EXPLOSION, 20, 64, 0).getExtraData());
    }

    @Test
    void blocksThatAnotherHandlerSparesFromAnExplosionAreNotLogged() throws Exception {
        BlockPos spared = new BlockPos(30, 64, 0);
        // This handler is registered before start and takes the chest's position out of the
        // blast's list. The chest must then survive, with neither its explosion entry nor its item
        // entries logged.
        MinecraftForge.EVENT_BUS.register(new Object() {
            @SubscribeEvent
            public void protect(ExplosionEvent.Detonate event) {
                event.getAffectedBlocks().remove(spared);
            }
        });
        start(null);
        run("dispense 30 64 0 chest", "Sid open 30 64 0", "Sid put 0 diamond 5", "Sid close", "dispense 31 64 0 stone",
                "Sid explode 30 64 0 2");
        List<LogEntry> entries = loggedUntil(e -> e.getActionType() == EXPLOSION);

        assertEquals("minecraft:chest", blockAt(30, 64, 0));
        // The only explosion entry expected is the stone at 31,64,0.
        assertEquals(List.of(31), entries.stream().filter(e -> e.getActionType() == EXPLOSION).map(e -> e.getPos().m_123341_()).toList());
        assertTrue(entries.stream().noneMatch(e -> e.getExtraData() != null && e.getExtraData().startsWith("REMOVED|")), describe(entries));
    }

    @Test
    void aPlayersKillIsLoggedAFakePlayersIsNot() throws Exception {
        start(null);
        run("fake:Bot kill cow", "Kim kill zombie");
        List<LogEntry> entries = loggedUntil(e -> e.getActionType() == ENTITY_KILL);

        // Exactly one entry in total: the fake player's kill is not logged, and nothing else
        // produces entries.
        assertEquals(1, entries.size(), describe(entries));
        assertEquals("Kim", entries.get(0).getPlayerName());
        assertEquals("Killed Zombie", entries.get(0).getExtraData());
    }

    @Test
    void containerChangesAreLoggedWithTheirSlotWhenClosed() throws Exception {
        start(null);
        // In the first session Cleo adds 5 diamonds to slot 0 and 2 stone to slot 3. In the second
        // she removes 2 diamonds and the 2 stone, then adds 2 dirt to slot 3. That is five
        // transactions, listed sorted below, and two opens.
        run("dispense 0 64 0 chest", "Cleo open 0 64 0", "Cleo put 0 diamond 5", "Cleo put 3 stone 2", "Cleo close",
                "Cleo open 0 64 0", "Cleo take 0 2", "Cleo take 3 2", "Cleo put 3 dirt 2", "Cleo close");
        List<LogEntry> entries = loggedUntil(e -> e.getExtraData() != null && e.getExtraData().contains("minecraft:dirt"));

        List<String> changes = entries.stream().filter(e -> e.getActionType() == CONTAINER_TRANSACTION)
                .map(e -> e.getBlockState() + " " + e.getExtraData()).sorted().toList();
        assertEquals(List.of("Slot 0 ADDED|{Count:5b,id:\"minecraft:diamond\"}", "Slot 0 REMOVED|{Count:2b,id:\"minecraft:diamond\"}",
                "Slot 3 ADDED|{Count:2b,id:\"minecraft:dirt\"}", "Slot 3 ADDED|{Count:2b,id:\"minecraft:stone\"}",
                "Slot 3 REMOVED|{Count:2b,id:\"minecraft:stone\"}"), changes);
        assertEquals(2, entries.stream().filter(e -> e.getActionType() == CONTAINER_OPEN).count());
    }

    @Test
    void theSamePlayerAtTheSameBlockIsLoggedOnceWithinTheCooldown() throws Exception {
        start(null);
        // Cole's second place at the same block falls within the cooldown and is dropped, so Cole
        // has one place and one break. Bob is a different player and is logged.
        run("Cole place 0 64 0 stone", "Cole place 0 64 0 dirt", "Cole break 0 64 0", "Bob place 0 64 0 stone");
        List<LogEntry> entries = loggedUntil(e -> "Bob".equals(e.getPlayerName()));
        assertEquals(List.of(BLOCK_BREAK, BLOCK_PLACE), by(entries, "Cole").stream().map(LogEntry::getActionType).sorted().toList(), describe(entries));

        // After 600 ms the cooldown is expected to have passed, so Cole's next place is logged
        // again.
        Thread.sleep(600);
        run("Cole place 0 64 0 dirt");
        loggedUntil(e -> "minecraft:dirt".equals(e.getBlockState()) && "Cole".equals(e.getPlayerName()));
    }

    @Test
    void fakePlayersAreNotLoggedWhenTrackFakePlayersIsOff() throws Exception {
        start("[events]\ntrackFakePlayers = false\n");
        // With fake-player tracking off, Bot's place and break are not logged, but the break still
        // happens, as the air check shows. Finn's place marks the end.
        run("fake:Bot place 0 64 0 stone", "dispense 1 64 0 stone", "fake:Bot break 1 64 0", "Finn place 2 64 0 stone");
        List<LogEntry> entries = loggedUntil(e -> "Finn".equals(e.getPlayerName()));
        assertEquals(0, by(entries, "Bot").size(), describe(entries));
        assertEquals("minecraft:air", blockAt(1, 64, 0));
    }
}
