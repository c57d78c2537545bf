// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler (interface): tasks that follow an
// entity; "retired" runs instead when the entity is removed first. Each method returns null/false once it is removed.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
