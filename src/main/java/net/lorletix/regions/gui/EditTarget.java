/*
 * Holds what an area editor changes: either an existing region or only the player's selection,
 * together with a world name, a display label and the starting area, all fixed at creation. commit
 * applies a new area to whichever of the two it holds.
 */
package net.lorletix.regions.gui;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.entity.Player;

/** Edit target: an existing region OR just a selection. */
public final class EditTarget {

    private final RegionsCore core;
    private final Region region;
    private final String world;
    private final String label;
    /**
     * The area when this target was made; for a region it is read once in of.
     */
    private final Area initial;

    private EditTarget(RegionsCore core, Region region, String world, String label, Area initial) {
        this.core = core;
        this.region = region;
        this.world = world;
        this.label = label;
        this.initial = initial;
    }

    public static EditTarget of(RegionsCore core, Region region) {
        return new EditTarget(core, region, region.world(), region.id(), region.area());
    }

    public static EditTarget ofSelection(RegionsCore core, Player player, Area area) {
        return new EditTarget(core, null, player.getWorld().getName(),
                core.messages().text(player, "preview.selection-label"), area);
    }

    public Region region() { return region; }
    public boolean isRegion() { return region != null; }
    public String world() { return world; }
    public String label() { return label; }
    public Area initial() { return initial; }

    /** Applies the area; returns whether it succeeded. In selection mode it writes to the player's selection. */
    public boolean commit(Player player, Area area) {
        if (region == null) {
            core.selections().of(player).setArea(area);
            return true;
        }
        RegionManager manager = core.container().get(world);
        if (manager == null) return false;
        return core.regions().redefine(player, manager, region, area);
    }
}
