package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Keeps the chunks covered by {@code chunk-unload: deny} regions loaded.
 *
 * <p>Mechanics: desired chunks are derived (not incrementally maintained - regions move and
 * resize), then diffed against the held set: surplus tickets drop on their chunk's region
 * thread, missing ones are acquired through {@code getChunkAtAsync} and pinned with a
 * plugin-owned ticket.
 *
 * <p>Scale guard: a region wider than {@code chunk-unload.max-chunks-per-region} (config.yml) is
 * skipped with a one-time warning.
 */
public final class ChunkKeeper {

    private final RegionsCore core;
    /** World name → packed chunk keys currently ticketed by us. */
    private final Map<String, Set<Long>> held = new ConcurrentHashMap<>();
    /** Regions already warned about (too big), one line each until the next configure. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private volatile boolean syncQueued;
    /**
     * Ceiling in chunks per region, used until configure() replaces it.
     */
    private int maxChunksPerRegion = 256;

    public ChunkKeeper(RegionsCore core) {
        this.core = core;
    }

    public void configure(int maxChunksPerRegion) {
        this.maxChunksPerRegion = maxChunksPerRegion;
        // Forgetting past warnings lets a still-oversized region warn again under the new ceiling.
        warned.clear();
    }

    /** Chunks currently held. */
    public int heldCount() {
        int n = 0;
        for (Set<Long> keys : held.values()) {
            n += keys.size();
        }
        return n;
    }

    /** Coalesces rebuild requests into one sync on the global scheduler. */
    public void syncSoon() {
        if (syncQueued) {
            return;
        }
        syncQueued = true;
        core.scheduler().global(() -> {
            // Cleared before sync() runs, so a request made during the pass queues another one.
            syncQueued = false;
            sync();
        });
    }

    /**
     * Reconciles held tickets with the region set. Ticket removal itself is scheduled on each
     * chunk's region thread.
     */
    public void sync() {
        boolean used = core.usage().used(Flags.CHUNK_UNLOAD);
        // When the flag is unused but tickets are still held, desired becomes empty below and
        // every ticket is released.
        if (!used && held.isEmpty()) {
            return; // an unused flag costs nothing
        }
        Map<String, Set<Long>> desired = used ? wanted() : Map.of();
        // Drop surplus.
        for (Map.Entry<String, Set<Long>> entry : held.entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            Set<Long> want = desired.getOrDefault(entry.getKey(), Set.of());
            Iterator<Long> it = entry.getValue().iterator();
            while (it.hasNext()) {
                long key = it.next();
                if (!want.contains(key)) {
                    // Removed from the held set before the release is scheduled, so an acquire
                    // still in flight for this key sees it gone and adds no ticket.
                    it.remove();
                    // For an unloaded world the key is dropped without any removal call.
                    if (world != null) {
                        release(world, key);
                    }
                }
            }
        }
        // Dropping empty sets lets the held.isEmpty() shortcut at the top of sync() apply again.
        held.values().removeIf(Set::isEmpty);
        // Acquire missing.
        for (Map.Entry<String, Set<Long>> entry : desired.entrySet()) {
            World world = Bukkit.getWorld(entry.getKey());
            if (world == null) {
                continue;
            }
            // A concurrent set, because acquire callbacks read it from whichever thread completes
            // the chunk load.
            Set<Long> mine = held.computeIfAbsent(entry.getKey(), k -> ConcurrentHashMap.newKeySet());
            for (long key : entry.getValue()) {
                // add() is false for keys already held, so each chunk is requested only once.
                if (mine.add(key)) {
                    acquire(world, key, mine);
                }
            }
        }
    }

