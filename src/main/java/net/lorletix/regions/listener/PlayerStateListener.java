/*
 * Cancels four kinds of player state change when region flags forbid them: natural health
 * regeneration, hunger drain, starting a glide and gaining a potion effect. Each handler first
 * asks core.usage() whether its flag is used anywhere, then keeps only players in worlds where
 * protection is active. The first three query the flag at the player's location through the shared
 * Protect helper. Only glide denials send a deny message. Effects are checked against the
 * session's blocked-effects list instead.
 */
package net.lorletix.regions.listener;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.session.PlayerSession;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.potion.PotionEffect;

/**
 * State-flag listeners: health regeneration, hunger, gliding, and granted
 * potion effects.
 */
public final class PlayerStateListener implements Listener
{
    private final RegionsCore core;
    private final Protect protect;

    public PlayerStateListener(RegionsCore core) {
        this.core = core;
        this.protect = core.protect();
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent event) {
        if (!core.usage().used(Flags.HEALTH_REGEN)) return;
        if (!(event.getEntity() instanceof Player p)) return;
        EntityRegainHealthEvent.RegainReason reason = event.getRegainReason();
        // Only natural regeneration (SATIATED, REGEN) is checked, so healing from potions or other
        // causes is never cancelled.
        if (reason != EntityRegainHealthEvent.RegainReason.SATIATED
                && reason != EntityRegainHealthEvent.RegainReason.REGEN) return;
        if (!protect.active(p.getWorld())) return;
        if (protect.denies(p, p.getLocation(), Flags.HEALTH_REGEN)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (!core.usage().used(Flags.HUNGER_DRAIN)) return;
        if (!(event.getEntity() instanceof Player p)) return;
        // An item on the event means the food level changed from eating, which is never blocked.
        if (event.getItem() != null) return;
        // Only drops are checked: going from 20 to 19 is tested, while 19 to 20 or an unchanged
        // level returns here.
        if (event.getFoodLevel() >= p.getFoodLevel()) return;
        if (!protect.active(p.getWorld())) return;
        if (protect.denies(p, p.getLocation(), Flags.HUNGER_DRAIN)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        // Ending a glide is never cancelled; only starting one is checked.
        if (!event.isGliding()) return;
        if (!core.usage().used(Flags.GLIDE)) return;
        if (!(event.getEntity() instanceof Player p)) return;
        if (!protect.active(p.getWorld())) return;
        if (protect.deniesWithMessage(p, p.getLocation(), Flags.GLIDE)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEffect(EntityPotionEffectEvent event) {
        if (!core.usage().used(Flags.BLOCKED_EFFECTS)) return;
        if (!(event.getEntity() instanceof Player p)) return;
        EntityPotionEffectEvent.Action action = event.getAction();
        // Removed or cleared effects pass unchecked.
        if (action != EntityPotionEffectEvent.Action.ADDED && action != EntityPotionEffectEvent.Action.CHANGED) return;
        PotionEffect effect = event.getNewEffect();
        if (effect == null) return;
        if (!protect.active(p.getWorld())) return;
        PlayerSession session = core.sessions().peek(p.getUniqueId());
        // Effects added while the session reports givingBack() are let through unchecked.
        if (session != null && session.givingBack()) return;
        if (core.sessions().bypass(p)) return;
        // The blocked list comes from the player's current-region set, not the event location.
        if (core.sessions().blockedEffects(p, core.sessions().query(p)).contains(effect.getType())) event.setCancelled(true);
    }
}
