/*
 * Keeps per-region counters in a concurrent map keyed by a normalised world-and-id string,
 * creating an entry on first use. The enter, build and time methods update counters only while
 * enabled, and each also stamps lastSeen. load replaces all figures from a YAML file and save
 * writes them back under the same keys, so a save followed by a load restores everything except
 * visitors when visitor tracking is off.
 */
package net.lorletix.regions.stats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.region.Region;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Collects per-region usage figures (entries, visitors, time) and persists them to a file. */
public final class StatsService {

    /** The mutable figures of one region. */
    public static final class Stats {
        /**
         * lastSeen holds the epoch milliseconds of the latest recorded enter, build or time event;
         * it is 0 if there was none or the file lacked it.
         */
        private long entries;
        private long seconds;
        private long placed;
        private long broken;
        private final Set<UUID> visitors = new LinkedHashSet<>();
        private long lastSeen;

        public long entries() {
            return entries;
        }

        public long seconds() {
            return seconds;
        }

        public long placed() {
            return placed;
        }

        public long broken() {
            return broken;
        }

        public int visitors() {
            return visitors.size();
        }

        public long lastSeen() {
            return lastSeen;
        }
    }

    private final RegionsCore core;
    private final Map<String, Stats> byRegion = new ConcurrentHashMap<>();
    /**
     * Both default to true until configure is called.
     */
    private boolean enabled = true;
    private boolean trackVisitors = true;

    public StatsService(RegionsCore core) {
        this.core = core;
    }

    public void configure(boolean enabled, boolean trackVisitors) {
        this.enabled = enabled;
        this.trackVisitors = trackVisitors;
    }

    public boolean enabled() {
        return enabled;
    }

    private static String key(Region region) {
        // Dots become underscores because YAML section paths split on '.'; for example, world
        // World with id spawn.inner gives world:spawn_inner. Ids that differ only in case, or in
        // '.' versus '_', share one entry.
        return (region.world() + ":" + region.id()).toLowerCase(Locale.ROOT).replace('.', '_');
    }

    public Stats of(Region region) {
        return byRegion.computeIfAbsent(key(region), ignored -> new Stats());
    }

    /**
     * Unlike of, returns null for an untracked region without creating an entry.
     */
    public Stats peek(Region region) {
        return byRegion.get(key(region));
    }

    public void onEnter(Region region, Player player) {
        if (!enabled) {
            return;
        }
        Stats stats = of(region);
        stats.entries++;
        stats.lastSeen = System.currentTimeMillis();
        if (trackVisitors) {
            stats.visitors.add(player.getUniqueId());
            // Adding the visitor that brings the count to 10,001 empties the whole set, so
            // visitors() drops to 0 and counting restarts.
            if (stats.visitors.size() > 10_000) {
                stats.visitors.clear(); // keeps the bookkeeping bounded
            }
        }
    }

    public void onBuild(Region region, boolean placed) {
        // Only this event method accepts a null region; onEnter and addTime dereference it through
        // of.
        if (!enabled || region == null) {
            return;
        }
        Stats stats = of(region);
        if (placed) {
            stats.placed++;
        } else {
            stats.broken++;
        }
        stats.lastSeen = System.currentTimeMillis();
    }

    public void addTime(Region region, long playSeconds) {
        // Zero or negative durations are ignored, so addTime never lowers seconds.
        if (!enabled || playSeconds <= 0) {
            return;
        }
        Stats stats = of(region);
        stats.seconds += playSeconds;
        stats.lastSeen = System.currentTimeMillis();
    }

    public void reset(Region region) {
        byRegion.remove(key(region));
    }

    public int trackedRegions() {
        return byRegion.size();
    }

    /** The top regions by playing time, sorted descending. */
    public List<Map.Entry<String, Stats>> top(int limit) {
        List<Map.Entry<String, Stats>> all = new ArrayList<>(byRegion.entrySet());
        // Sorts a copy of the entries, highest seconds first; for example, limit 3 over 5 regions
        // returns the first 3 as a subList view of that copy. limit must not be negative.
        all.sort((a, b) -> Long.compare(b.getValue().seconds, a.getValue().seconds));
        return all.size() > limit ? all.subList(0, limit) : all;
    }

    public void load(File file) {
        // Clearing first means a missing file leaves no figures at all, rather than keeping the
        // old ones.
        byRegion.clear();
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            Stats stats = new Stats();
            // getLong yields 0 for absent keys, so partial files load with those fields zeroed.
            stats.entries = section.getLong("entries");
            stats.seconds = section.getLong("seconds");
            stats.placed = section.getLong("placed");
            stats.broken = section.getLong("broken");
            stats.lastSeen = section.getLong("last-seen");
            for (String raw : section.getStringList("visitors")) {
                // Entries for which parseUuid returns null are skipped rather than failing the
                // load.
                UUID id = TextUtil.parseUuid(raw);
                if (id != null) {
                    stats.visitors.add(id);
                }
            }
            byRegion.put(key, stats);
        }
    }

    public void save(File file) {
        // Nothing is written when disabled, so an existing file keeps its earlier contents, or
        // when there are no figures and no file yet. With no figures left (the last region
        // reset), an empty file replaces the old one.
        if (!enabled || byRegion.isEmpty() && !file.exists()) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        byRegion.forEach((key, stats) -> {
            yaml.set(key + ".entries", stats.entries);
            yaml.set(key + ".seconds", stats.seconds);
            yaml.set(key + ".placed", stats.placed);
            yaml.set(key + ".broken", stats.broken);
            yaml.set(key + ".last-seen", stats.lastSeen);
            // Visitor lists are written only while tracking is on, so saving with it off and then
            // loading leaves empty visitor sets.
            if (trackVisitors && !stats.visitors.isEmpty()) {
                List<String> visitors = new ArrayList<>(stats.visitors.size());
                for (UUID id : stats.visitors) {
                    visitors.add(id.toString());
                }
                yaml.set(key + ".visitors", visitors);
            }
        });
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException ex) {
            // A failed write is only logged; the in-memory figures stay intact for the next save.
            core.logger().warning("Could not save the statistics: " + ex.getMessage());
        }
    }
}
