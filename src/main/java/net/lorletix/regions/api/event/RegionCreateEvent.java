package net.lorletix.regions.api.event;

import net.lorletix.regions.region.Region;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired before a region is created; cancellable. */
public final class RegionCreateEvent extends Event implements Cancellable {

    /**
     * Bukkit looks up listeners through the static getHandlerList, so both accessors must return
     * this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Region region;
    private final CommandSender actor;
    /**
     * Stays false until a listener cancels the creation.
     */
    private boolean cancelled;

    public RegionCreateEvent(Region region, CommandSender actor) {
        this.region = region;
        this.actor = actor;
    }

    public Region getRegion() { return region; }

    public CommandSender getActor() { return actor; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
