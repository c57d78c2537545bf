// Stand-in for Paper's org.bukkit.event.entity.EntityPotionEffectEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;

/** A potion effect of an entity is added, changed or removed. */
public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final PotionEffect newEffect;
    private final Action action;
    private boolean cancelled;

    /**
     * No old effect or cause is taken, unlike Bukkit, whose event also offers getOldEffect and
     * getCause.
     */
    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect newEffect, Action action) {
        super(livingEntity);
        this.newEffect = newEffect;
        this.action = action;
    }

    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public Action getAction() {
        return action;
    }

    public enum Action {
        ADDED,
        CHANGED,
        REMOVED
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
