/*
 * Keeps the plugin's configuration files on disk in step with the defaults bundled in the jar, and
 * indexes them by relative path for lookup. load runs the steps in a fixed order: it creates the
 * data folder, copies out each bundled file that is absent, and moves leftover .old backups into
 * backup/. It then hands each bundled file to a ConfigPorter with its jar text and history, and
 * wraps each file found in a ConfigFile. The index and the problems list are rebuilt on each load,
 * so the getters reflect the latest load. Failures are gathered as text in problems instead of
 * being thrown.
 */
package net.lorletix.regions.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Loads and migrates every configuration file; the rest of the plugin reads through {@link ConfigFile}.
 */
public final class ConfigService {

    /** Every managed file: path relative to the data folder, {@code /} as separator. */
    private static final String[] BUNDLED = {
            "config.yml",
            "blacklist.yml",
            "lang/it_IT.yml",
            "lang/en_US.yml",
            "menus/main.yml",
            "menus/regions.yml",
            "menus/region.yml",
            "menus/flags.yml",
            "menus/members.yml",
            "menus/editor.yml",
            "menus/presets.yml",
            "menus/worlds.yml",
            "presets/spawn.yml",
            "presets/home.yml",
            "presets/arena-pvp.yml",
            "presets/shop.yml",
            "presets/public-farm.yml",
            "presets/museum.yml",
            "presets/safe-zone.yml",
            "presets/jail.yml",
            "presets/no-protection.yml"
    };

