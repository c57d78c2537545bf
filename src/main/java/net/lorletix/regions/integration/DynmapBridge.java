/*
 * Draws each region of every region manager as an area marker in one Dynmap marker set, making
 * every Dynmap call through reflection. connect must run first: it resets the bridge, looks up the
 * enabled dynmap plugin, and finds or creates the set with id SET_ID, setting available only once
 * a set is held. refresh then deletes the set's area markers, redraws all regions through draw and
 * describe, and stores the count in drawn. A throwable during refresh logs a warning and clears
 * available, so later refreshes do nothing until connect runs again.
 */
package net.lorletix.regions.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;
import net.lorletix.regions.region.RegionType;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Paints every loaded region onto the Dynmap map.
 *
 * The bridge talks to Dynmap's marker API through reflection only, so it has
 * no compile-time dependency on Dynmap.
 */
public final class DynmapBridge {

    /**
     * Fixed set id, so a later connect finds the existing set and only relabels it instead of
     * creating a second one.
     */
    private static final String SET_ID = "shadowregions";

    private final RegionsCore core;

    /**
     * Null until connect obtains a set; refresh, clear and draw all read it.
     */
    private Object markerSet;
    /**
     * Set true only at the end of a successful connect; cleared again by a failed connect or
     * refresh.
     */
    private boolean available;
    /**
     * Written only after a full refresh pass, so a pass that throws keeps the previous count.
     */
    private int drawn;
    /**
     * When false, connect returns before touching Dynmap, which leaves refresh inert.
     */
    private boolean enabled = true;
    private String label = "Region";
    private int fillColour = 0x7B2FF7;
    private double fillOpacity = 0.25;
    private int lineColour = 0xF107A3;
    private double lineOpacity = 0.8;
    private int lineWeight = 2;

    public DynmapBridge(RegionsCore core) {
        this.core = core;
    }

    /**
     * Applies the overlay settings used by {@code connect} and {@code refresh}.
     */
    public void configure(boolean enabled, String label, int fillColour, double fillOpacity,
                          int lineColour, double lineOpacity, int lineWeight) {
        // Nothing is pushed to Dynmap here: the label reaches the set on the next connect, and the
        // styles reach markers on the next refresh.
        this.enabled = enabled;
        this.label = label;
        this.fillColour = fillColour;
        this.fillOpacity = fillOpacity;
        this.lineColour = lineColour;
        this.lineOpacity = lineOpacity;
        this.lineWeight = lineWeight;
    }

    public boolean available() {
        return available;
    }

