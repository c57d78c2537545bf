// Stand-in for Paper's org.bukkit.event.player.PlayerTeleportEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player is teleported. */
public class PlayerTeleportEvent extends PlayerMoveEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    /**
     * Holds only five of Paper's causes; others such as NETHER_PORTAL and UNKNOWN are absent.
     */
    public enum TeleportCause {
        ENDER_PEARL,
        COMMAND,
        PLUGIN,
        CHORUS_FRUIT,
        CONSUMABLE_EFFECT
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
