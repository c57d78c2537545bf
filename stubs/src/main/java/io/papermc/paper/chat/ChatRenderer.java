// Stand-in for Paper's io.papermc.paper.chat.ChatRenderer (functional interface): builds the chat line one viewer sees.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** Vanilla's form: "<name> message". */
    static ChatRenderer defaultRenderer() {
        return (source, name, message, viewer) -> Component.text().append(Component.text("<")).append(name)
                .append(Component.text("> ")).append(message).build();
    }
}
