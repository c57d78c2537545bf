// Stand-in for Paper's org.bukkit.event.weather.LightningStrikeEvent.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Lightning strikes. */
public class LightningStrikeEvent extends WeatherEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final LightningStrike bolt;
    private boolean cancelled;

    /**
     * Drops the world; in Paper it goes to WeatherEvent and getWorld returns it.
     */
    public LightningStrikeEvent(World world, LightningStrike bolt) {
        this.bolt = bolt;
    }

    public LightningStrike getLightning() {
        return bolt;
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