    private final Plugin plugin;
    private final File dataFolder;
    /**
     * Keyed by path relative to the data folder, such as menus/main.yml; insertion order puts
     * bundled files ahead of extra files found in folders, and allIn returns them in that order.
     */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    /**
     * Readable failures from the last load, including each ConfigFile's own problems; problems()
     * returns this list itself, not a copy.
     */
    private final List<String> problems = new ArrayList<>();

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    public void load() {
        // Both collections are cleared first, so a repeated load keeps no entries for files
        // removed since the previous one.
        problems.clear();
        files.clear();
        // If the folder cannot be created nothing else can be written, so load stops with one
        // problem and an empty index.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Could not create the plugin data folder: " + dataFolder);
            return;
        }
        // Extract the jar files that are missing - never overwrite modified ones
        for (String name : BUNDLED) extractIfMissing(name);
        // Old .old backups become backup/<path>.v<thatversion>
        tidyOldBackups();
        // Bring every file to the plugin's version
        portAll();
        // Index
        for (String name : BUNDLED) {
            File file = new File(dataFolder, name);
            // A bundled file can still be absent if extraction failed; it is skipped, and main()
            // or get() then returns null for it.
            if (!file.exists()) continue;
            files.put(name, new ConfigFile(name, file));
        }
        // Picks up extra .yml files placed in these folders; bundled files found here are already
        // indexed and keep their entry.
        loadFolder("lang");
        loadFolder("menus");
        loadFolder("presets");
        // Collect the problems of every file
        for (ConfigFile file : files.values()) problems.addAll(file.problems());
    }

    private void loadFolder(String folder) {
        File dir = new File(dataFolder, folder);
        // The suffix test is case-insensitive, so Custom.YML is included and keeps its name in the
        // id, giving menus/Custom.YML.
        File[] children = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable, which counts as no
        // files.
        if (children == null) return;
        for (File child : children) {
            String id = folder + "/" + child.getName();
            // computeIfAbsent keeps the entry already added from BUNDLED, so a bundled file is
            // never wrapped twice.
            files.computeIfAbsent(id, k -> new ConfigFile(k, child));
        }
    }

    private void portAll() {
        // One porter serves every bundled file so that a single report can be written afterwards;
        // renames and retired-section notes come from the static tables below, and its log lines
        // go to the plugin logger.
        ConfigPorter porter = new ConfigPorter(dataFolder, plugin.getName(), pluginVersion(), RENAMES, RETIRED_NOTES,
                Set.of(), line -> plugin.getLogger().info(line));
        for (String name : BUNDLED) {
            try {
                // Each file is ported from its jar text plus the history built through
                // readResource; a failure on one file is recorded and the loop moves on to the
                // next.
                porter.port(name, readResource(name), ConfigPorter.history(this::readResource, name));
            } catch (IOException failed) {
                problems.add("Could not update " + name + ": " + failed.getMessage());
            }
        }
        try {
            // Written once, after all bundled files have been through the porter.
            porter.writeReport();
        } catch (IOException failed) {
            problems.add("Could not write the PORTING file: " + failed.getMessage());
        }
    }

    // ---- Automatic migration between versions ----
    /** Old dotted path -> new dotted path; empty for now. */
    static final Map<String, String> RENAMES = Map.of();
    /** The one text giving the reason the menu button names are retired. */
    private static final String MENU_NAME_NOTE =
            "Since 1.0.3 the menus take their words from the language files, so every player reads "
            + "them in their own language (lang/<language>.yml, section menu.<this menu>). "
            + "This button name was not carried over - and until 1.0.3 the menu never showed it "
            + "anyway, so nothing changes for your players. "
            + "To give the button your own text, add it back under the button as name: \"...\": a text "
            + "written in the menu file is shown as it is, in every language, instead of the language files.";
    private static final String MAIN_BUTTON_NOTE =
            "The main panel never had this button: until 1.0.3 menus/main.yml described buttons the "
            + "panel did not show, and nothing under items was read. The file now lists the buttons "
            + "the panel really has (create, regions, here, wand, global, guide, worlds, status, "
            + "close, import, reload) and their slot and material are read. Move your change onto "
            + "one of them if you still want it.";
    /** Menu buttons up to 1.0.2: keys items.<id>. */
    private static final String[] MENU_BUTTONS_1_0_2 = {
            "info", "name", "help", "mode", "north", "up", "step", "west", "area", "east",
            "vertical", "snap", "south", "down", "undo", "redo", "preview", "reset", "stats",
            "back", "save", "close", "search", "only-set", "previous", "next", "regions",
            "worlds", "selection", "global", "presets", "import", "status", "reload",
            "add-owner", "add-member", "online", "flags", "members", "owners", "priority-down",
            "icon", "priority-up", "editor", "parent", "teleport", "conditions", "market",
            "show", "rename", "redefine", "delete", "sort", "filter", "create"
    };
    /** Section path -> reason for retiring it. */
    static final Map<String, String> RETIRED_NOTES = retiredNotes();

    private static Map<String, String> retiredNotes() {
        Map<String, String> notes = new LinkedHashMap<>();
        // Each listed 1.0.2 button id yields a key items.<id>.name, for example items.save.name,
        // and all of them map to the same note.
        for (String id : MENU_BUTTONS_1_0_2) notes.put("items." + id + ".name", MENU_NAME_NOTE);
        // Buttons the main panel never showed
        notes.put("items.selection", MAIN_BUTTON_NOTE);
        notes.put("items.presets", MAIN_BUTTON_NOTE);
        // Map.copyOf makes the table unmodifiable; it is built once, when the class is
        // initialised.
        return Map.copyOf(notes);
    }

    private String pluginVersion() {
        try {
            // Any runtime failure while reading the plugin metadata falls back to the text unknown
            // instead of stopping the load.
            return plugin.getPluginMeta().getVersion();
        } catch (RuntimeException unknown) {
            return "unknown";
        }
    }

    private String readResource(String name) {
        try (InputStream in = plugin.getResource(name)) {
            // getResource returns null when the jar has no such entry; callers then get null, as
            // they also do on a read failure.
            if (in == null) return null;
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** {@code config.yml} + version -> {@code config.v1.yml}. */
    static String versionedName(String name, int version) {
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        // The extension runs from the last dot, so lang/en_US.yml with version 3 gives
        // lang/en_US.v3.yml, and a name without a dot simply gets .v3 appended.
        String extension = dot < 0 ? "" : name.substring(dot);
        return stem + ".v" + version + extension;
    }

    /**
     * Moves the {@code <path>.old} backups left by earlier versions to
     * {@code backup/<path>.v<version>}.
     */
    private void tidyOldBackups() {
        // Besides the data folder and its lang and menus folders, .old files already lying in
        // backup/lang and backup/menus are also renamed; the backup/ prefix is stripped so they
        // map to the same id.
        for (String folder : new String[]{"", "lang", "menus", "backup/lang", "backup/menus"}) {
            File dir = folder.isEmpty() ? dataFolder : new File(dataFolder, folder);
            File[] leftovers = dir.listFiles((d, n) -> n.endsWith(".old"));
            if (leftovers == null || leftovers.length == 0) continue;
            for (File file : leftovers) {
                // Drops the four characters of .old, so main.yml.old gives main.yml.
                String bare = file.getName().substring(0, file.getName().length() - 4);
                String inFolder = folder.startsWith("backup/") ? folder.substring("backup/".length()) : folder;
                String id = inFolder.isEmpty() ? bare : inFolder + "/" + bare;
                // Example: lang/it_IT.yml.old containing config-version: 2 moves to
                // backup/lang/it_IT.v2.yml; with no readable version it becomes it_IT.v0.yml.
                File destination = new File(dataFolder, "backup/" + versionedName(id, versionOfFile(file)));
                File parent = destination.getParentFile();
                // If the target folder cannot be made, that file stays where it is and the loop
                // continues.
                if (parent != null && !parent.exists() && !parent.mkdirs()) continue;
                try {
                    // REPLACE_EXISTING lets a backup with the same id and version overwrite the
                    // one already there.
                    Files.move(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                    // An old .old that cannot be moved does not stop the start
                }
            }
        }
    }

    /** Reads {@code config-version} from a file on disk; 0 when it is missing or unreadable. */
    private int versionOfFile(File file) {
        try {
            return versionOf(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 0;
        }
    }

    /** Reads {@code config-version} from the start of any YAML file. */
    static int versionOf(String text) {
        // Only the leading lines are scanned: with a limit of 60 the array holds at most 60
        // pieces, the last being the rest of the text. Trimming lets an indented key match too.
        for (String line : text.split("\\r?\\n", 60)) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("config-version:")) continue;
            try {
                // The first matching line decides; config-version: 4 gives 4, while a non-numeric
                // value returns 0 without looking further.
                return Integer.parseInt(trimmed.substring("config-version:".length()).trim());
            } catch (NumberFormatException unparsable) {
                return 0;
            }
        }
        return 0;
    }

    private void extractIfMissing(String name) {
        File target = new File(dataFolder, name);
        // An existing file is left as it is, even when it differs from the jar copy.
        if (target.exists()) return;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Could not create folder " + parent);
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                problems.add("Bundled resource missing from the jar: " + name);
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                // Copies the jar bytes unchanged, with no charset decoding.
                in.transferTo(out);
            }
        } catch (IOException e) {
            problems.add("Could not write " + name + ": " + e.getMessage());
        }
    }

    public ConfigFile main() { return get("config.yml"); }

    /**
     * Null when the id was not indexed by the last load, including any call made before load.
     */
    public ConfigFile get(String id) { return files.get(id); }

    /**
     * menu("main") looks up menus/main.yml.
     */
    public ConfigFile menu(String name) { return files.get("menus/" + name + ".yml"); }

    /** Every loaded file whose id starts with {@code prefix}. */
    public List<ConfigFile> allIn(String prefix) {
        List<ConfigFile> result = new ArrayList<>();
        for (Map.Entry<String, ConfigFile> entry : files.entrySet()) {
            // A plain string prefix match, so lang/ selects every language file, whether bundled
            // or added.
            if (entry.getKey().startsWith(prefix)) result.add(entry.getValue());
        }
        return result;
    }

    public List<String> problems() { return problems; }

    /** Bundled files that start with a path prefix (e.g. {@code menus/}). */
    public List<String> bundledIn(String prefix) {
        List<String> result = new ArrayList<>();
        // Reads only the fixed BUNDLED list, so files added to the folders are never included.
        for (String name : BUNDLED) if (name.startsWith(prefix)) result.add(name);
        return result;
    }

    /** Stream of the default in the jar. */
    public InputStream resource(String name) { return plugin.getResource(name); }

    public File dataFolder() { return dataFolder; }

    public File folder(String name) {
        File folder = new File(dataFolder, name);
        // Creates the folder, with any missing parents, when it does not exist yet.
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }
}
