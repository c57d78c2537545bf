package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagGroup;

/**
 * The regions of one world: spatial index, global region and the
 * operations on them.
 */
public final class RegionManager {

    private final String world;
    private final RegionIndex index;
    private final Map<String, Region> regions = new LinkedHashMap<>();
    private Region global;
    private final RegionContainer container;

    RegionManager(RegionContainer container, String world, long indexMaxChunks) {
        this.container = container;
        this.world = world;
        this.index = new RegionIndex(indexMaxChunks);
    }

    public String world() {
        return world;
    }

    public RegionIndex index() {
        return index;
    }

    public Region global() {
        return global;
    }

    public Region globalOrCreate() {
        // Created lazily, and creation marks "__global__" dirty.
        if (global == null) {
            global = Region.global(world);
            container.markDirty(world, Region.GLOBAL_ID);
        }
        return global;
    }

    /**
     * Case-insensitive. "__global__" resolves to the global field, which is never in the regions
     * map.
     */
    public Region get(String id) {
        if (id == null) return null;
        String lower = id.toLowerCase(Locale.ROOT);
        if (Region.GLOBAL_ID.equals(lower)) return global;
        return regions.get(lower);
    }

    public boolean has(String id) {
        return get(id) != null;
    }

    /**
     * A live view of the map, without the global.
     */
    public Collection<Region> all() {
        return regions.values();
    }

    public List<Region> allWithGlobal() {
        List<Region> all = new ArrayList<>(regions.values());
        if (global != null) all.add(global);
        return all;
    }

    public int size() {
        return regions.size();
    }

    /** Regions that contain the point, without the global. Sorted. */
    public List<Region> regionsAt(int x, int y, int z) {
        List<Region> hits = index.at(x, y, z);
        // index.at returns an immutable empty list on no match, and sorting only above one element
        // never touches it.
        if (hits.size() > 1) hits.sort(ORDER);
        return hits;
    }

    public List<Region> overlapping(Area area) {
        List<Region> hits = new ArrayList<>();
        index.collectOverlapping(area, hits);
        hits.sort(ORDER);
        return hits;
    }

    /** Evaluation order: priority desc, depth desc, id. */
    private static final Comparator<Region> ORDER = (a, b) -> {
        int byPriority = Integer.compare(b.priority(), a.priority());
        if (byPriority != 0) return byPriority;
        int byDepth = Integer.compare(b.depth(), a.depth());
        if (byDepth != 0) return byDepth;
        // The id tie-break makes the order total, so regions with equal priority and depth always
        // evaluate the same way.
        return a.id().compareTo(b.id());
    };

    /* ---------------------------------------------------- lifecycle -- */

    /** Without marking dirty: used when loading from the store. */
    void addLoaded(Region region) {
        // A loaded global replaces the current one. Ids are keyed lower-case to match get().
        if (region.isGlobal()) {
            global = region;
            return;
        }
        regions.put(region.id().toLowerCase(Locale.ROOT), region);
        index.add(region);
    }

    public void add(Region region) {
        addLoaded(region);
        touch(region);
        container.onRegionsChanged();
    }

    public boolean remove(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        if (Region.GLOBAL_ID.equals(lower)) {
            if (global == null) return false;
            global = null;
            container.markDeleted(world, Region.GLOBAL_ID);
            return true;
        }
        Region region = regions.remove(lower);
        if (region == null) return false;
        index.remove(region);
        // Children that pointed to it: left orphaned, not dragged along
        for (Region other : regions.values()) {
            if (other.parent() == region) {
                other.parent(null);
                touch(other);
            }
        }
        container.markDeleted(world, lower);
        container.onRegionsChanged();
        return true;
    }

    /* ---------------------------------------------------- mutation -- */

    /**
     * Redefines the area, reindexing the region.
     */
    public void redefine(Region region, Area newArea) {
        // Order matters: the index removes by the current area, so removing after
        // region.area(newArea) would leave stale entries in the old chunks.
        index.remove(region);
        region.area(newArea);
        index.add(region);
        touch(region);
    }

    public void setPriority(Region region, int priority) {
        region.priority(priority);
        touch(region);
    }

