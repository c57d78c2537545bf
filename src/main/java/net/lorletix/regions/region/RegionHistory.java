/*
 * Keeps an in-memory change log per world and region plus a per-player undo stack of earlier
 * areas, and writes the log to and from YAML. record puts each entry at the front of its region's
 * deque and trims the oldest past keepPerRegion; of and save drop entries older than keepMillis,
 * while recent does not. undo pops a player's latest stacked area, applies it through the region's
 * RegionManager, and logs that as an "undo" entry.
 */
package net.lorletix.regions.region;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Who changed which region.
 *
 * Kept in memory and written out to a YAML file at shutdown and on
 * /rg save. Limited per region (entries older than the ones chosen
 * to be kept are dropped when writing out).
 */
public final class RegionHistory {

    /**
     * at is the epoch milliseconds taken by record, or the value load read back (0 when the file
     * has none).
     */
    public record Entry(String world, String region, String action, String actor, String detail, long at) {
    }

    /** Insertion order; the first is the most recent. */
    private final Map<String, Deque<Entry>> byRegion = new LinkedHashMap<>();
    /** Undo per player: a stack of their latest redefinitions. */
    private final Map<UUID, Deque<Undo>> undoByPlayer = new LinkedHashMap<>();

    private boolean enabled = true;
    private int keepPerRegion = 50;
    /**
     * Thirty days, 2,592,000,000 ms, until configure replaces it.
     */
    private long keepMillis = 30L * 24 * 60 * 60 * 1000;
    private int undoDepth = 32;

    public void configure(boolean enabled, int keepPerRegion, int keepDays, int undoDepth) {
        this.enabled = enabled;
        this.keepPerRegion = Math.max(1, keepPerRegion);
        // The day count is raised to at least 1 and multiplied with a long, so 7 days gives
        // 604,800,000 ms without int overflow.
        this.keepMillis = Math.max(1, keepDays) * 24L * 60 * 60 * 1000;
        this.undoDepth = Math.max(1, undoDepth);
    }

    /**
     * The key is also the YAML path in save, where '.' separates levels, so dots become
     * underscores: "World" and "Spawn.old" give "world:spawn_old". Names differing only in case,
     * or in '.' versus '_', share one deque.
     */
    private static String key(String world, String region) {
        return (world.toLowerCase(Locale.ROOT) + ":" + region.toLowerCase(Locale.ROOT))
                .replace('.', '_');
    }

    public void record(CommandSender actor, String world, String region, String action, String detail) {
        if (!enabled) return;
        Deque<Entry> deque = byRegion.computeIfAbsent(key(world, region), k -> new ArrayDeque<>());
        // A null sender is logged as "console"; with keepPerRegion 50, the 51st entry evicts the
        // oldest from the back.
        deque.addFirst(new Entry(world, region, action,
                actor == null ? "console" : actor.getName(), detail, System.currentTimeMillis()));
        while (deque.size() > keepPerRegion) deque.removeLast();
    }

    public List<Entry> of(String world, String region) {
        Deque<Entry> deque = byRegion.get(key(world, region));
        if (deque == null) return List.of();
        // Old entries are only hidden here; they stay in the deque until the next save leaves them
        // out.
        long cutoff = System.currentTimeMillis() - keepMillis;
        List<Entry> out = new ArrayList<>();
        for (Entry entry : deque) {
            if (entry.at >= cutoff) out.add(entry);
        }
        return out;
    }

    public List<Entry> recent(int limit) {
        List<Entry> all = new ArrayList<>();
        for (Deque<Entry> deque : byRegion.values()) all.addAll(deque);
        // Sorted newest first across all regions, with no age cutoff; a limit at or above the size
        // returns the whole list.
        all.sort((a, b) -> Long.compare(b.at, a.at));
        return all.size() > limit ? all.subList(0, limit) : all;
    }

    /* -------------------------------------------------- undo -- */

    private record Undo(String world, String region, Area previous) {
    }

    /** Stacks the previous area before a redefinition. */
    public void pushUndo(Player player, Region region, Area previous) {
        // Only the world and id are stored, not the Region, so undo looks the region up again and
        // finds nothing once it is renamed or removed.
        if (player == null || previous == null) return;
        Deque<Undo> deque = undoByPlayer.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
        deque.addFirst(new Undo(region.world(), region.id(), previous));
        while (deque.size() > undoDepth) deque.removeLast();
    }

