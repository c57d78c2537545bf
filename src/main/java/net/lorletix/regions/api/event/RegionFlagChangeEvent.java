/*
 * Carries the region, the flag, its old and new values and the acting sender to listeners of a
 * pending flag change, as a cancellable Bukkit event. A listener that calls setCancelled(true)
 * marks this instance cancelled, and the code that built and fired the event reads isCancelled
 * afterwards; nothing here applies the value.
 */
package net.lorletix.regions.api.event;

import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.region.Region;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired before a region flag is changed; cancellable. */
public final class RegionFlagChangeEvent extends Event implements Cancellable {

    /**
     * Shared by every instance, because Bukkit registers listeners through the static
     * getHandlerList, so both accessors must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Region region;
    private final Flag flag;
    private final Object oldValue;
    private final Object newValue;
    private final CommandSender actor;
    /**
     * Starts false and changes only when a listener calls setCancelled.
     */
    private boolean cancelled;

    public RegionFlagChangeEvent(Region region, Flag flag, Object oldValue,
                                 Object newValue, CommandSender actor) {
        this.region = region;
        this.flag = flag;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.actor = actor;
    }

    public Region getRegion() { return region; }

    public Flag getFlag() { return flag; }

    public Object getOldValue() { return oldValue; }

    public Object getNewValue() { return newValue; }

    public CommandSender getActor() { return actor; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
