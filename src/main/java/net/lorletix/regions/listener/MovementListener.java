package net.lorletix.regions.listener;

import java.util.List;
import java.util.Locale;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.region.Region;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;

/**
 * Feeds walking, teleports, rides and respawns into the session engine, which crosses
 * region borders (entry/exit, greetings, farewells, commands, effects), and guards ender
 * pearls, chorus fruit and the region respawn point.
 */
public final class MovementListener implements Listener {

    private final RegionsCore core;
    private final Protect protect;

    public MovementListener(RegionsCore core) {
        this.core = core;
        this.protect = core.protect();
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Turning the head or moving inside the same block cannot cross a border.
        if (sameBlock(from, to)) return;
        if (!cross(event.getPlayer(), from, to, false)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        Flag flag = switch (event.getCause()) {
            case ENDER_PEARL -> Flags.ENDERPEARL;
            // Chorus fruit teleports carry CONSUMABLE_EFFECT on current servers, CHORUS_FRUIT on older ones.
            case CHORUS_FRUIT, CONSUMABLE_EFFECT -> Flags.CHORUS_TELEPORT;
            default -> null;
        };
        // The item flag is checked where the player stands and where they would land, so a pearl can
        // neither leave nor enter a region that denies it.
        if (flag != null && core.usage().used(flag)
                && (denies(player, from, flag) || denies(player, to, flag))) {
            event.setCancelled(true);
            return;
        }
        if (sameBlock(from, to)) return;
        // A teleport is a crossing: exit-via-teleport may let the player out.
        if (!cross(player, from, to, true)) {
            event.setCancelled(true);
        }
    }

    /**
     * Vehicle moves are not cancellable: a refused rider is taken off the vehicle and sent back
     * to where the vehicle was.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onVehicleMove(VehicleMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (sameBlock(from, to)) return;
        for (Entity passenger : event.getVehicle().getPassengers()) {
            if (!(passenger instanceof Player player)) continue;
            if (!cross(player, from, to, false)) {
                player.leaveVehicle();
                player.teleportAsync(from);
            }
        }
    }

    /** The spawn flag of the region the player died in decides where they come back. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Location death = player.getLastDeathLocation();
        if (death != null && core.usage().used(Flags.SPAWN_LOCATION) && core.worldEnabled(death.getWorld())) {
            Location spawn = parseLocation(core.sessions().queryAt(death)
                    .queryString(player, Flags.SPAWN_LOCATION));
            if (spawn != null) {
                event.setRespawnLocation(spawn);
            }
        }
        // The player is placed after the event, so the crossing is evaluated a tick later.
        core.scheduler().entityLater(player, () -> afterRespawn(player, death), 1L);
    }

    /**
     * Crosses from the regions the session still holds (those of the death place) to the
     * regions at the respawn point. A respawn cannot be refused, so no boundary check runs, and
     * the on-entry/on-exit teleports are suppressed as on join.
     */
    private void afterRespawn(Player player, Location death) {
        if (!player.isOnline()) return;
        Location here = player.getLocation();
        if (!core.worldEnabled(here.getWorld())) return;
        String world = here.getWorld().getName();
        // Regions of another world are no source: the world change already crossed them.
        List<Region> known = List.copyOf(core.sessions().of(player).currentRegions());
        boolean sameWorld = true;
        for (Region region : known) {
            if (!region.world().equalsIgnoreCase(world)) {
                sameWorld = false;
                break;
            }
        }
        ApplicableRegionSet from = sameWorld ? core.container().wrap(known, world) : core.container().empty();
        core.sessions().applyTransition(player, from, core.container().query(here),
                death == null ? here : death, here, true);
    }

    /**
     * One transition through the session engine. An error is reported and then lets the move
     * through, unless protection is configured to fail closed.
     */
    private boolean cross(Player player, Location from, Location to, boolean teleport) {
        try {
            return core.sessions().handleTransition(player, from, to, teleport);
        } catch (RuntimeException e) {
            core.errors().report(e, "movement");
            return !core.failClosed();
        }
    }

    private boolean denies(Player player, Location location, Flag flag) {
        return protect.active(location) && protect.deniesWithMessage(player, location, flag);
    }

    private static boolean sameBlock(Location a, Location b) {
        return a.getWorld() == b.getWorld()
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    /**
     * The stored form of a location flag: {@code world,x,y,z,yaw,pitch}, with '.' as the
     * decimal separator so commas only separate fields.
     */
    public static String formatLocation(Location location) {
        return String.format(Locale.ROOT, "%s,%.2f,%.2f,%.2f,%.1f,%.1f", location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Reads {@code world,x,y,z[,yaw,pitch]}. Null for null or malformed text and for a world
     * that is not loaded.
     */
    public static Location parseLocation(String raw) {
        if (raw == null) return null;
        String[] parts = raw.replace(" ", "").split(",");
        if (parts.length < 4) return null;
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        try {
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            float yaw = parts.length > 4 ? Float.parseFloat(parts[4]) : 0f;
            float pitch = parts.length > 5 ? Float.parseFloat(parts[5]) : 0f;
            return new Location(world, x, y, z, yaw, pitch);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
