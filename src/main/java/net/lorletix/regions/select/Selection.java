package net.lorletix.regions.select;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.CylinderArea;
import net.lorletix.regions.region.PolygonArea;
import net.lorletix.regions.region.RegionType;
import net.lorletix.regions.region.SphereArea;

/**
 * Mutable selection (two corners, or polygon vertices). Convertible to any {@link Area}.
 */
public final class Selection {

    /**
     * Null until the first world is set, so the first world(...) call never counts as a change of
     * world.
     */
    private String world;
    private BlockVec pos1;
    private BlockVec pos2;

    private RegionType mode = RegionType.CUBOID;
    private final List<BlockVec> vertices = new ArrayList<>();
    /**
     * Placeholder span that the first polygon vertex overwrites. addVertex sets both bounds to
     * that vertex's Y.
     */
    private int polyMinY = 0;
    private int polyMaxY = 255;

    /** Set when the last {@link #world} call detected a change of world. */
    private boolean wasReset;

    public String world() { return world; }

    public void world(String w) {
        // Resets only when a world was already set and the new one differs. Moving corners within
        // one world keeps the other corner.
        if (world != null && !world.equals(w)) {
            pos1 = null;
            pos2 = null;
            vertices.clear();
            // Stays set until takeWorldReset() reads it, so callers can report the reset after the
            // fact.
            wasReset = true;
        }
        world = w;
    }

    /** Reports (and clears) whether the last {@link #world} call reset the selection. */
    public boolean takeWorldReset() {
        // Read-and-clear, so a single reset is reported once.
        boolean r = wasReset;
        wasReset = false;
        return r;
    }

    public BlockVec pos1() { return pos1; }

    public BlockVec pos2() { return pos2; }

    public void pos1(String world, BlockVec p) {
        // The world must be applied before storing the point. A reset nulls both corners, and this
        // order keeps the new one.
        world(world);
        this.pos1 = p;
    }

    public void pos2(String world, BlockVec p) {
        world(world);
        this.pos2 = p;
    }

    public RegionType mode() { return mode; }

    /** Switches mode, clearing whichever point set does not follow it. */
    public void mode(RegionType m) {
        // GLOBAL has no selectable geometry; fall back to the default cuboid.
        this.mode = (m == null || m == RegionType.GLOBAL) ? RegionType.CUBOID : m;
        // Only polygon mode drops the corners. Switching among cuboid, sphere and cylinder keeps
        // pos1/pos2 and reinterprets them as the new shape.
        if (mode == RegionType.POLYGON) {
            pos1 = null;
            pos2 = null;
        } else {
            vertices.clear();
        }
    }

    /** @return Whether the selection is in polygon mode. */
    public boolean polygonMode() { return mode == RegionType.POLYGON; }

    /** Cycles to the next selection shape, resetting whichever corners do not follow it. */
    public RegionType nextMode() {
        RegionType next;
        // Cycle is CUBOID → POLYGON → SPHERE → CYLINDER → CUBOID. The default branch covers
        // CYLINDER.
        switch (mode) {
            case CUBOID -> next = RegionType.POLYGON;
            case POLYGON -> next = RegionType.SPHERE;
            case SPHERE -> next = RegionType.CYLINDER;
            default -> next = RegionType.CUBOID;
        }
        mode(next);
        return next;
    }

    /** @return The polygon vertices in click order. */
    public List<BlockVec> vertices() { return vertices; }

    /** Adds a polygon vertex on {@code world}. */
    public int addVertex(String world, BlockVec point) {
        // Applied before adding, so a change of world empties the old vertices first. The new
        // point then becomes vertex 1 and resets the Y span.
        world(world);
        vertices.add(point);
        // The first vertex replaces the span rather than widening the 0..255 placeholder. A first
        // click at y=64 gives 64..64.
        if (vertices.size() == 1) {
            polyMinY = point.y();
            polyMaxY = point.y();
        } else {
            polyMinY = Math.min(polyMinY, point.y());
            polyMaxY = Math.max(polyMaxY, point.y());
        }
        return vertices.size();
    }

