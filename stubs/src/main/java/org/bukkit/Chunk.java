// Stand-in for Paper's org.bukkit.Chunk (interface).
package org.bukkit;

import org.bukkit.plugin.Plugin;

public interface Chunk {
    boolean addPluginChunkTicket(Plugin plugin);
}