    /** All chunks the enabled worlds' deny-unload regions currently demand. */
    private Map<String, Set<Long>> wanted() {
        Map<String, Set<Long>> result = new HashMap<>();
        for (RegionManager manager : core.container().managers()) {
            World world = Bukkit.getWorld(manager.world());
            // A world skipped here wants nothing, so whatever it holds is released on this pass.
            if (world == null || !core.worldEnabled(world)) {
                continue; // disabled or unloaded worlds are skipped
            }
            for (Region region : manager.all()) {
                Region owner = region.findFlagOwner(Flags.CHUNK_UNLOAD);
                // Only an explicit DENY pins chunks; unset or ALLOW does not.
                if (owner == null || owner.stateFlag(Flags.CHUNK_UNLOAD) != State.DENY) {
                    continue;
                }
                List<Long> chunks = chunksOf(region.area(), maxChunksPerRegion);
                if (chunks == null) {
                    // Keyed by world and id, so the same region id in two worlds warns separately.
                    if (warned.add(manager.world() + ":" + region.id())) {
                        core.logger().warning("chunk-unload deny on " + region.id()
                                + " ignored: it spans " + region.area().chunkSpan()
                                + " chunks, the ceiling is " + maxChunksPerRegion
                                + " (chunk-unload.max-chunks-per-region in config.yml).");
                    }
                    continue;
                }
                result.computeIfAbsent(manager.world(), k -> new HashSet<>()).addAll(chunks);
            }
        }
        return result;
    }

    /**
     * The packed chunk keys an area covers, or null when it spans more than {@code max} chunks
     * (or none at all).
     */
    static List<Long> chunksOf(Area area, int max) {
        if (area == null || area.type() == RegionType.GLOBAL) {
            return null; // the global region touches everything - never pinned by it
        }
        long span = area.chunkSpan();
        // Past this check span is at most max, an int, so the int cast below cannot overflow.
        if (span <= 0 || span > max) {
            return null;
        }
        List<Long> keys = new ArrayList<>((int) span);
        for (int cx = area.minX() >> 4; cx <= area.maxX() >> 4; cx++) {
            for (int cz = area.minZ() >> 4; cz <= area.maxZ() >> 4; cz++) {
                keys.add(key(cx, cz));
            }
        }
        return keys;
    }

    static long key(int cx, int cz) {
        // cx fills the low 32 bits and cz the high 32. Masking stops a negative cx from filling
        // the high half, e.g. key(-1, 2) has all low bits set and 2 above them.
        return (cx & 0xFFFFFFFFL) | ((cz & 0xFFFFFFFFL) << 32);
    }

    static int chunkX(long key) {
        // Casting keeps the low 32 bits and restores cx's sign.
        return (int) key;
    }

    static int chunkZ(long key) {
        // The unsigned shift followed by the cast recovers cz, negatives included.
        return (int) (key >>> 32);
    }

    private void acquire(World world, long key, Set<Long> mine) {
        world.getChunkAtAsync(chunkX(key), chunkZ(key)).thenAccept(chunk -> {
            // The chunk may no longer be wanted by the time it arrives - then no ticket is added.
            if (!mine.contains(key) || !core.plugin().isEnabled()) {
                return;
            }
            // Tickets are added only after the async load completes, so a chunk is not pinned
            // until then.
            chunk.addPluginChunkTicket(core.plugin());
        });
    }

    /** Releases every ticket. */
    public void releaseAll() {
        for (String name : held.keySet()) {
            World world = Bukkit.getWorld(name);
            if (world == null) {
                continue;
            }
            try {
                // Removes all of this plugin's tickets in the world at once, including ones whose
                // single release is still queued.
                world.removePluginChunkTickets(core.plugin());
            } catch (RuntimeException ignored) {
                // best effort - disable must not throw
            }
        }
        held.clear();
    }

    private void release(World world, long key) {
        int cx = chunkX(key);
        int cz = chunkZ(key);
        // The chunk's centre at y 64 only selects the region thread that owns the chunk, e.g. cx
        // -1 gives x -8.0.
        core.scheduler().region(new Location(world, (cx << 4) + 8.0, 64, (cz << 4) + 8.0),
                () -> world.removePluginChunkTicket(cx, cz, core.plugin()));
    }
}
