// Stand-in for Paper's org.bukkit.event.world.StructureGrowEvent.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A tree or huge mushroom grows from a sapling or mushroom. */
public class StructureGrowEvent extends WorldEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Location location;
    private final List<BlockState> blocks;
    private boolean cancelled;

    /**
     * Takes no tree type, bonemeal flag or player; Paper's event has getSpecies, isFromBonemeal
     * and getPlayer.
     */
    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        super(location.getWorld());
        this.location = location;
        this.blocks = blocks;
    }

    public Location getLocation() {
        return location;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