    /** False if the parent would form a cycle. */
    public boolean setParent(Region region, Region parent) {
        // A null parent skips the walk and clears the link. The walk goes up from the new parent,
        // and finding region there means a cycle. If A's parent is B, setParent(B, A) walks A,
        // then B, and returns false. Only 64 levels are checked.
        if (parent == region) return false;
        // Cycle: if parent is already (transitively) a child of region
        int guard = 0;
        for (Region p = parent; p != null && guard++ < 64; p = p.parent()) {
            if (p == region) return false;
        }
        region.parent(parent);
        touch(region);
        return true;
    }

    public void setFlag(Region region, Flag flag, Object value) {
        region.setFlag(flag, value);
        touch(region);
        container.onFlagsChanged();
    }

    public void setFlagGroup(Region region, Flag flag, FlagGroup group) {
        region.setFlagGroup(flag, group);
        touch(region);
    }

    /**
     * Renames: ids are identity throughout the store, so here
     * "rename" means recreating under another id (keeping everything)
     * and deleting the old one. Returns false if the new one already exists.
     */
    public boolean rename(Region region, String newId) {
        String lower = newId.toLowerCase(Locale.ROOT);
        if (regions.containsKey(lower)) return false;
        Region copy = new Region(lower, world, region.area());
        copy.priority(region.priority());
        copy.owners().copyFrom(region.owners());
        copy.members().copyFrom(region.members());
        copy.flags().putAll(region.flags());
        copy.flagGroups().putAll(region.flagGroups());
        copy.createdAt(region.createdAt());
        copy.createdBy(region.createdBy());
        copy.conditions().addAll(region.conditions());
        copy.activeConditions(region.activeConditions());
        copy.expiresAt(region.expiresAt());
        copy.rentedUntil(region.rentedUntil());
        copy.rentedBy(region.rentedBy());
        copy.parent(region.parent());
        // Children that pointed to the old one move to the new one
        for (Region other : regions.values()) {
            if (other.parent() == region) {
                other.parent(copy);
                touch(other);
            }
        }
        remove(region.id());
        add(copy);
        return true;
    }

    /** Marks as modified and dirty (what an in-place mutation needs). */
    public void touch(Region region) {
        region.updatedAt(System.currentTimeMillis());
        container.markDirty(world, region.id());
    }

    /** After editing parents by hand. */
    public void relinkParents() {
        linkParents();
    }

    /* ---------------------------------------------------- internals -- */

    void linkParents() {
        // Parents and cycle validation after loading
        for (Region region : allWithGlobal()) {
            String parentId = region.parentId();
            if (parentId == null || parentId.isBlank()) continue;
            // A parent id that does not resolve, or resolves to the region itself, leaves the
            // region without a parent.
            Region parent = get(parentId);
            if (parent == null || parent == region) {
                region.parent(null); // dangling
            } else {
                region.parent(parent);
            }
        }
        // Break cycles if a yml came in edited by hand
        for (Region region : allWithGlobal()) {
            // A slow/fast walk per region; on a meeting, this region's own parent link is cut when
            // the region lies on the loop (a region that only leads into a loop keeps its link).
            // With A→B→A, scanning A meets at B on the second step, and A loses its parent, which
            // also ends B's loop. The guard caps it at 64 steps.
            Region slow = region;
            Region fast = region.parent();
            int guard = 0;
            while (fast != null && guard++ < 64) {
                if (fast == slow) {
                    Region step = slow.parent();
                    while (step != slow && step != region) step = step.parent();
                    if (step == region) region.parent(null);
                    break;
                }
                fast = fast.parent();
                if (fast == null) break;
                fast = fast.parent();
                slow = slow.parent();
            }
        }
    }

    void rebuildIndex() {
        index.rebuild(regions.values());
    }

    void maxChunks(long value) {
        // Placement in large or in buckets depends on the threshold, so the whole index is
        // rebuilt.
        index.maxChunks(value);
        rebuildIndex();
    }

    public void clear() {
        // Memory only: nothing is marked deleted in the container.
        regions.clear();
        global = null;
        index.clear();
    }

    public static Comparator<Region> order() {
        return ORDER;
    }
}
