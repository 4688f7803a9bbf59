/*
 * Holds one immutable record of a logged action: who did it, in which world, at which block
 * position, with the block state and a free-form extra string. One constructor stamps the current
 * time. The other accepts a timestamp from the caller, for entries whose time is already known.
 * ActionType lists the kinds of action a record can carry.
 */
package ledger.core;

import net.minecraft.core.BlockPos;

public class LogEntry {
    
    /**
     * Milliseconds since the Unix epoch, as returned by System.currentTimeMillis().
     */
    private final long timestamp;
    private final ActionType actionType;
    private final String playerUuid;
    private final String playerName;
    private final String world;
    private final BlockPos pos;
    private final String blockState;
    /**
     * Free-form text whose meaning depends on the action type; the constructors accept null for it
     * or any other field without checks.
     */
    private final String extraData;
    
    public LogEntry(ActionType actionType, String playerUuid, String playerName, 
                   String world, BlockPos pos, String blockState, String extraData) {
        this.timestamp = System.currentTimeMillis();
        this.actionType = actionType;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.world = world;
        this.pos = pos;
        this.blockState = blockState;
        this.extraData = extraData;
    }
    
    /**
     * Use this constructor when rebuilding an entry that already has a recorded time; the other
     * one would replace that time with the current time.
     */
    public LogEntry(long timestamp, ActionType actionType, String playerUuid, String playerName,
                   String world, BlockPos pos, String blockState, String extraData) {
        this.timestamp = timestamp;
        this.actionType = actionType;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.world = world;
        this.pos = pos;
        this.blockState = blockState;
        this.extraData = extraData;
    }
    
    public long getTimestamp() { return timestamp; }
    public ActionType getActionType() { return actionType; }
    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getWorld() { return world; }
    public BlockPos getPos() { return pos; }
    public String getBlockState() { return blockState; }
    public String getExtraData() { return extraData; }
    
    public enum ActionType {
        BLOCK_BREAK,
        BLOCK_PLACE,
        CONTAINER_OPEN,
        CONTAINER_TRANSACTION,
        ENTITY_KILL,
        ENTITY_DEATH,
        ITEM_DROP,
        ITEM_PICKUP,
        EXPLOSION,
        FIRE_SPREAD,
        WATER_FLOW,
        LAVA_FLOW
    }
}
