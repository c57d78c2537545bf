package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spatial index chunk→regions.
 *
 * Normal regions are indexed in every chunk bucket their area
 * touches. Regions with more chunks than maxChunks go to the
 * `large` list and are always tested. That way half the world is
 * not indexed "just in case".
 *
 * Removal uses the region's current area, so code that redefines
 * an area must take the region out, change its area and put it
 * back in.
 */
public final class RegionIndex {

    private final Map<Long, List<Region>> buckets = new HashMap<>();
    private final List<Region> large = new ArrayList<>();
    private long maxChunks;

    public RegionIndex(long maxChunks) {
        this.maxChunks = Math.max(1, maxChunks);
    }

    /**
     * Existing entries are not moved to or from large. Rebuild afterwards, as
     * RegionManager.maxChunks does, or remove() may look in the wrong place.
     */
    public void maxChunks(long value) {
        this.maxChunks = Math.max(1, value);
    }

    /**
     * X goes in the high 32 bits and Z in the low 32. The mask stops a negative Z from
     * sign-extending over X: chunkKey(1, -1) is 0x00000001FFFFFFFF.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Globals are never indexed. The region must not already be present, because bucket adds do
     * not check for duplicates.
     */
    public void add(Region region) {
        if (region.isGlobal()) return;
        Area area = region.area();
        if (area.chunkSpan() > maxChunks) {
            if (!large.contains(region)) large.add(region);
            return;
        }
        // The arithmetic shift floors, so block -1 lands in chunk -1 and block 15 in chunk 0.
        int minCX = area.minX() >> 4;
        int maxCX = area.maxX() >> 4;
        int minCZ = area.minZ() >> 4;
        int maxCZ = area.maxZ() >> 4;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                buckets.computeIfAbsent(chunkKey(cx, cz), k -> new ArrayList<>(2)).add(region);
            }
        }
    }

    public void remove(Region region) {
        // Removed from large unconditionally; this does nothing if it was never there.
        large.remove(region);
        Area area = region.area();
        if (area.chunkSpan() > maxChunks) return;
        int minCX = area.minX() >> 4;
        int maxCX = area.maxX() >> 4;
        int minCZ = area.minZ() >> 4;
        int maxCZ = area.maxZ() >> 4;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                long key = chunkKey(cx, cz);
                List<Region> cell = buckets.get(key);
                if (cell != null) {
                    cell.remove(region);
                    // Empty cells are dropped so bucketCount() counts only occupied chunks.
                    if (cell.isEmpty()) buckets.remove(key);
                }
            }
        }
    }

    /** Rebuilds from scratch. */
    public void rebuild(Collection<Region> regions) {
        buckets.clear();
        large.clear();
        for (Region region : regions) add(region);
    }

    /**
     * Regions that contain the given block. The global never
     * appears here.
     */
    public List<Region> at(int x, int y, int z) {
        // A block lies in exactly one chunk, so one bucket plus the large list covers it.
        List<Region> cell = buckets.get(chunkKey(x >> 4, z >> 4));
        List<Region> hit = null;
        if (cell != null) {
            for (int i = 0; i < cell.size(); i++) {
                Region region = cell.get(i);
                if (region.area().contains(x, y, z)) {
                    if (hit == null) hit = new ArrayList<>(4);
                    hit.add(region);
                }
            }
        }
        for (int i = 0; i < large.size(); i++) {
            Region region = large.get(i);
            if (region.area().contains(x, y, z)) {
                if (hit == null) hit = new ArrayList<>(4);
                hit.add(region);
            }
        }
        // Returns an immutable empty list when nothing matches, and a fresh mutable list
        // otherwise.
        return hit == null ? List.of() : hit;
    }

    /**
     * Variant of at(): fills the list given by the caller instead
     * of allocating a new one.
     */
    public void collect(int x, int y, int z, List<Region> out) {
        // out is appended to, not cleared.
        List<Region> cell = buckets.get(chunkKey(x >> 4, z >> 4));
        if (cell != null) {
            for (int i = 0; i < cell.size(); i++) {
                Region region = cell.get(i);
                if (region.area().contains(x, y, z)) out.add(region);
            }
        }
        for (int i = 0; i < large.size(); i++) {
            Region region = large.get(i);
            if (region.area().contains(x, y, z)) out.add(region);
        }
    }

    /**
     * Regions that intersect the given area. If the area exceeds
     * maxChunks chunks, it falls back to "test them all" so as not to
     * iterate over millions of cells.
     */
    public void collectOverlapping(Area area, List<Region> out) {
        int minCX = area.minX() >> 4;
        int maxCX = area.maxX() >> 4;
        int minCZ = area.minZ() >> 4;
        int maxCZ = area.maxZ() >> 4;
        // Computed as long so wide areas cannot overflow: blocks 0..1023 on both axes give 64 * 64
        // = 4096 cells.
        long cells = (long) (maxCX - minCX + 1) * (maxCZ - minCZ + 1);
        if (cells > maxChunks) {
            for (Region region : allIndexed()) {
                // out.contains skips regions found in an earlier cell or already in out before the
                // call.
                if (region.area().intersects(area) && !out.contains(region)) out.add(region);
            }
            return;
        }
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                List<Region> cell = buckets.get(chunkKey(cx, cz));
                if (cell == null) continue;
                for (Region region : cell) {
                    if (region.area().intersects(area) && !out.contains(region)) out.add(region);
                }
            }
        }
        for (Region region : large) {
            if (region.area().intersects(area) && !out.contains(region)) out.add(region);
        }
    }

    /**
     * Bucketed regions appear in every chunk they touch, hence the contains check.
     */
    private List<Region> allIndexed() {
        List<Region> all = new ArrayList<>(large);
        for (List<Region> cell : buckets.values()) {
            for (Region region : cell) {
                if (!all.contains(region)) all.add(region);
            }
        }
        return all;
    }

    public int bucketCount() {
        return buckets.size();
    }

    public int largeCount() {
        return large.size();
    }

    public void clear() {
        buckets.clear();
        large.clear();
    }
}
