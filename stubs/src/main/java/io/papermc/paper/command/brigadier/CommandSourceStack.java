// Stand-in for Paper's io.papermc.paper.command.brigadier.CommandSourceStack.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** Who runs a command and where. */
public interface CommandSourceStack {

    Location getLocation();

    CommandSender getSender();
}
