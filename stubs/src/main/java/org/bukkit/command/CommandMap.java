// Stand-in for Paper's org.bukkit.command.CommandMap.
package org.bukkit.command;

public interface CommandMap {

    /** The command known by this name or alias (case-insensitive), or null. */
    Command getCommand(String name);
}
