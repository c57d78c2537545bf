/*
 * Draws region outlines as dust particles that only the given player sees. A concurrent map from
 * player id to Watch holds live outlines, edited by watch, toggle, unwatch and forget; each tick
 * drops watchers who are offline and hands a draw for the rest to the scheduler. draw picks a
 * point generator by area type, sends at most maxPoints of the points within radius of the player,
 * then sends larger edge-coloured dots at the shape's corners. configure clamps the numeric
 * settings and replaces all five colours from packed RGB ints.
 */
package net.lorletix.regions.select;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.CylinderArea;
import net.lorletix.regions.region.RegionType;
import net.lorletix.regions.region.SphereArea;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Shows a region's outline as particles to players. */
public final class PreviewService {
    private final RegionsCore core;

    /** What a watching player is shown. */
    public record Watch(String world, Area area, Color color, String label) {}

    /**
     * A ConcurrentHashMap lets tick remove entries while iterating its entry set, and lets other
     * callers edit the map meanwhile, without a ConcurrentModificationException.
     */
    private final Map<UUID, Watch> watching = new ConcurrentHashMap<>();
    private boolean enabled = true;
    /**
     * Viewing distance in blocks; points farther from the player are not sent.
     */
    private int radius = 64;
    /**
     * Caps outline particles per draw; corner dots are not counted.
     */
    private int maxPoints = 600;
    private int interval = 10;
    /** Accent used for corner markers. */
    private Color edgeColor = Color.WHITE;
    /**
     * normal and expand both default to the same green.
     */
    private Color normalColor = Color.fromRGB(0x55FF55);
    private Color expandColor = Color.fromRGB(0x55FF55);
    private Color contractColor = Color.fromRGB(0xFF5555);
    private Color shiftColor = Color.fromRGB(0x55FFFF);

    public PreviewService(RegionsCore core) {
        this.core = core;
    }

    public void configure(boolean enabled, int radius, int maxPoints, int interval,
                          int edge, int normal, int expand, int contract, int shift) {
        this.enabled = enabled;
        // radius is clamped to 8..256 and maxPoints to 50..5000, so 300 becomes 256 and 20 becomes
        // 50; interval only has a floor of 2.
        this.radius = Math.max(8, Math.min(256, radius));
        this.maxPoints = Math.max(50, Math.min(5000, maxPoints));
        this.interval = Math.max(2, interval);
        this.edgeColor = Color.fromRGB(edge);
        this.normalColor = Color.fromRGB(normal);
        this.expandColor = Color.fromRGB(expand);
        this.contractColor = Color.fromRGB(contract);
        this.shiftColor = Color.fromRGB(shift);
    }

    public boolean enabled() {
        return enabled;
    }

    public int interval() {
        return interval;
    }

    public Color normalColor() {
        return normalColor;
    }

    public Color expandColor() {
        return expandColor;
    }

    public Color contractColor() {
        return contractColor;
    }

    public Color shiftColor() {
        return shiftColor;
    }

    /**
     * Starts showing an outline to a player.
     * A null color falls back to the normal colour.
     */
    public void watch(Player player, String world, Area area, Color color, String label) {
        // Does nothing while disabled or for a null area; otherwise replaces any watch the player
        // already had.
        if (!enabled || area == null) {
            return;
        }
        watching.put(player.getUniqueId(), new Watch(world, area, color == null ? normalColor : color, label));
    }

    public void unwatch(Player player) {
        watching.remove(player.getUniqueId());
    }

    public boolean isWatching(Player player) {
        return watching.containsKey(player.getUniqueId());
    }

    public Watch watchOf(Player player) {
        return watching.get(player.getUniqueId());
    }

    /** Toggles a live outline for a player; returns true if it was turned off. */
    public boolean toggle(Player player, String world, Area area, Color color, String label) {
        if (isWatching(player)) {
            unwatch(player);
            return true;
        }
        watch(player, world, area, color, label);
        return false;
    }

    public int watchers() {
        return watching.size();
    }

    /** Removes a player from the watch list by id. */
    public void forget(UUID player) {
        watching.remove(player);
    }

    /** Draws every watched area for its online watcher and drops offline ones. */
    public void tick() {
        // While disabled, stored watches stay in the map but are not drawn.
        if (!enabled || watching.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, Watch> watch : watching.entrySet()) {
            Player player = Bukkit.getPlayer(watch.getKey());
            if (player == null || !player.isOnline()) {
                watching.remove(watch.getKey());
                continue;
            }
            Watch target = watch.getValue();
            // The world check and draw run inside the task given to
            // core.scheduler().onEntityThread, not on the thread calling tick.
            core.scheduler().onEntityThread(player, () -> {
                // Compared case-sensitively when the task runs; a player in another world keeps
                // the watch and sees it again on returning.
                if (!player.getWorld().getName().equals(target.world())) {
                    return;
                }
                draw(player, target.area(), target.color());
            });
        }
    }

    /** Shows an outline once with a chosen colour. */
    public void flash(Player player, Area area, Color color) {
        if (!enabled || area == null) {
            return;
        }
        draw(player, area, color == null ? normalColor : color);
    }

