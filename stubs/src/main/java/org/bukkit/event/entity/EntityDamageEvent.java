// Stand-in for Paper's org.bukkit.event.entity.EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity takes damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final DamageCause cause;
    private boolean cancelled;

    /**
     * The damage amount is dropped, unlike Bukkit, which keeps it for getDamage and setDamage.
     */
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }

    public enum DamageCause {
        BLOCK_EXPLOSION,
        CAMPFIRE,
        DROWNING,
        ENTITY_ATTACK,
        ENTITY_EXPLOSION,
        FALL,
        FIRE,
        FIRE_TICK,
        HOT_FLOOR,
        LAVA,
        LIGHTNING,
        VOID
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