    /**
     * Undoes the player's latest redefinition. Returns the id of
     * the region affected, or null if there was nothing or the region
     * no longer exists.
     */
    public String undo(Player player, RegionContainer container, String detail) {
        Deque<Undo> deque = undoByPlayer.get(player.getUniqueId());
        if (deque == null || deque.isEmpty()) return null;
        // The entry is popped before the lookups, so a failed undo still consumes it.
        Undo undo = deque.removeFirst();
        RegionManager manager = container.get(undo.world);
        if (manager == null) return null;
        Region region = manager.get(undo.region);
        if (region == null) return null;
        // redefine takes the region out of the index, swaps the area, reindexes and marks it
        // dirty.
        manager.redefine(region, undo.previous);
        // Goes through record, so with history disabled the undo still happens but is not logged.
        record(player, undo.world, undo.region, "undo", detail == null ? "" : detail);
        return region.id();
    }

    public boolean hasUndo(Player player) {
        Deque<Undo> deque = undoByPlayer.get(player.getUniqueId());
        return deque != null && !deque.isEmpty();
    }

    public void forget(UUID player) {
        undoByPlayer.remove(player);
    }

    /* ---------------------------------------------- persistence -- */

    public Map<String, Deque<Entry>> raw() {
        return byRegion;
    }

    /**
     * Replaces the whole in-memory log; a missing file leaves it empty. addLast keeps file order,
     * and save writes index 0 as the newest, so order survives a round trip.
     */
    public void load(File file) {
        byRegion.clear();
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(key);
            if (section == null) continue;
            Deque<Entry> deque = new ArrayDeque<>();
            for (String index : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(index);
                if (entry == null) continue;
                deque.addLast(new Entry(
                        entry.getString("world", ""),
                        entry.getString("region", ""),
                        entry.getString("action", "?"),
                        entry.getString("actor", "?"),
                        entry.getString("detail", ""),
                        entry.getLong("at")));
            }
            // A region section with no readable entries is not recreated.
            if (!deque.isEmpty()) byRegion.put(key, deque);
        }
    }

    public void save(File file) {
        if (!enabled) return;
        YamlConfiguration yaml = new YamlConfiguration();
        long cutoff = System.currentTimeMillis() - keepMillis;
        // A one-element array so the lambda below can increment it.
        int[] count = {0};
        byRegion.forEach((key, deque) -> {
            int i = 0;
            for (Entry entry : deque) {
                if (entry.at < cutoff) continue;
                // i counts only entries that pass the cutoff, so saved indices run 0, 1, 2 with no
                // gaps.
                String path = key + "." + (i++);
                yaml.set(path + ".world", entry.world);
                yaml.set(path + ".region", entry.region);
                yaml.set(path + ".action", entry.action);
                yaml.set(path + ".actor", entry.actor);
                yaml.set(path + ".detail", entry.detail);
                yaml.set(path + ".at", entry.at);
                count[0]++;
            }
        });
        // When nothing is kept, a missing file is left absent and an existing one is deleted; only
        // if deletion fails is a header-only file written.
        if (count[0] == 0) {
            // No history to save: the file is deleted; if it cannot be
            // deleted, it is left empty with a header that explains it.
            if (!file.isFile() || file.delete()) return;
            yaml.options().setHeader(List.of(
                    "ShadowRegions - who changed which region.",
                    "Empty on purpose: nothing has been changed yet."));
        } else {
            yaml.options().setHeader(List.of(
                    "ShadowRegions - who changed which region.",
                    "Written at shutdown and by /rg save. Safe to delete."));
        }
        try {
            File parent = file.getParentFile();
            // Parent folders are created first so the first save into a fresh data folder can
            // succeed.
            if (parent != null && !parent.exists()) parent.mkdirs();
            yaml.save(file);
        } catch (IOException ignored) {
        }
    }

    public void clear() {
        byRegion.clear();
        undoByPlayer.clear();
    }

    public boolean enabled() {
        return enabled;
    }
}
