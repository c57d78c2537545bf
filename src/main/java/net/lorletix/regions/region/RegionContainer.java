/*
 * Keeps one RegionManager per world, keyed by lower-cased world name. It turns block lookups into
 * ApplicableRegionSet results that combine the regions found, the world's global region, the
 * core's group resolver and the build-denial setting. Query counts and sampled timing go into
 * atomic counters; cache hits are counted only when callers report them through countCacheHit.
 * Managers report changes through package-private hooks, which forward to storage or rebuild the
 * core's usage data. loadAll replaces every manager at once: it adds all regions first, then links
 * parents and rebuilds indexes per world.
 */
package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.regions.RegionsCore;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * The region registry - one RegionManager per indexed world and the query entry
 * point. Also tallies query statistics with sampled timing.
 */
public final class RegionContainer {

    private final RegionsCore core;
    private final Map<String, RegionManager> worlds = new LinkedHashMap<>();

    private final AtomicLong queryCount = new AtomicLong();
    private final AtomicLong queryNanos = new AtomicLong();
    private final AtomicLong cacheHits = new AtomicLong();

    private boolean denyBuildForNonMembers = true;

    /** Timing is taken on every Nth query to keep the read path cheap. */
    private static final int TIMING_SAMPLE = 64;
    private int sampleCounter;

    /**
     * Lazily built shared result for misses; configure drops it because it captures
     * denyBuildForNonMembers.
     */
    private ApplicableRegionSet emptySet;

    /** Chunk limit handed to each world's manager. */
    private long maxChunks = 4096;

    public RegionContainer(RegionsCore core) {
        this.core = core;
    }

    public void configure(boolean denyBuildForNonMembers, long maxChunks) {
        this.denyBuildForNonMembers = denyBuildForNonMembers;
        this.emptySet = null;
        // Floored at 1 and pushed to existing managers; managers created later receive it through
        // getOrCreate.
        this.maxChunks = Math.max(1, maxChunks);
        for (RegionManager manager : worlds.values()) {
            manager.maxChunks(this.maxChunks);
        }
    }

    public boolean denyBuildForNonMembers() {
        return denyBuildForNonMembers;
    }

    public RegionManager get(String world) {
        // Locale.ROOT makes the lookup case-insensitive independent of the default locale,
        // matching the keys getOrCreate stores.
        return world == null ? null : worlds.get(world.toLowerCase(Locale.ROOT));
    }

    public RegionManager get(World world) {
        return world == null ? null : get(world.getName());
    }

    public RegionManager getOrCreate(String world) {
        // The key is lower-cased, but the manager keeps the spelling from its first creation,
        // which worldNames reports.
        return worlds.computeIfAbsent(world.toLowerCase(Locale.ROOT),
                key -> new RegionManager(this, world, maxChunks));
    }

    public RegionManager getOrCreate(World world) {
        return getOrCreate(world.getName());
    }

    public Collection<RegionManager> managers() {
        return worlds.values();
    }

    public List<String> worldNames() {
        List<String> names = new ArrayList<>();
        for (RegionManager manager : worlds.values()) {
            names.add(manager.world());
        }
        return names;
    }

    public boolean isProtected(World world) {
        RegionManager manager = get(world);
        // A world counts as protected when it has any region or a non-null global region.
        return manager != null && (manager.size() > 0 || manager.global() != null);
    }

    public int totalRegions() {
        int total = 0;
        for (RegionManager manager : worlds.values()) {
            total += manager.size();
        }
        return total;
    }

    /** Which regions cover a block. */
    public ApplicableRegionSet query(Location location) {
        if (location == null || location.getWorld() == null) {
            return empty();
        }
        return query(location.getWorld(), location.getBlockX(), location.getBlockY(),
                location.getBlockZ());
    }

    public ApplicableRegionSet query(World world, int x, int y, int z) {
        RegionManager manager = get(world);
        if (manager == null) {
            return empty();
        }
        // Only queries that reach a manager are counted; lookups in unknown worlds return before
        // this.
        queryCount.incrementAndGet();
        List<Region> found;
        // Every 64th query is timed and its duration multiplied by 64, so queryNanos estimates the
        // total for all queries. For example, a sampled 2000 ns adds 128000 ns.
        if (++sampleCounter >= TIMING_SAMPLE) {
            sampleCounter = 0;
            long start = System.nanoTime();
            found = manager.regionsAt(x, y, z);
            queryNanos.addAndGet((System.nanoTime() - start) * TIMING_SAMPLE);
        } else {
            found = manager.regionsAt(x, y, z);
        }
        // When nothing is found and there is no global region, the shared empty set is returned
        // instead of a new one.
        if (found.isEmpty() && manager.global() == null) {
            return empty();
        }
        return new ApplicableRegionSet(found, manager.global(), core.groups(), denyBuildForNonMembers);
    }

    /** Wraps regions that were already resolved. */
    public ApplicableRegionSet wrap(List<Region> sorted, String world) {
        // Does not count as a query; an unknown world just means no global region.
        RegionManager manager = get(world);
        return new ApplicableRegionSet(sorted, manager == null ? null : manager.global(),
                core.groups(), denyBuildForNonMembers);
    }

    public ApplicableRegionSet empty() {
        ApplicableRegionSet cached = emptySet;
        if (cached == null) {
            cached = new ApplicableRegionSet(List.of(), null, core.groups(), denyBuildForNonMembers);
            emptySet = cached;
        }
        return cached;
    }

    public void countCacheHit() {
        cacheHits.incrementAndGet();
    }

    public long queries() {
        return queryCount.get();
    }

    public long cacheHits() {
        return cacheHits.get();
    }

    public double averageQueryMicros() {
        long queries = queryCount.get();
        // For example, 640 queries with an estimated 1,280,000 ns total give 2.0 microseconds.
        return queries == 0 ? 0 : queryNanos.get() / (double) queries / 1000.0;
    }

    public double cacheHitRate() {
        long total = queryCount.get() + cacheHits.get();
        // Hits as a percentage of all lookups, queries plus hits; 300 queries and 100 hits give
        // 25.0.
        return total == 0 ? 0 : cacheHits.get() * 100.0 / total;
    }

    // --- hooks called by managers ---

    void markDirty(String world, String regionId) {
        core.storage().markDirty(world, regionId);
    }

    void markDeleted(String world, String regionId) {
        core.storage().markDeleted(world, regionId);
    }

    void onFlagsChanged() {
        // Flag edits and region edits alike rebuild the usage data across every world.
        core.usage().rebuild(this);
    }

    void onRegionsChanged() {
        core.usage().rebuild(this);
    }

    // --- bulk load ---

    public void loadAll(Map<String, List<Region>> loaded) {
        worlds.clear();
        for (Map.Entry<String, List<Region>> entry : loaded.entrySet()) {
            // Keys are lower-cased through getOrCreate, so loaded worlds differing only by case
            // share one manager.
            RegionManager manager = getOrCreate(entry.getKey());
            for (Region region : entry.getValue()) {
                manager.addLoaded(region);
            }
        }
        for (RegionManager manager : worlds.values()) {
            // Runs only after every region of every world has been added; the index is rebuilt
            // after parent links are set.
            manager.linkParents();
            manager.rebuildIndex();
        }
        // Usage is rebuilt once for the whole load rather than per region.
        core.usage().rebuild(this);
    }

    public void clear() {
        for (RegionManager manager : worlds.values()) {
            manager.clear();
        }
        worlds.clear();
    }
}
