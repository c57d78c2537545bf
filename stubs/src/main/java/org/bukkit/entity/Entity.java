// Stand-in for Paper's org.bukkit.entity.Entity (interface).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Declares only a subset of Paper's Entity methods.
 */
public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    double getX();
    double getY();
    double getZ();
    CompletableFuture<Boolean> teleportAsync(Location location);
    List<Entity> getPassengers();
    boolean leaveVehicle();
    EntityScheduler getScheduler();
}
