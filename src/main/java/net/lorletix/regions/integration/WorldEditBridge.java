/*
 * Reads a player's current selection from the WorldEdit plugin entirely through reflection and
 * turns it into one of this project's Area shapes. selectionOf looks up the plugin, gets the
 * player's session and asks it for its selection. It then passes that selection to convert, which
 * picks a shape from the selection class's simple name. Every failure on this path, whether a
 * missing plugin, a missing method or anything thrown, ends in null rather than an exception.
 */
package net.lorletix.regions.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.CylinderArea;
import net.lorletix.regions.region.PolygonArea;
import net.lorletix.regions.region.SphereArea;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads the player's WorldEdit selection through WorldEdit's public API,
 * accessed reflectively so WorldEdit stays an optional dependency.
 *
 * <p>Supports cuboid, polygon (vertical prism), cylinder and ellipsoid; anything
 * else is approximated by its bounding box as a cuboid.
 */
public final class WorldEditBridge {

    /**
     * Static-only holder; instances are never created.
     */
    private WorldEditBridge() {
    }

    /** True when WorldEdit is installed and enabled. */
    public static boolean available() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("WorldEdit");
        return plugin != null && plugin.isEnabled();
    }

    /** Returns the player's current selection as an {@link Area}, or null. */
    public static Area selectionOf(Player player) {
        Plugin worldEdit = Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (worldEdit == null || !worldEdit.isEnabled()) {
            return null;
        }
        try {
            // WorldEditPlugin#getSession(Player)
            Method getSession = worldEdit.getClass().getMethod("getSession", Player.class);
            Object session = getSession.invoke(worldEdit, player);
            // Without a session there is no selection to read.
            if (session == null) {
                return null;
            }
            Object region = selection(session);
            if (region == null) {
                return null;
            }
            return convert(region);
        } catch (Throwable throwable) {
            // Throwable is caught, so even linkage errors from a mismatched WorldEdit end as "no
            // selection".
            return null;
        }
    }

    private static Object selection(Object session) throws Exception {
        for (Method method : session.getClass().getMethods()) {
            // Only a zero-argument getSelection is accepted; if none exists the result is null and
            // selectionOf reports no selection.
            if (method.getName().equals("getSelection") && method.getParameterCount() == 0) {
                return method.invoke(session);
            }
        }
        return null;
    }

    private static Area convert(Object region) throws Exception {
        // The shape is chosen from substrings of the class's simple name, and "Polygonal" is
        // tested before the bounding-box types.
        String type = region.getClass().getSimpleName();
        if (type.contains("Polygonal")) {
            Object points = region.getClass().getMethod("getPoints").invoke(region);
            List<BlockVec> vertices = new ArrayList<>();
            if (points instanceof List<?> list) {
                for (Object point : list) {
                    // Vertex Y is fixed at 0 because the prism's height comes from getMinimumY and
                    // getMaximumY below.
                    vertices.add(new BlockVec(intOf(point, "x"), 0, intOf(point, "z")));
                }
            }
            // A polygon needs at least three vertices; fewer gives no area.
            if (vertices.size() < 3) {
                return null;
            }
            int minY = intOf(region.getClass().getMethod("getMinimumY").invoke(region));
            int maxY = intOf(region.getClass().getMethod("getMaximumY").invoke(region));
            return new PolygonArea(vertices, minY, maxY);
        }
        // All other region types expose their bounding corners.
        Object min = region.getClass().getMethod("getMinimumPoint").invoke(region);
        Object max = region.getClass().getMethod("getMaximumPoint").invoke(region);
        BlockVec low = new BlockVec(intOf(min, "x"), intOf(min, "y"), intOf(min, "z"));
        BlockVec high = new BlockVec(intOf(max, "x"), intOf(max, "y"), intOf(max, "z"));

        if (type.contains("Sphere") || type.contains("Ellipsoid")) {
            // Radii are half the extent with integer division: low x=0 and high x=10 gives rx=5
            // and centre 5, while high x=9 gives rx=4 and centre 4.
            int rx = (high.x() - low.x()) / 2;
            int ry = (high.y() - low.y()) / 2;
            int rz = (high.z() - low.z()) / 2;
            BlockVec centre = new BlockVec(low.x() + rx, low.y() + ry, low.z() + rz);
            // Only equal radii on all three axes give a sphere; otherwise ry is dropped and the
            // shape becomes an elliptical cylinder spanning the full box height.
            if (rx == ry && ry == rz) {
                // Math.max(1, ...) keeps every radius at least 1, so a one-block-wide selection,
                // whose halved extent is 0, still gets radius 1.
                return new SphereArea(centre.x(), centre.y(), centre.z(), Math.max(1, rx));
            }
            return new CylinderArea(centre.x(), centre.z(), Math.max(1, rx), Math.max(1, rz),
                    low.y(), high.y());
        }
        if (type.contains("Cylinder")) {
            int rx = Math.max(1, (high.x() - low.x()) / 2);
            int rz = Math.max(1, (high.z() - low.z()) / 2);
            // The centre is low corner plus radius on each axis, matching the ellipsoid case
            // above.
            return new CylinderArea(low.x() + rx, low.z() + rz, rx, rz, low.y(), high.y());
        }
        // Every other selection type falls back to its bounding box.
        return CuboidArea.of(low, high);
    }

    private static int intOf(Object vector, String axis) throws Exception {
        try {
            // Tries a bean-style getter such as getX first, then falls back to a record-style
            // accessor such as x().
            return intOf(vector.getClass().getMethod("get" + axis.toUpperCase()).invoke(vector));
        } catch (NoSuchMethodException noSuch) {
            return intOf(vector.getClass().getMethod(axis).invoke(vector));
        }
    }

    private static int intOf(Object value) {
        // Anything that is not a Number reads as 0.
        return value instanceof Number number ? number.intValue() : 0;
    }
}
