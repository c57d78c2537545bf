// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration (class): YAML text through SnakeYAML;
// nested maps become sections on load and sections become maps on save; the header is kept as '#' lines.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {}

    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        // The indent is fixed at 2 in this stub; Bukkit takes it from options().indent(), whose
        // default is 2.
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setSplitLines(false);
        dumper.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions();
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options().getHeader()) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (out.length() > 0) out.append('\n');
        Map<String, Object> tree = toMap(this);
        if (!tree.isEmpty()) out.append(yaml().dump(tree));
        return out.toString();
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            result.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? toMap(s) : e.getValue());
        }
        return result;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        List<String> header = new ArrayList<>();
        // Only the leading '#' lines are kept, as the header; comments beside keys are dropped and
        // lost on save, whereas Bukkit keeps them when options().parseComments() is on, as it is
        // by default.
        for (String line : contents.split("\r?\n")) {
            if (!line.startsWith("#")) break;
            header.add(line.startsWith("# ") ? line.substring(2) : line.substring(1));
        }
        options().setHeader(header);
        if (input != null) fill(this, (Map<?, ?>) input);
    }

    private static void fill(MemorySection section, Map<?, ?> input) {
        for (Map.Entry<?, ?> e : input.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> child) fill((MemorySection) section.createSection(key), child);
            else section.set(key, e.getValue());
        }
    }

    /** Loads the file; a missing file gives an empty configuration, an unreadable one is logged, as Paper does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
