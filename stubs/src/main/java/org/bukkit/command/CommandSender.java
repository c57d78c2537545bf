// Stand-in for Paper's org.bukkit.command.CommandSender.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Anyone who can run a command and receive messages: a player or the console. */
public interface CommandSender extends Audience, Permissible {

    String getName();
}
