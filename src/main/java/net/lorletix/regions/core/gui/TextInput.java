package net.lorletix.regions.core.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.event.ClickEvent;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.text.MessageService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Chat questions for menus: closes the menu, asks the question and takes the player's next chat
 * line as the answer, which nobody else sees.
 */
public final class TextInput implements Listener {

    /** Seconds to wait before the question is cancelled. */
    private static final int TIMEOUT_SECONDS = 60;

    private final RegionsCore core;
    /**
     * One open question per player; a new request replaces the old one. Chat arrives on async
     * threads, hence the concurrent map.
     */
    private final Map<UUID, Request> pending = new ConcurrentHashMap<>();

    public TextInput(RegionsCore core) {
        this.core = core;
    }

    public void request(Player player, String question, Consumer<String> onAnswer, Runnable onCancel) {
        request(player, question, "", onAnswer, onCancel);
    }

    /**
     * {@code question} is already in the player's language. A non-empty {@code initial} is offered
     * as a line that puts it into the chat box when clicked. Both callbacks run on the player's
     * thread.
     */
    public void request(Player player, String question, String initial, Consumer<String> onAnswer, Runnable onCancel) {
        Request request = new Request(onAnswer, onCancel);
        pending.put(player.getUniqueId(), request);
        // Deferred like Menu.close(), because this is called from a click handler.
        core.scheduler().entity(player, () -> player.closeInventory());
        MessageService messages = core.messages();
        messages.send(player, "input.prompt", "question", question);
        if (!initial.isEmpty()) {
            player.sendMessage(messages.render(player, "input.current", "value", initial)
                    .clickEvent(ClickEvent.suggestCommand(initial)));
        }
        messages.send(player, "input.hint",
                "cancel", messages.text(player, "input.cancel-word"), "seconds", TIMEOUT_SECONDS);
        core.scheduler().entityLater(player, () -> {
            // Only this request times out: one already answered or replaced is left alone.
            if (!pending.remove(player.getUniqueId(), request)) return;
            messages.send(player, "input.timeout", "seconds", TIMEOUT_SECONDS);
            onCancel.run();
        }, TIMEOUT_SECONDS * 20L);
    }

    /** Runs before the chat rules of ItemListener, which skip cancelled events. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Request request = pending.remove(player.getUniqueId());
        if (request == null) return;
        event.setCancelled(true);
        String answer = core.messages().plain(event.message()).trim();
        core.scheduler().entity(player, () -> {
            // The cancel word of every loaded language works, whatever language the player reads.
            if (core.messages().isTextOf("input.cancel-word", answer)) {
                core.messages().send(player, "input.cancelled");
                request.onCancel.run();
            } else {
                request.onAnswer.accept(answer);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }

    /** Identity matters: the timeout removes only the request it was started for. */
    private static final class Request {
        private final Consumer<String> onAnswer;
        private final Runnable onCancel;

        private Request(Consumer<String> onAnswer, Runnable onCancel) {
            this.onAnswer = onAnswer;
            this.onCancel = onCancel;
        }
    }
}
