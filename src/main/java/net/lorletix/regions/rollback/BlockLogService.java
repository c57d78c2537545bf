/*
 * Keeps player block changes in an in-memory deque capped at maxEntries, and copies each change
 * into a pending list that flush appends to a pipe-separated text file. load rebuilds the deque
 * from that file, skipping bad lines and entries older than the retention window, and compact
 * rewrites the file from the deque. Both rollback methods pick region entries through collect,
 * restore each entry's before data newest first up to a fixed budget per call, and remove handled
 * entries from the deque, so a repeat call moves on to older ones. The deque and pending list are
 * each locked by synchronizing on the collection itself.
 */
package net.lorletix.regions.rollback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionIndex;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/** Records player block changes and can roll them back. */
public final class BlockLogService {
    private final RegionsCore core;

    public BlockLogService(RegionsCore core) {
        this.core = core;
    }

    /** One recorded change. {@code before}/{@code after} are full block data strings. */
    public record Entry(long at, UUID actor, String actorName, String world,
                        int x, int y, int z, String before, String after) {
        /**
         * Fields are written in the order decode reads them, with a null actor written as "-";
         * time 1000, no actor, name "?", world "world", block 1,64,2 gives
         * "1000|-|?|world|1|64|2|" then before, "|" and after.
         */
        String encode() {
            return at + "|" + (actor == null ? "-" : actor) + "|" + actorName + "|" + world + "|"
                    + x + "|" + y + "|" + z + "|" + before + "|" + after;
        }

        /**
         * The split limit of 9 leaves any further "|" inside the last part, the after string.
         * Lines with fewer than nine parts, or whose time, coordinates or UUID fail to parse, give
         * null instead of an exception, and load skips them.
         */
        static Entry decode(String line) {
            String[] parts = line.split("\\|", 9);
            if (parts.length < 9) {
                return null;
            }
            try {
                UUID actor = "-".equals(parts[1]) ? null : UUID.fromString(parts[1]);
                return new Entry(Long.parseLong(parts[0]), actor, parts[2], parts[3],
                        Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]),
                        parts[7], parts[8]);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Oldest at the head, newest at the tail; record and load drop from the head once the size
     * passes maxEntries.
     */
    private final Deque<Entry> entries = new ArrayDeque<>();
    /** Changes recorded since the last flush, appended to the log file by {@link #flush(File)}. */
    private final List<Entry> pending = new ArrayList<>();
    /**
     * False until configure turns it on, so record, load, flush and compact do nothing on a
     * freshly built service.
     */
    private boolean enabled;
    private int maxEntries = 200_000;
    private long keepMillis = 604_800_000L;
    /** Maximum changes one rollback applies per call. */
    private static final int ROLLBACK_BUDGET = 20_000;

    public void configure(boolean enabled, int maxEntries, int keepDays) {
        this.enabled = enabled;
        // Caps below 1000 are raised, so a configured 500 becomes 1000.
        this.maxEntries = Math.max(1000, maxEntries);
        // The cast to long comes before the multiply so large day counts do not overflow int: 30
        // days gives 2,592,000,000 ms, above the int maximum. Zero or negative days become one
        // day.
        this.keepMillis = (long) Math.max(1, keepDays) * 86_400_000L;
    }

    public boolean enabled() {
        return enabled;
    }

    public long keepMillis() {
        return keepMillis;
    }

    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    /** Records a block change. {@code before} must be captured before the block changes. */
    public void record(Player player, Block block, String before, String after) {
        if (!enabled) {
            return;
        }
        // A null player is stored with a null actor and the name "?", so actor-filtered rollbacks
        // never match it.
        Entry entry = new Entry(System.currentTimeMillis(), player == null ? null : player.getUniqueId(),
                player == null ? "?" : player.getName(), block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ(), before, after);
        synchronized (entries) {
            entries.addLast(entry);
            while (entries.size() > maxEntries) {
                entries.removeFirst();
            }
        }
        // pending keeps every entry until flush, so an entry already evicted from the deque still
        // reaches the file.
        synchronized (pending) {
            pending.add(entry);
        }
    }

    /** Result of a rollback: how many blocks were restored, how many failed and how many are left. */
    public record Result(int restored, int skipped, int remaining) {}

    /**
     * Reverts logged changes inside a region back to {@code since}, newest first.
     * Applies at most one budget's worth per call.
     */
    public Result rollback(Region region, long since, UUID onlyActor) {
        // An unknown or unloaded world returns an empty result with remaining 0, without reading
        // the log.
        World world = Bukkit.getWorld(region.world());
        if (world == null) {
            return new Result(0, 0, 0);
        }
        List<Entry> matching = collect(region, since, onlyActor);
        int restored = 0;
        int skipped = 0;
        int done = 0;
        // Every attempted entry, restored or skipped, goes into applied and is removed from the
        // deque afterwards, so a failed restore is not retried.
        List<Entry> applied = new ArrayList<>(Math.min(matching.size(), ROLLBACK_BUDGET));
        // Newest first so successive changes to the same block resolve to the oldest "before".
        for (int i = matching.size() - 1; i >= 0 && done < ROLLBACK_BUDGET; i--, done++) {
            Entry entry = matching.get(i);
            applied.add(entry);
            try {
                BlockData data = Bukkit.createBlockData(entry.before());
                // false applies the state without physics updates; an unparsable before string
                // throws from createBlockData and is counted as skipped.
                world.getBlockAt(entry.x(), entry.y(), entry.z()).setBlockData(data, false);
                restored++;
            } catch (Exception e) {
                skipped++;
            }
        }
        if (!applied.isEmpty()) {
            synchronized (entries) {
                // Entry is a record, so the HashSet matches by value and any entry with identical
                // fields is removed too. Only memory changes; the file keeps these lines until
                // compact rewrites it.
                entries.removeAll(new HashSet<>(applied));
            }
        }
        return new Result(restored, skipped, Math.max(0, matching.size() - done));
    }

    /**
     * Budgeted rollback: applies at most {@link #ROLLBACK_BUDGET}
     * changes, grouped by chunk on the owning region threads, and reports
     * once every chunk has applied.
     */
    public void rollbackByChunk(Region region, long since, UUID onlyActor,
                                Consumer<Result> whenDone) {
        World world = Bukkit.getWorld(region.world());
        if (world == null) {
            whenDone.accept(new Result(0, 0, 0));
            return;
        }
        List<Entry> matching = collect(region, since, onlyActor);
        int take = Math.min(matching.size(), ROLLBACK_BUDGET);
        // Fixed here, before any chunk runs.
        int remaining = matching.size() - take;
        Map<Long, List<Entry>> byChunk = new LinkedHashMap<>();
        // Newest first across the taken slice, grouped by chunk.
        for (int i = matching.size() - 1; i >= matching.size() - take; i--) {
            Entry entry = matching.get(i);
            // The shift by 4 divides by 16 rounding down, so block x -1 falls in chunk -1 and x 15
            // in chunk 0. LinkedHashMap keeps chunks in order of their newest entry, and each list
            // stays newest first.
            byChunk.computeIfAbsent(RegionIndex.chunkKey(entry.x() >> 4, entry.z() >> 4), k -> new ArrayList<>())
                    .add(entry);
        }
        // Happens only when nothing matched, so the callback runs at once on the calling thread.
        if (byChunk.isEmpty()) {
            whenDone.accept(new Result(0, 0, remaining));
            return;
        }
        // Counters are atomic because the chunk tasks go through core.scheduler().region and may
        // run on threads other than the caller's.
        AtomicInteger restored = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger();
        AtomicInteger chunksLeft =
                new AtomicInteger(byChunk.size());
        for (List<Entry> chunk : byChunk.values()) {
            Entry first = chunk.get(0);
            core.scheduler().region(new Location(world, first.x(), first.y(), first.z()), () -> {
                for (Entry entry : chunk) {
                    try {
                        BlockData data = Bukkit.createBlockData(entry.before());
                        world.getBlockAt(entry.x(), entry.y(), entry.z()).setBlockData(data, false);
                        restored.incrementAndGet();
                    } catch (Exception e) {
                        skipped.incrementAndGet();
                    }
                }
                synchronized (entries) {
                    // As in rollback, every entry of the chunk leaves the deque whether restored
                    // or skipped.
                    entries.removeAll(new HashSet<>(chunk));
                }
                // Only the task that brings the count to zero reports, so whenDone runs once, on
                // that task's thread, after all chunks.
                if (chunksLeft.decrementAndGet() == 0) {
                    whenDone.accept(new Result(restored.get(), skipped.get(), remaining));
                }
            });
        }
    }

    /** Entries inside the region since the given time, oldest first. */
    public List<Entry> collect(Region region, long since, UUID onlyActor) {
        // Walks the deque head to tail, so the list is oldest first. since is inclusive, the world
        // compare ignores case, a null onlyActor accepts every actor, and a set one rejects
        // entries with a null actor.
        List<Entry> matching = new ArrayList<>();
        Area area = region.area();
        synchronized (entries) {
            for (Entry entry : entries) {
                if (entry.at() < since || !entry.world().equalsIgnoreCase(region.world())) {
                    continue;
                }
                if (onlyActor != null && !onlyActor.equals(entry.actor())) {
                    continue;
                }
                if (area.contains(entry.x(), entry.y(), entry.z())) {
                    matching.add(entry);
                }
            }
        }
        return matching;
    }

    /** Most recent changes inside a region, newest first. */
    public List<Entry> recent(Region region, int limit) {
        // since 0 takes every time; a list longer than limit is cut to a view of its first limit
        // entries.
        List<Entry> matching = collect(region, 0, null);
        matching.sort((a, b) -> Long.compare(b.at(), a.at()));
        return matching.size() > limit ? matching.subList(0, limit) : matching;
    }

    /** Last change recorded at a single block, if any. */
    public Entry at(Location location) {
        synchronized (entries) {
            // Each match overwrites found, so the entry nearest the tail, the newest, is returned,
            // or null when none matches.
            Entry found = null;
            for (Entry entry : entries) {
                if (entry.x() == location.getBlockX() && entry.y() == location.getBlockY()
                        && entry.z() == location.getBlockZ()
                        && entry.world().equalsIgnoreCase(location.getWorld().getName())) {
                    found = entry;
                }
            }
            return found;
        }
    }

    public void load(File file) {
        synchronized (entries) {
            // Cleared before the enabled and file checks, so a load while disabled or with no file
            // leaves memory empty; pending is untouched.
            entries.clear();
        }
        if (!enabled || !file.isFile()) {
            return;
        }
        long cutoff = System.currentTimeMillis() - keepMillis;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                Entry entry = Entry.decode(line);
                if (entry != null && entry.at() >= cutoff) {
                    synchronized (entries) {
                        entries.addLast(entry);
                        // The cap is applied while reading, so when more lines qualify than
                        // maxEntries, the last ones read are kept.
                        while (entries.size() > maxEntries) {
                            entries.removeFirst();
                        }
                    }
                }
            }
        } catch (IOException e) {
            core.logger().warning("Could not read the block log: " + e.getMessage());
        }
    }

    /** Appends the changes recorded since the last flush. */
    public void flush(File file) {
        if (!enabled) {
            return;
        }
        List<Entry> batch;
        // Copying and clearing under the lock lets record keep adding while the file is written
        // outside it.
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                for (Entry entry : batch) {
                    writer.write(entry.encode());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            core.logger().warning("Could not write the block log: " + e.getMessage());
        }
    }

    /** Rewrites the log with only the entries currently held in memory. */
    public void compact(File file) {
        if (!enabled || !file.isFile()) {
            return;
        }
        List<Entry> keep;
        synchronized (entries) {
            keep = new ArrayList<>(entries);
        }
        try {
            List<String> lines = new ArrayList<>(keep.size());
            for (Entry entry : keep) {
                lines.add(entry.encode());
            }
            // With no options Files.write creates or truncates the file, so evicted and
            // rolled-back entries drop out of it.
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            core.logger().warning("Could not compact the block log: " + e.getMessage());
        }
    }
}
