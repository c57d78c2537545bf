// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler (interface): tasks on the region
// owning a location (the main thread on Paper).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable run);
}
