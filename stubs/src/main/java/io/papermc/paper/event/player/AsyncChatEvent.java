// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player chats. */
public final class AsyncChatEvent extends AbstractChatEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    /**
     * Unlike Paper's constructor, this takes no async flag, original message or signed message.
     */
    public AsyncChatEvent(Player player, Set<Audience> viewers, ChatRenderer renderer, Component message) {
        super(player, viewers, renderer, message);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
