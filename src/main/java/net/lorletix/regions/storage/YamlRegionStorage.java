/*
 * Loads and saves regions as YAML, one file per world. initialize creates the folder and marks the
 * store ready; loadAll reads every matching file into a map from world name to regions; saveWorld
 * rewrites one world's file from the regions passed in. Regions that cannot be read are skipped
 * and collected as messages in a shared list, which each loadAll resets and logs.
 */
package net.lorletix.regions.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.lorletix.regions.region.Region;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML backend: one file per world in the {@code regions} folder of the data folder
 * ({@code <world>.yml}), written to a temporary file and then an atomic {@code move}
 * (falling back to a normal move if the atomic one is not supported).
 */
public final class YamlRegionStorage implements RegionStorage {

    private final File folder;
    private final Logger logger;
    /**
     * Holds one message per region that failed to load in the latest loadAll; problems() hands out
     * this same list, not a copy.
     */
    private final List<String> problems = new ArrayList<String>();
    /**
     * Set only after initialize succeeds and cleared by shutdown; loadAll and saveWorld do not
     * check it.
     */
    private boolean ready;

    public YamlRegionStorage(final File dataFolder, final Logger logger) {
        this.folder = new File(dataFolder, "regions");
        this.logger = logger;
    }

    @Override
    public String id() {
        return "yaml";
    }

    @Override
    public String describe() {
        return "YAML (" + folder.getPath() + ")";
    }

    @Override
    public void initialize() throws Exception {
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder);
        }
        ready = true;
    }

    @Override
    public Map<String, List<Region>> loadAll() {
        problems.clear();
        final Map<String, List<Region>> result = new LinkedHashMap<String, List<Region>>();
        // The suffix test ignores case, so "Nether.YML" is read too; listFiles gives null when the
        // folder is missing or unreadable, which yields an empty map.
        final File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return result;
        }
        for (final File file : files) {
            // Drops the four characters of ".yml", e.g. "world_nether.yml" becomes "world_nether";
            // a "world" key inside the file then takes precedence.
            String world = file.getName().substring(0, file.getName().length() - 4);
            final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            world = yaml.getString("world", world);
            final ConfigurationSection regions = yaml.getConfigurationSection("regions");
            final List<Region> list = new ArrayList<Region>();
            if (regions != null) {
                // Only the direct children of "regions" are region ids; each is lowercased before
                // deserializing, so "Spawn" loads as "spawn".
                for (final String id : regions.getKeys(false)) {
                    try {
                        final Region region = RegionSerializer.fromSection(id.toLowerCase(Locale.ROOT), world,
                                regions.getConfigurationSection(id));
                        // Both a null result and an exception are recorded and skipped, so one bad
                        // region does not lose the rest of the file.
                        if (region == null) {
                            problems.add(file.getName() + " -> " + id + ": unreadable shape");
                            continue;
                        }
                        list.add(region);
                    } catch (final Exception e) {
                        problems.add(file.getName() + " -> " + id + ": " + e.getMessage());
                    }
                }
            }
            // A file without a "regions" section still registers its world with an empty list.
            result.put(world, list);
        }
        for (final String problem : problems) {
            logger.warning("[regions] " + problem);
        }
        return result;
    }

    /** The world is rewritten in full from the current set of regions. */
    @Override
    public void saveWorld(final String world, final Collection<Region> all,
                          final Set<String> dirtyIds, final Set<String> deletedIds)
            throws Exception {
        final File target = new File(folder, world + ".yml");
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "ShadowRegions - the regions of world " + world,
                "Safe to edit by hand: the plugin reads it back at startup."));
        yaml.set("world", world);
        // loadAll does not read this format marker.
        yaml.set("format", 1);
        // dirtyIds and deletedIds are not needed: the whole current set is always written.
        for (final Region region : all) {
            // The dotted path nests each region under "regions", matching what loadAll reads back.
            yaml.createSection("regions." + region.id(), RegionSerializer.toMap(region));
        }
        final File tmp = new File(folder, world + ".yml.tmp");
        // If saving throws here, the existing target file is left untouched.
        yaml.save(tmp);
        try {
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final Exception atomicUnsupported) {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void shutdown() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    public List<String> problems() {
        return problems;
    }

    public File folder() {
        return folder;
    }
}
