package net.lorletix.regions.api;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionContainer;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The public entry point for other plugins. Obtain it either from the services manager (the
 * {@link RegionProvider} interface it registers) or, on the same classloader, from
 * {@link #getIfPresent()}. It adds richer lookups on top of the {@link RegionProvider} queries.
 */
public final class ShadowRegionsAPI implements RegionProvider {

    /**
     * Volatile, so a thread that calls getIfPresent sees the latest install or uninstall.
     */
    private static volatile ShadowRegionsAPI instance;
    private final RegionsCore core;

    private ShadowRegionsAPI(RegionsCore core) {
        this.core = core;
    }

    public static ShadowRegionsAPI install(RegionsCore core) {
        // Replaces any earlier instance. Only the latest core is reachable through getIfPresent.
        instance = new ShadowRegionsAPI(core);
        return instance;
    }

    public static void uninstall() {
        instance = null;
    }

    /** The live instance, or null when ShadowRegions is not enabled. */
    public static ShadowRegionsAPI getIfPresent() {
        return instance;
    }

    /** The full container, for consumers that want to walk the data themselves. */
    public RegionContainer container() {
        return core.container();
    }

    /** The set of regions containing the location. */
    public ApplicableRegionSet query(Location location) {
        return core.container().query(location);
    }

    /** The manager behind a world. */
    public RegionManager world(String world) {
        return core.container().get(world);
    }

    /** A region by its id within a world, or null when absent. */
    public Region region(String world, String id) {
        RegionManager manager = core.container().get(world);
        return manager == null ? null : manager.get(id);
    }

    /** The flag object for a name, or null when the flag is not registered. */
    public Flag flag(String name) {
        return FlagRegistry.get(name);
    }

    // --- RegionProvider (the string-based surface) ----------------

    @Override
    public int apiVersion() {
        return 1;
    }

    @Override
    public boolean canBuild(Player player, Location location) {
        // Bypass is checked only for a non-null player. A null player goes straight to the region
        // query.
        if (player != null && core.sessions().bypass(player)) {
            return true;
        }
        return core.container().query(location).testBuild(player);
    }

    @Override
    public boolean canEnter(Player player, Location location) {
        if (player != null && core.sessions().bypass(player)) {
            return true;
        }
        // Only an explicit DENY refuses entry. UNSET, ALLOW or a null state all count as allowed.
        return core.container().query(location).queryState(player, Flags.ENTRY) != State.DENY;
    }

    @Override
    public boolean canTeleport(Player player, Location location) {
        // Same rule as canEnter: bypass first, then only an explicit ENTRY deny refuses.
        if (player != null && core.sessions().bypass(player)) {
            return true;
        }
        return core.container().query(location).queryState(player, Flags.ENTRY) != State.DENY;
    }

    @Override
    public String queryState(Player player, Location location, String flagName) {
        Flag flag = FlagRegistry.get(flagName);
        if (flag == null) {
            // An unknown flag and a null resolved state both come back as "UNSET", so callers see
            // a single value for "no answer".
            return "UNSET";
        }
        State state = core.container().query(location).queryState(player, flag);
        return state == null ? "UNSET" : state.name();
    }

    @Override
    public Object queryFlag(Player player, Location location, String flagName) {
        Flag flag = FlagRegistry.get(flagName);
        return flag == null ? null : core.container().query(location).queryValue(player, flag);
    }

    @Override
    public List<String> regionsAt(Location location) {
        return core.container().query(location).ids();
    }

    @Override
    public boolean isMember(Player player, Location location) {
        return core.container().query(location).isMember(player);
    }

    @Override
    public boolean isOwner(Player player, Location location) {
        return core.container().query(location).isOwner(player);
    }

    @Override
    public boolean exists(String world, String id) {
        RegionManager manager = core.container().get(world);
        return manager != null && manager.has(id);
    }

    @Override
    public int[] bounds(String world, String id) {
        Region region = region(world, id);
        if (region == null) {
            return null;
        }
        Area area = region.area();
        // The order matches the RegionProvider contract: mins first, then maxes.
        return new int[]{area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ()};
    }

    @Override
    public int regionCount() {
        return core.container().totalRegions();
    }

    /**
     * An unknown world gives an empty immutable list. Otherwise a new list in the order of
     * manager.all().
     */
    public List<String> idsOf(String world) {
        RegionManager manager = core.container().get(world);
        if (manager == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        for (Region region : manager.all()) {
            ids.add(region.id());
        }
        return ids;
    }
}
