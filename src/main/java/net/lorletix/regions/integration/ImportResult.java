/*
 * Accumulates one import's outcome: regions grouped by world, read, skipped and flag counters,
 * unknown flag names and notes. The importer fills it through add, note and the count methods, and
 * the report reads it afterwards. The imported total is never stored; it is summed from the region
 * lists on each call.
 */
package net.lorletix.regions.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.regions.region.Region;

/**
 * The outcome of one import: the regions to add per world, the numbers for the
 * report, unknown flags and notes on entries that could not be carried over.
 */
public final class ImportResult {

    /**
     * Insertion order keeps worlds in the order their first region was added.
     */
    private final Map<String, List<Region>> regions = new LinkedHashMap<>();
    /**
     * Duplicate names are kept once, in first-seen order.
     */
    private final Set<String> unknownFlags = new LinkedHashSet<>();
    private final List<String> notes = new ArrayList<>();
    private final String source;
    private int read;
    private int skipped;
    private int flags;

    public ImportResult(String source) {
        this.source = source;
    }

    public String source() {
        return source;
    }

    public Map<String, List<Region>> regions() {
        return regions;
    }

    public void add(String world, Region region) {
        regions.computeIfAbsent(world, key -> new ArrayList<>()).add(region);
    }

    public Set<String> unknownFlags() {
        return unknownFlags;
    }

    public List<String> notes() {
        return notes;
    }

    public void note(String text) {
        // Notes stop at 500; later notes are dropped while the counters keep increasing.
        if (notes.size() < 500) {
            notes.add(text);
        }
    }

    public int read() {
        return read;
    }

    public void countRead() {
        this.read++;
    }

    public int skipped() {
        return skipped;
    }

    /**
     * The skip counts even with a null reason, which adds no note.
     */
    public void countSkipped(String why) {
        this.skipped++;
        if (why != null) {
            note(why);
        }
    }

    public int flags() {
        return flags;
    }

    public void countFlags(int amount) {
        this.flags += amount;
    }

    /**
     * Sums the list sizes on each call, so it counts every region added, including repeats of the
     * same id.
     */
    public int imported() {
        int total = 0;
        for (List<Region> list : regions.values()) {
            total += list.size();
        }
        return total;
    }

    public boolean isEmpty() {
        return imported() == 0;
    }
}