    /** Removes the last vertex, as left-click does while placing points. */
    public int removeLastVertex() {
        // No-op on an empty list, which then returns 0. The Y span keeps any extent contributed by
        // the removed vertex.
        if (!vertices.isEmpty()) vertices.remove(vertices.size() - 1);
        return vertices.size();
    }

    public int polyMinY() { return polyMinY; }

    public int polyMaxY() { return polyMaxY; }

    /** Overrides the vertical span of a polygon (swapped if reversed). */
    public void vertical(int minY, int maxY) {
        // Order-insensitive: vertical(80, 10) stores 10..80.
        this.polyMinY = Math.min(minY, maxY);
        this.polyMaxY = Math.max(minY, maxY);
    }

    public boolean isComplete() {
        // A polygon needs at least three vertices. Every other mode needs both corners.
        return mode == RegionType.POLYGON ? vertices.size() >= 3 : pos1 != null && pos2 != null;
    }

    /** @return The shape this selection will complete to. */
    public RegionType type() { return mode; }

    public Area toArea() {
        // Callers must handle null for an incomplete selection.
        if (!isComplete()) return null;
        switch (mode) {
            case POLYGON: return new PolygonArea(vertices, polyMinY, polyMaxY);
            case SPHERE: return SphereArea.between(pos1, pos2);
            case CYLINDER: return CylinderArea.between(pos1, pos2);
            default: return CuboidArea.of(pos1, pos2);
        }
    }

    /**
     * Rebuilds the selection from an existing Area for editing (min/max corners, a polygon's
     * vertices, or centre and radius corners for spheres and cylinders).
     */
    public void fromArea(String world, Area area) {
        // Assigned directly, bypassing world(...), so loading an area neither clears points nor
        // raises the reset flag.
        this.world = world;
        // GLOBAL has no shape of its own here. It is edited as a cuboid through the min/max
        // corners in the default branch.
        this.mode = area.type() == RegionType.GLOBAL ? RegionType.CUBOID : area.type();
        vertices.clear();
        pos1 = null;
        pos2 = null;
        switch (area.type()) {
            case POLYGON -> {
                vertices.addAll(area.points());
                polyMinY = area.minY();
                // The span is taken from the area, not recomputed from the vertices.
                polyMaxY = area.maxY();
            }
            case SPHERE -> {
                SphereArea s = (SphereArea) area;
                pos1 = s.centre();
                // The second corner sits one radius along +X. Centre (0,64,0) with radius 5 gives
                // pos2 (5,64,0).
                pos2 = s.centre().add(s.radius(), 0, 0);
            }
            case CYLINDER -> {
                CylinderArea cy = (CylinderArea) area;
                // Corners encode centre at minY and centre plus (radiusX, radiusZ) at maxY. Centre
                // (10,_,10), radii 3/4, Y 60..70 gives (10,60,10) and (13,70,14).
                pos1 = new BlockVec(cy.centre().x(), area.minY(), cy.centre().z());
                pos2 = new BlockVec(cy.centre().x() + cy.radiusX(), area.maxY(), cy.centre().z() + cy.radiusZ());
            }
            default -> {
                pos1 = area.min();
                pos2 = area.max();
            }
        }
    }

    /**
     * Keeps the world and the polygon Y span. Only the points and the mode are reset.
     */
    public void clear() {
        pos1 = null;
        pos2 = null;
        vertices.clear();
        mode = RegionType.CUBOID;
    }

    /**
     * Replaces the selection from a defining area, preserving the world.
     */
    public void setArea(Area area) {
        // Ignored until a world is known, so a never-used selection stays empty.
        if (world == null || area == null) return;
        fromArea(world, area);
    }

    public long volume() {
        Area a = toArea();
        // An incomplete selection reports a volume of 0.
        return a == null ? 0 : a.volume();
    }
}
