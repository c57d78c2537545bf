package net.lorletix.regions.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings the owner's files to the version of the ones in the jar.
 *
 * <p>A file is ported only when its {@code config-version} is lower than the bundled copy's. The
 * bundled copy is the base, so keys it has gained are added with their comments; every value the
 * owner wrote is put back over it, after renaming old paths. A path named in the retired notes is
 * dropped when the bundled copy no longer has it, and listed with its note and old value in the
 * report. The file as it was is kept as {@code backup/<path>.v<old version>}.
 */
public final class ConfigPorter {

    /** The report, in the data folder; rewritten only when a file was ported. */
    private static final String REPORT = "PORTING.txt";
    /** Older bundled copies in the jar, e.g. {@code history/config.v1.yml}. */
    private static final String HISTORY = "history/";
    private static final String VERSION_KEY = "config-version";

    private final File dataFolder;
    private final String pluginName;
    private final String pluginVersion;
    private final Map<String, String> renames;
    private final Map<String, String> retiredNotes;
    /** Paths that take the bundled value even when the owner changed them. */
    private final Set<String> resets;
    private final Consumer<String> log;
    private final List<String> report = new ArrayList<>();

    public ConfigPorter(File dataFolder, String pluginName, String pluginVersion, Map<String, String> renames,
                        Map<String, String> retiredNotes, Set<String> resets, Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.renames = renames;
        this.retiredNotes = retiredNotes;
        this.resets = resets;
        this.log = log;
    }

    /**
     * The bundled copies of {@code name} that earlier versions shipped, by config-version; null
     * for a version the jar does not carry. They tell a default the owner never touched from an
     * edit.
     */
    public static IntFunction<String> history(Function<String, String> resources, String name) {
        return version -> resources.apply(HISTORY + ConfigService.versionedName(name, version));
    }

    /**
     * Brings {@code dataFolder/name} to the version of {@code bundledText}. Nothing happens when
     * the jar has no copy, the file is missing, or the file is already as new.
     */
    public void port(String name, String bundledText, IntFunction<String> history) throws IOException {
        File file = new File(dataFolder, name);
        if (bundledText == null || !file.exists()) return;
        String ownText = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        int from = ConfigService.versionOf(ownText);
        int to = ConfigService.versionOf(bundledText);
        if (from >= to) return;

        YamlConfiguration result = parse(bundledText);
        YamlConfiguration own = parse(ownText);
        if (result == null) throw new IOException("the copy in the jar is not valid YAML");
        // A broken file stays as it is: ConfigFile reports its error
        if (own == null) throw new IOException("it is not valid YAML, so it was left as it is");
        String oldText = history.apply(from);
        YamlConfiguration oldBundled = oldText == null ? null : parse(oldText);

        Map<String, Object> bundled = leaves(result);
        Map<String, Object> before = oldBundled == null ? null : leaves(oldBundled);
        Map<String, Object> mine = leaves(own);
        mine.remove(VERSION_KEY);

        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            for (String path : List.copyOf(mine.keySet())) {
                if (!covers(rename.getKey(), path)) continue;
                String moved = rename.getValue() + path.substring(rename.getKey().length());
                mine.put(moved, mine.remove(path));
                lines.add("  renamed " + path + " -> " + moved);
            }
        }

        Map<String, List<String>> retired = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : mine.entrySet()) {
            String path = entry.getKey();
            String retiredBy = covering(retiredNotes.keySet(), path);
            if (retiredBy != null && !bundled.containsKey(path)) {
                retired.computeIfAbsent(retiredNotes.get(retiredBy), k -> new ArrayList<>())
                        .add("  removed " + path + " (it was: " + entry.getValue() + ")");
                continue;
            }
            if (bundled.containsKey(path) && covering(resets, path) != null) {
                if (!Objects.equals(bundled.get(path), entry.getValue())) {
                    lines.add("  reset " + path + " to " + bundled.get(path) + " (it was: " + entry.getValue() + ")");
                }
                continue;
            }
            // A value still equal to the old default was never edited: the new default stays.
            if (before != null && bundled.containsKey(path) && Objects.equals(before.get(path), entry.getValue())) {
                continue;
            }
            result.set(path, entry.getValue());
        }
        for (String path : bundled.keySet()) {
            if (path.equals(VERSION_KEY) || mine.containsKey(path)) continue;
            if (before != null && before.containsKey(path)) {
                // It was in the old copy too, so the owner removed it: it stays out.
                result.set(path, null);
            } else {
                lines.add("  added " + path + ": " + bundled.get(path));
            }
        }

        File backup = new File(dataFolder, "backup/" + ConfigService.versionedName(name, from));
        File parent = backup.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) throw new IOException("could not create " + parent);
        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(file.toPath(), result.saveToString(), StandardCharsets.UTF_8);

        report.add(name + ": version " + from + " -> " + to + ", your previous file is backup/"
                + ConfigService.versionedName(name, from));
        report.addAll(lines);
        for (Map.Entry<String, List<String>> group : retired.entrySet()) {
            report.addAll(group.getValue());
            report.add("    " + group.getKey());
        }
        report.add("");
        log.accept("Updated " + name + " from config-version " + from + " to " + to
                + " (your values were kept; details in " + REPORT + ")");
    }

    /** Writes what this run ported; nothing is written when no file needed porting. */
    public void writeReport() throws IOException {
        if (report.isEmpty()) return;
        List<String> text = new ArrayList<>();
        text.add(pluginName + " " + pluginVersion + " - configuration update of "
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        text.add("Every value you had set was kept. Listed below, per file: keys added with their default,");
        text.add("keys renamed or reset, and keys removed with their old value and the reason.");
        text.add("");
        text.addAll(report);
        Files.write(new File(dataFolder, REPORT).toPath(), text, StandardCharsets.UTF_8);
    }

    private static YamlConfiguration parse(String text) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
            return yaml;
        } catch (InvalidConfigurationException e) {
            return null;
        }
    }

    /** Every value that is not a section, by dotted path, in file order. */
    private static Map<String, Object> leaves(YamlConfiguration yaml) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String path : yaml.getKeys(true)) {
            Object value = yaml.get(path);
            if (!(value instanceof ConfigurationSection)) values.put(path, value);
        }
        return values;
    }

    /** {@code path} itself or a parent of it. */
    private static boolean covers(String parent, String path) {
        return path.equals(parent) || path.startsWith(parent + ".");
    }

    /**
     * The closest entry of {@code paths} that covers {@code path}, or null: for
     * {@code items.presets.name} the note of {@code items.presets.name} wins over the one of
     * {@code items.presets}.
     */
    private static String covering(Collection<String> paths, String path) {
        String best = null;
        for (String candidate : paths) {
            if (covers(candidate, path) && (best == null || candidate.length() > best.length())) best = candidate;
        }
        return best;
    }
}
