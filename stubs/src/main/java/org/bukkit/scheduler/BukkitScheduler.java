// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler (interface): the one member bStats calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
}
