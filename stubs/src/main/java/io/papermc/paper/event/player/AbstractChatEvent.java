// Stand-in for Paper's io.papermc.paper.event.player.AbstractChatEvent.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A chat message on its way to its viewers, each rendered through the renderer. */
public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;

    AbstractChatEvent(Player player, Set<Audience> viewers, ChatRenderer renderer, Component message) {
        // The one-argument PlayerEvent constructor makes isAsynchronous() false here, while Paper
        // passes an async flag, true when AsyncChatEvent fires off the main thread.
        super(player);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    /** The audiences that will receive the message; mutable. */
    public final Set<Audience> viewers() {
        return viewers;
    }

    public final void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    public final ChatRenderer renderer() {
        return renderer;
    }

    public final Component message() {
        return message;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