    /** Spawns dust particles tracing the area's edges near the player. */
    public void draw(Player player, Area area, Color color) {
        if (!enabled || area == null) {
            return;
        }
        // Every point is built in the player's world, so distanceSquared to the player's location
        // does not throw for mismatched worlds.
        World world = player.getWorld();
        Location eye = player.getLocation();
        List<Location> points = switch (area.type()) {
            case POLYGON -> polygonPoints(world, area);
            case SPHERE -> spherePoints(world, (SphereArea) area);
            case CYLINDER -> cylinderPoints(world, (CylinderArea) area);
            // BOX and any other type fall back to the bounding-box outline; the casts above assume
            // SPHERE and CYLINDER areas are those subclasses.
            default -> boxPoints(world, area);
        };
        Particle.DustOptions body = new Particle.DustOptions(color, 1.0F);
        Particle.DustOptions corner = new Particle.DustOptions(edgeColor, 1.4F);
        int drawn = 0;
        // Comparing squared distances avoids a square root; the default 64 gives 4096.
        double radiusSquared = (double) radius * radius;
        for (Location point : points) {
            if (drawn >= maxPoints) {
                break;
            }
            // Out-of-range points are skipped without counting, so the budget goes to points near
            // the player.
            if (point.distanceSquared(eye) > radiusSquared) {
                continue;
            }
            // One particle with zero offset and speed at the exact point; Player.spawnParticle
            // sends it to this player only.
            player.spawnParticle(Particle.DUST, point, 1, 0.0, 0.0, 0.0, 0.0, body);
            drawn++;
        }
        for (Location point : corners(world, area)) {
            if (point.distanceSquared(eye) > radiusSquared) {
                continue;
            }
            player.spawnParticle(Particle.DUST, point, 1, 0.0, 0.0, 0.0, 0.0, corner);
        }
    }

    private List<Location> boxPoints(World world, Area area) {
        double minX = area.minX();
        double minY = area.minY();
        double minZ = area.minZ();
        // Maxima get +1 because block coordinates are inclusive and the outline sits on the far
        // faces; a box from x 0 to 9 spans 0 to 10.
        double maxX = area.maxX() + 1;
        double maxY = area.maxY() + 1;
        double maxZ = area.maxZ() + 1;
        double lengthX = maxX - minX;
        double lengthY = maxY - minY;
        double lengthZ = maxZ - minZ;
        // Twelve edges, four along each axis. For a 10x10x10 box total is 120, and 120/600 is 0.2,
        // so step is raised to 0.5 and each axis loop adds 21 positions on four edges.
        double total = 4.0 * (lengthX + lengthY + lengthZ);
        double step = Math.max(0.5, total / Math.max(1, maxPoints));
        List<Location> points = new ArrayList<>(Math.min(maxPoints + 16, 2048));
        for (double x = minX; x <= maxX; x += step) {
            points.add(new Location(world, x, minY, minZ));
            points.add(new Location(world, x, minY, maxZ));
            points.add(new Location(world, x, maxY, minZ));
            points.add(new Location(world, x, maxY, maxZ));
        }
        for (double z = minZ; z <= maxZ; z += step) {
            points.add(new Location(world, minX, minY, z));
            points.add(new Location(world, maxX, minY, z));
            points.add(new Location(world, minX, maxY, z));
            points.add(new Location(world, maxX, maxY, z));
        }
        for (double y = minY; y <= maxY; y += step) {
            points.add(new Location(world, minX, y, minZ));
            points.add(new Location(world, maxX, y, minZ));
            points.add(new Location(world, minX, y, maxZ));
            points.add(new Location(world, maxX, y, maxZ));
        }
        return points;
    }