    public int drawn() {
        return drawn;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Finds Dynmap's marker API. Safe to call whether or not Dynmap is present.
     */
    public void connect() {
        // Reset first so a disabled or failed connect never leaves refresh drawing into a set from
        // an earlier connect.
        available = false;
        markerSet = null;
        if (!enabled) {
            return;
        }
        Plugin dynmap = Bukkit.getPluginManager().getPlugin("dynmap");
        // A dynmap plugin that is installed but not enabled is treated as absent.
        if (dynmap == null || !dynmap.isEnabled()) {
            return;
        }
        try {
            // The marker API can be null while Dynmap is still starting, which leaves the bridge
            // unavailable.
            Object api = dynmap.getClass().getMethod("getMarkerAPI").invoke(dynmap);
            if (api == null) {
                return;
            }
            Method getSet = api.getClass().getMethod("getMarkerSet", String.class);
            Object set = getSet.invoke(api, SET_ID);
            if (set == null) {
                // Arguments are the id, the configured label, no icon restriction and persistent
                // false, so Dynmap does not save this set and it is created again when missing.
                Method create = api.getClass().getMethod("createMarkerSet", String.class, String.class, Set.class, boolean.class);
                set = create.invoke(api, SET_ID, label, null, false);
            } else {
                set.getClass().getMethod("setMarkerSetLabel", String.class).invoke(set, label);
            }
            // createMarkerSet may also return null, for example when Dynmap refuses the id.
            if (set == null) {
                return;
            }
            markerSet = set;
            available = true;
        } catch (Throwable e) {
            available = false;
        }
    }

    /**
     * Removes all area markers of the set and redraws every loaded region.
     */
    public void refresh() {
        if (!available || markerSet == null) {
            return;
        }
        try {
            // Clearing first removes markers of deleted regions and frees every id before draw
            // creates it again.
            clear();
            int count = 0;
            for (RegionManager manager : core.container().managers()) {
                for (Region region : manager.all()) {
                    if (draw(region)) {
                        count++;
                    }
                }
            }
            drawn = count;
        } catch (Throwable e) {
            core.logger().warning("Could not refresh the Dynmap overlay: " + e.getMessage());
            available = false;
        }
    }

    /**
     * Deletes the set's area markers; a result that is not a Collection is ignored. The copy
     * avoids iterating the live collection while deleteMarker changes it.
     */
    private void clear() throws Exception {
        Object markers = markerSet.getClass().getMethod("getAreaMarkers").invoke(markerSet);
        if (!(markers instanceof Collection<?> collection)) {
            return;
        }
        for (Object marker : new ArrayList<>(collection)) {
            marker.getClass().getMethod("deleteMarker").invoke(marker);
        }
    }

    /**
     * Builds the x and z outline for the area type and creates the marker; returns false for
     * GLOBAL areas, which have no footprint, and when Dynmap returns no marker.
     */
    private boolean draw(Region region) throws Exception {
        Area area = region.area();
        if (area.type() == RegionType.GLOBAL) {
            return false;
        }
        double[] x;
        double[] z;
        // Polygon vertices are used as stored, without the +1 block extension the cuboid case
        // adds.
        if (area.type() == RegionType.POLYGON) {
            List<BlockVec> points = area.points();
            x = new double[points.size()];
            z = new double[points.size()];
            for (int i = 0; i < points.size(); i++) {
                x[i] = points.get(i).x();
                z[i] = points.get(i).z();
            }
        } else if (area.type() == RegionType.SPHERE || area.type() == RegionType.CYLINDER) {
            // Round shapes are approximated by an ellipse through the bounding box
            int steps = 20;
            // Example: minX 0 and maxX 10 give centre 5 and radius 5; the 20 points are 18 degrees
            // apart, so point 0 is at x 10 and point 5 at x 5.
            double centreX = (area.minX() + area.maxX()) / 2.0;
            double centreZ = (area.minZ() + area.maxZ()) / 2.0;
            double radiusX = (area.maxX() - area.minX()) / 2.0;
            double radiusZ = (area.maxZ() - area.minZ()) / 2.0;
            x = new double[steps];
            z = new double[steps];
            for (int i = 0; i < steps; i++) {
                double angle = (Math.PI * 2.0 * i) / steps;
                x[i] = centreX + Math.cos(angle) * radiusX;
                z[i] = centreZ + Math.sin(angle) * radiusZ;
            }
        } else {
            // Max edges get +1 so the outline covers the whole last block: minX 0 and maxX 9 give
            // x from 0 to 10, ten blocks wide. The four corners run around the rectangle in order.
            x = new double[] {area.minX(), area.maxX() + 1.0, area.maxX() + 1.0, area.minX()};
            z = new double[] {area.minZ(), area.minZ(), area.maxZ() + 1.0, area.maxZ() + 1.0};
        }

        // Prefixing the world keeps the same region id in two worlds from colliding inside the one
        // marker set.
        String id = region.world() + "_" + region.id();
        Method create = markerSet.getClass().getMethod(
                "createAreaMarker", String.class, String.class, boolean.class, String.class, double[].class, double[].class, boolean.class);
        // Arguments are id, label (the region id), markup false, world, outline, and persistent
        // false.
        Object marker = create.invoke(markerSet, id, region.id(), false, region.world(), x, z, false);
        if (marker == null) {
            return false;
        }
        // Top is maxY + 1 so the range includes the top block, bottom is minY.
        marker.getClass().getMethod("setRangeY", double.class, double.class)
                .invoke(marker, area.maxY() + 1.0, (double) area.minY());
        marker.getClass().getMethod("setFillStyle", double.class, int.class)
                .invoke(marker, fillOpacity, fillColour);
        marker.getClass().getMethod("setLineStyle", int.class, double.class, int.class)
                .invoke(marker, lineWeight, lineOpacity, lineColour);
        marker.getClass().getMethod("setDescription", String.class).invoke(marker, describe(region));
        return true;
    }

    /**
     * Builds the HTML popup: region id, priority, owners and members only when non-empty
     * (escaped), and the flag count.
     */
    private String describe(Region region) {
        StringBuilder html = new StringBuilder("<div><b>").append(region.id()).append("</b><br/>");
        html.append(label("dynmap.priority")).append(": ").append(region.priority()).append("<br/>");
        if (!region.owners().isEmpty()) {
            html.append(label("dynmap.owners")).append(": ").append(escape(region.owners().toString())).append("<br/>");
        }
        if (!region.members().isEmpty()) {
            html.append(label("dynmap.members")).append(": ").append(escape(region.members().toString())).append("<br/>");
        }
        html.append(label("dynmap.flags")).append(": ").append(region.flagCount()).append("</div>");
        return html.toString();
    }

    /**
     * Localised label text fetched with a null receiver and escaped before going into the HTML.
     */
    private String label(String key) {
        return escape(core.messages().text(null, key));
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again: "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escape(String raw) {
        return raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
