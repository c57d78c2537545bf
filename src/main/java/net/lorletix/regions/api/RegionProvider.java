package net.lorletix.regions.api;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The small public contract of ShadowRegions. It is registered in the Bukkit services manager
 * under this interface, so other plugins need not depend on one of our internal classes directly.
 *
 * Flags, regions and the resolved state of a place are exposed as plain strings and lists so the API
 * does not leak our model types.
 */
public interface RegionProvider {

    /** The provider version, so a consumer can guard against an API it expects that we do not have. */
    int apiVersion();

    /** True when the player is allowed to build here. */
    boolean canBuild(Player player, Location location);

    /** True when the player is not denied entry to the region at this place. */
    boolean canEnter(Player player, Location location);

    /** True when the player may teleport here, that is when entry is not denied. */
    boolean canTeleport(Player player, Location location);

    /**
     * The resolved state of a flag at a place, as ALLOW, DENY, or UNSET. Returns UNSET when the flag is
     * not registered, so a lookup with a stale name never throws.
     */
    String queryState(Player player, Location location, String flagName);

    /** The resolved value of a flag at a place, or null when the flag is not registered. */
    Object queryFlag(Player player, Location location, String flagName);

    /** The ids of every region that contains the location. */
    List<String> regionsAt(Location location);

    /** True when the player is a member of the regions at the location. */
    boolean isMember(Player player, Location location);

    /** True when the player is an owner of the regions at the location. */
    boolean isOwner(Player player, Location location);

    /** True when a region with that id exists in the given world. */
    boolean exists(String world, String id);

    /** The cuboid bounds of a region as {minX, minY, minZ, maxX, maxY, maxZ}, or null when it is absent. */
    int[] bounds(String world, String id);

    /** The total number of regions across every world. */
    int regionCount();
}