    /** Polygon: the boundary lines on the bottom and rim, plus vertical posts at every vertex. */
    private List<Location> polygonPoints(World world, Area area) {
        List<BlockVec> vertices = area.points();
        List<Location> points = new ArrayList<>();
        if (vertices.isEmpty()) {
            return points;
        }
        double minY = area.minY();
        double maxY = area.maxY() + 1;
        // Posts share half of maxPoints: a polygon 20 blocks high with 4 vertices and maxPoints
        // 600 gives 20*4/300, about 0.27, raised to 0.5, so each post has 41 points.
        double step = Math.max(0.5, (maxY - minY) * vertices.size() / Math.max(1.0, maxPoints / 2.0));
        for (int i = 0; i < vertices.size(); i++) {
            BlockVec a = vertices.get(i);
            // The modulo wraps the last vertex back to the first, closing the outline.
            BlockVec b = vertices.get((i + 1) % vertices.size());
            // Vertical post up the corner.
            for (double y = minY; y <= maxY; y += step) {
                points.add(new Location(world, a.x() + 0.5, y, a.z() + 0.5));
            }
            // Horizontal sides of the prism (bottom and rim).
            double dx = b.x() - a.x();
            double dz = b.z() - a.z();
            double length = Math.sqrt(dx * dx + dz * dz);
            // About one sample per block of side length, between 1 and 64; t runs 0 to 1
            // inclusive, so each vertex is sampled by both sides touching it.
            int steps = (int) Math.max(1, Math.min(64, length));
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                points.add(new Location(world, a.x() + 0.5 + dx * t, minY, a.z() + 0.5 + dz * t));
                points.add(new Location(world, a.x() + 0.5 + dx * t, maxY, a.z() + 0.5 + dz * t));
            }
        }
        return points;
    }

    /** Sphere: three rings on the XZ, XY and ZY planes. */
    private List<Location> spherePoints(World world, SphereArea area) {
        BlockVec centre = area.centre();
        // This local radius hides the viewing-distance field. Steps are six per block of radius,
        // clamped to 24..180: radius 10 gives 10.5*6 = 63 steps and 189 points.
        double radius = area.radius() + 0.5;
        int steps = (int) Math.max(24, Math.min(180, radius * 6));
        List<Location> points = new ArrayList<>(steps * 3);
        for (int i = 0; i < steps; i++) {
            double angle = 2 * Math.PI * i / steps;
            double cos = Math.cos(angle) * radius;
            double sin = Math.sin(angle) * radius;
            points.add(new Location(world, centre.x() + 0.5 + cos, centre.y() + 0.5, centre.z() + 0.5 + sin));
            points.add(new Location(world, centre.x() + 0.5 + cos, centre.y() + 0.5 + sin, centre.z() + 0.5));
            // The third ring puts cos on Y and sin on Z, giving the ZY plane.
            points.add(new Location(world, centre.x() + 0.5, centre.y() + 0.5 + cos, centre.z() + 0.5 + sin));
        }
        return points;
    }

    /** Cylinder: top and bottom rings plus vertical lines at the quarter angles. */
    private List<Location> cylinderPoints(World world, CylinderArea area) {
        BlockVec centre = area.centre();
        // Separate X and Z radii allow an elliptical outline.
        double radiusX = area.radiusX() + 0.5;
        double radiusZ = area.radiusZ() + 0.5;
        double minY = area.minY();
        double maxY = area.maxY() + 1;
        // Resolution follows the larger radius: radiusX 3 and radiusZ 8 give 8.5*6 = 51 steps.
        int steps = (int) Math.max(24, Math.min(180, Math.max(radiusX, radiusZ) * 6));
        List<Location> points = new ArrayList<>(steps * 2 + 64);
        for (int i = 0; i < steps; i++) {
            double angle = 2 * Math.PI * i / steps;
            double x = centre.x() + 0.5 + Math.cos(angle) * radiusX;
            double z = centre.z() + 0.5 + Math.sin(angle) * radiusZ;
            points.add(new Location(world, x, minY, z));
            points.add(new Location(world, x, maxY, z));
        }
        // About 32 samples over the height, never closer than half a block.
        double step = Math.max(0.5, (maxY - minY) / 32.0);
        for (int quarter = 0; quarter < 4; quarter++) {
            // Angles 0, 90, 180 and 270 degrees put the lines on the +X, +Z, -X and -Z sides.
            double angle = Math.PI / 2 * quarter;
            double x = centre.x() + 0.5 + Math.cos(angle) * radiusX;
            double z = centre.z() + 0.5 + Math.sin(angle) * radiusZ;
            for (double y = minY; y <= maxY; y += step) {
                points.add(new Location(world, x, y, z));
            }
        }
        return points;
    }

    /** Highlighted corner dots: bounding corners for boxes, vertex posts for polygons and
     * a single marker point for round shapes. */
    private List<Location> corners(World world, Area area) {
        if (area.type() == RegionType.SPHERE
                || area.type() == RegionType.CYLINDER) {
            // X and Z come from the first stored point when there is one, else from center(),
            // while Y always comes from center().
            BlockVec centre = area.points().isEmpty() ? area.center() : area.points().get(0);
            return List.of(new Location(world, centre.x() + 0.5, area.center().y() + 0.5, centre.z() + 0.5));
        }
        if (area.type() == RegionType.POLYGON) {
            List<Location> list = new ArrayList<>();
            for (BlockVec vertex : area.points()) {
                // Two dots per vertex, at the bottom and at maxY + 1, the same ends as the
                // polygon's posts.
                list.add(new Location(world, vertex.x() + 0.5, area.minY(), vertex.z() + 0.5));
                list.add(new Location(world, vertex.x() + 0.5, area.maxY() + 1, vertex.z() + 0.5));
            }
            return list;
        }
        double minX = area.minX();
        double minY = area.minY();
        double minZ = area.minZ();
        // Same +1 maxima as boxPoints, so the eight dots land on the outline's corners.
        double maxX = area.maxX() + 1;
        double maxY = area.maxY() + 1;
        double maxZ = area.maxZ() + 1;
        return List.of(
                new Location(world, minX, minY, minZ), new Location(world, maxX, minY, minZ),
                new Location(world, minX, minY, maxZ), new Location(world, maxX, minY, maxZ),
                new Location(world, minX, maxY, minZ), new Location(world, maxX, maxY, minZ),
                new Location(world, minX, maxY, maxZ), new Location(world, maxX, maxY, maxZ));
    }

}
