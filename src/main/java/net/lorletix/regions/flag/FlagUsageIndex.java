package net.lorletix.regions.flag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.regions.condition.ConditionRule;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionContainer;
import net.lorletix.regions.region.RegionManager;

/**
 * Which flags are set anywhere in the loaded regions. A flag counts as used if <em>any</em>
 * region has it, whether set directly or from a condition rule, and global regions count too.
 */
public final class FlagUsageIndex {

    /**
     * Flag name → count.
     */
    private Map<String, Integer> counts = new LinkedHashMap<>();
    /**
     * Per registry slot: whether the flag is set anywhere.
     */
    private boolean[] used = new boolean[0];
    /**
     * Flag name mapped to its index in used, following FlagRegistry.all() order.
     */
    private Map<String, Integer> slots = new HashMap<>();
    private int usedCount;

    public FlagUsageIndex() {
        assignSlots();
    }

    /** Assigns registry slots — flags registered later extend the array. */
    private void assignSlots() {
        slots = new HashMap<>();
        int i = 0;
        for (Flag f : FlagRegistry.all()) slots.put(f.name(), i++);
        used = new boolean[i];
    }

    /**
     * Recomputes usage from the currently loaded regions.
     */
    public void rebuild(RegionContainer container) {
        // Only the registry size is compared. A registry with the same count but different flags
        // keeps the old slots.
        if (used.length != FlagRegistry.size()) assignSlots();
        // Results are built aside and assigned at the end, so usage from the previous rebuild is
        // replaced whole.
        boolean[] fresh = new boolean[used.length];
        Map<String, Integer> map = new LinkedHashMap<>();
        for (RegionManager manager : container.managers()) {
            for (Region region : manager.allWithGlobal()) {
                for (String k : region.flags().keySet()) {
                    // Names not in the registry get no slot. They still count in counts and
                    // report, but not in used or usedCount.
                    Integer i = slots.get(k);
                    if (i != null) fresh[i] = true;
                    // This counts occurrences, not regions. A flag set directly and in two
                    // condition rules of one region counts 3.
                    map.merge(k, 1, Integer::sum);
                }
                for (ConditionRule rule : region.conditions()) {
                    for (String k : rule.flags().keySet()) {
                        Integer i = slots.get(k);
                        if (i != null) fresh[i] = true;
                        map.merge(k, 1, Integer::sum);
                    }
                }
            }
        }
        int n = 0;
        for (boolean b : fresh) if (b) n++;
        this.used = fresh;
        this.counts = map;
        this.usedCount = n;
    }

    /**
     * True if this flag appears on at least one loaded region.
     */
    public boolean used(Flag flag) {
        Integer i = slots.get(flag.name());
        // Returns false for flags that had no slot at the last assignment.
        return i != null && i < used.length && used[i];
    }

    public boolean anyUsed(Flag a, Flag b) {
        return used(a) || used(b);
    }

    public boolean anyUsed(Flag a, Flag b, Flag c) {
        return used(a) || used(b) || used(c);
    }

    public int usedCount() {
        return usedCount;
    }

    public int totalCount() {
        // The registry size at the last slot assignment, not the number of flags in use.
        return used.length;
    }

    public int countOf(String flagName) {
        return counts.getOrDefault(flagName, 0);
    }

    /**
     * Lines of the form {@code name xCount}, sorted.
     */
    public List<String> report() {
        List<String> out = new ArrayList<>(counts.size());
        counts.forEach((flag, count) -> out.add(flag + " x" + count));
        // The lines are sorted as plain strings, which orders them by flag name.
        out.sort(String::compareTo);
        return out;
    }
}
