package net.lorletix.regions.api.event;

import net.lorletix.regions.region.Region;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired before a player exits a region; cancellable, and a cancel aborts the move. */
public final class RegionExitEvent extends Event implements Cancellable {

    /**
     * Bukkit looks up listeners through the static getHandlerList, so both accessors must return
     * this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Region region;
    private final Location from;
    private final Location to;
    /**
     * Stays false until a listener cancels the move.
     */
    private boolean cancelled;

    public RegionExitEvent(Player player, Region region, Location from, Location to) {
        this.player = player;
        this.region = region;
        this.from = from;
        this.to = to;
    }

    public Player getPlayer() { return player; }

    public Region getRegion() { return region; }

    public Location getFrom() { return from; }

    public Location getTo() { return to; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
