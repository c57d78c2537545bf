package net.lorletix.regions.flag;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.lorletix.regions.core.config.ConfigFile;
import net.lorletix.regions.core.config.ConfigService;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Loads flag presets from the {@code presets/} config files. Each preset is a named flag set.
 *
 * <p>File format: keys under the {@code flags} section are flag names (aliases allowed), values
 * are written as {@link Flag#parse} accepts them; {@code name}, {@code description} and
 * {@code icon} are optional.
 */
public final class PresetService {

    /**
     * A parsed preset, ready to apply: real {@link Flag} keys mapped to parsed values.
     */
    public record Preset(String id, String name, String description, Material icon,
                         Map<Flag, Object> flags) {
        public int size() {
            return flags.size();
        }
    }

    private final ConfigService configs;
    private final Logger logger;
    private final Map<String, Preset> presets = new LinkedHashMap<>();

    public PresetService(ConfigService configs, Logger logger) {
        this.configs = configs;
        this.logger = logger;
    }

    /**
     * (Re)reads every file under {@code presets/}. Unknown flags and bad values are logged and
     * skipped.
     */
    public void load() {
        // Clearing first means a reload drops presets whose files are gone.
        presets.clear();
        for (ConfigFile file : configs.allIn("presets/")) {
            // The id is the path after "presets/", with ".yml" removed and lowercased, so
            // "presets/Spawn.yml" becomes "spawn".
            String id = file.id().substring("presets/".length());
            if (id.endsWith(".yml")) id = id.substring(0, id.length() - 4);
            id = id.toLowerCase(Locale.ROOT);

            Map<Flag, Object> flags = new LinkedHashMap<>();
            ConfigurationSection section = file.section("flags");
            if (section != null) {
                // Only the direct children of the flags section are read.
                for (String key : section.getKeys(false)) {
                    // Resolved through FlagRegistry.get, so aliases and underscore spellings work.
                    Flag flag = FlagRegistry.get(key);
                    if (flag == null) {
                        logger.warning("Preset " + id + ": unknown flag " + key);
                        continue;
                    }
                    try {
                        // The config value is turned into text and parsed the way command input
                        // is.
                        Object parsed = flag.parse(String.valueOf(section.get(key)));
                        // Values that parse to null, such as "none" or an empty list, are left
                        // out, so a preset holds only set values.
                        if (parsed != null) flags.put(flag, parsed);
                    } catch (IllegalArgumentException e) {
                        logger.warning("Preset " + id + ": bad value for " + key
                                + " (" + e.getMessage() + ")");
                    }
                }
            }
            // If two files yield the same id, the later one replaces the earlier. The name
            // defaults to the id and the icon to WRITABLE_BOOK.
            presets.put(id, new Preset(id, file.getString("name", id),
                    file.getString("description", ""),
                    file.getMaterial("icon", Material.WRITABLE_BOOK), flags));
        }
    }

    public Collection<Preset> all() {
        // Returns the live view, which load clears and refills.
        return presets.values();
    }

    public Preset get(String id) {
        // Lowercased to match the stored ids.
        return id == null ? null : presets.get(id.toLowerCase(Locale.ROOT));
    }

    public List<String> names() {
        return List.copyOf(presets.keySet());
    }

    public int size() {
        return presets.size();
    }
}
