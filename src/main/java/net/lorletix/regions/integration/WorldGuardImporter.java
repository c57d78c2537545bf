/*
 * Scans each world folder under the WorldGuard worlds directory, loads its regions.yml, and turns
 * every entry under the regions key into a Region collected in an ImportResult. read drives the
 * pass: for each entry it checks the id, builds the area, copies priority and parent, then fills
 * owners and members through domain and flags through flags. Flag values go through importText,
 * which reshapes maps, lists, colour codes and a few renamed values into text for Flag.parse, and
 * merge unions collection values already on the region. An entry that cannot be converted is
 * counted as skipped with a reason instead of stopping the import.
 */
package net.lorletix.regions.integration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagCategory;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.FlagType;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.GlobalArea;
import net.lorletix.regions.region.PolygonArea;
import net.lorletix.regions.region.Region;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads WorldGuard's per-world `regions.yml` files and converts them to
 * regions.
 */
public final class WorldGuardImporter {

    /**
     * Only static helpers are offered, so no instance is ever created.
     */
    private WorldGuardImporter() {
    }

    public static File folderIn(File pluginsFolder) {
        return new File(pluginsFolder, "WorldGuard/worlds");
    }

    public static boolean available(File pluginsFolder) {
        File folder = folderIn(pluginsFolder);
        // File.list() returns null when the directory cannot be read, so an unreadable folder also
        // counts as unavailable.
        return folder.isDirectory() && folder.list() != null;
    }

    /**
     * @param worldFilter optional single WG world name; `null` for all
     */
    public static ImportResult read(File pluginsFolder, String worldFilter) {
        ImportResult result = new ImportResult("WorldGuard");
        File root = folderIn(pluginsFolder);

        // listFiles returns null when the root is missing, is not a directory or cannot be read;
        // the empty result is returned then.
        File[] worldDirs = root.listFiles(File::isDirectory);
        if (worldDirs == null) {
            return result;
        }

        for (File worldDir : worldDirs) {
            String world = worldDir.getName();
            // The match ignores case, so a filter of World selects a folder named world.
            if (worldFilter != null && !worldFilter.equalsIgnoreCase(world)) {
                continue;
            }
            File regionsFile = new File(worldDir, "regions.yml");
            if (!regionsFile.isFile()) {
                continue;
            }

            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(regionsFile);
            ConfigurationSection regions = yaml.getConfigurationSection("regions");
            // A file without a regions section adds nothing, not even to the read count.
            if (regions == null) {
                continue;
            }

            for (String rawId : regions.getKeys(false)) {
                // Every key is counted before any check, and each one then ends either as skipped
                // or as added, so the read count equals skipped plus added.
                result.countRead();
                ConfigurationSection section = regions.getConfigurationSection(rawId);
                if (section == null) {
                    result.countSkipped(world + "/" + rawId + ": empty entry");
                    continue;
                }

                String id = TextUtil.normalizeId(rawId);
                // The reserved __global__ id is let through even when isValidRegionId rejects it.
                if (!TextUtil.isValidRegionId(id) && !"__global__".equals(id)) {
                    result.countSkipped(world + "/" + rawId + ": invalid name");
                    continue;
                }

                Area area = area(section);
                if (area == null) {
                    result.countSkipped(world + "/" + rawId + ": area cannot be converted");
                    continue;
                }

                // The area must convert first even for __global__; such an entry with no type
                // defaults to cuboid in area and is skipped if it lacks min and max.
                Region region = "__global__".equals(id) ? Region.global(world) : new Region(id, world, area);
                region.priority(section.getInt("priority", 0));

                String parent = section.getString("parent");
                if (parent != null && !parent.isBlank()) {
                    // The parent id is normalized the same way as region ids so both are compared
                    // in one form.
                    region.parentId(TextUtil.normalizeId(parent));
                }

                domain(section.getConfigurationSection("owners"), region, true);
                domain(section.getConfigurationSection("members"), region, false);
                // Unknown flag keys from every region go into the result's shared set, and only
                // successfully stored flags add to the count.
                result.countFlags(flags(section.getConfigurationSection("flags"), region, result.unknownFlags()));
                result.add(world, region);
            }
        }
        return result;
    }

    private static Area area(ConfigurationSection section) {
        // The type defaults to cuboid and matches by substring, so any type containing poly, such
        // as poly2d, takes the polygon path.
        String type = section.getString("type", "cuboid").toLowerCase(Locale.ROOT);
        if (type.contains("global")) {
            return GlobalArea.INSTANCE;
        }
        if (type.contains("poly")) {
            List<Map<?, ?>> points = section.getMapList("points");
            List<BlockVec> vertices = new ArrayList<>();
            for (Map<?, ?> point : points) {
                Object x = point.get("x");
                Object z = point.get("z");
                if (x instanceof Number nx && z instanceof Number nz) {
                    // Only x and z are kept; points lacking either or holding non-numbers are
                    // dropped, and y is 0 because height comes from min-y and max-y.
                    vertices.add(new BlockVec(nx.intValue(), 0, nz.intValue()));
                }
            }
            // Fewer than three usable vertices cannot enclose an area, so the entry is skipped.
            if (vertices.size() < 3) {
                return null;
            }
            return new PolygonArea(vertices, section.getInt("min-y", 0), section.getInt("max-y", 255));
        }

        ConfigurationSection min = section.getConfigurationSection("min");
        ConfigurationSection max = section.getConfigurationSection("max");
        if (min == null || max == null) {
            return null;
        }
        // A coordinate key missing from min or max reads as 0.
        return new CuboidArea(min.getInt("x"), min.getInt("y"), min.getInt("z"), max.getInt("x"), max.getInt("y"), max.getInt("z"));
    }

    private static void domain(ConfigurationSection section, Region region, boolean owners) {
        if (section == null) {
            return;
        }
        List<String> uuids = new ArrayList<>();
        // Both unique-ids and players are read as UUID strings; entries that parseUuid returns
        // null for are dropped, and the name is stored as ? because the file gives none.
        uuids.addAll(section.getStringList("unique-ids"));
        uuids.addAll(section.getStringList("players"));
        for (String raw : uuids) {
            UUID uuid = TextUtil.parseUuid(raw);
            if (uuid == null) {
                continue;
            }
            if (owners) {
                region.owners().addPlayer(uuid, "?");
            } else {
                region.members().addPlayer(uuid, "?");
            }
        }
        for (String name : section.getStringList("names")) {
            if (name == null || name.isBlank()) {
                continue;
            }
            if (owners) {
                // Name-only entries become lowercase groups with a name: prefix, e.g. Steve
                // becomes name:steve.
                region.owners().addGroup("name:" + name.toLowerCase(Locale.ROOT));
            } else {
                region.members().addGroup("name:" + name.toLowerCase(Locale.ROOT));
            }
        }
        // Group names are copied as they are, with no blank or case check.
        for (String group : section.getStringList("groups")) {
            if (owners) {
                region.owners().addGroup(group);
            } else {
                region.members().addGroup(group);
            }
        }
    }

    private static int flags(ConfigurationSection section, Region region, Set<String> unknown) {
        if (section == null) {
            return 0;
        }
        int count = 0;
        for (String key : section.getKeys(false)) {
            // These keys are read below through key + "-group" beside the flag they belong to.
            if (key.endsWith("-group")) {
                continue; // WG flag-group keys are handled next to their flag
            }
            // The flag is looked up by its WorldGuard key; a key the registry lacks is reported as
            // unknown.
            Flag flag = FlagRegistry.get(key);
            if (flag == null) {
                unknown.add(key);
                continue;
            }
            Object raw = section.get(key);
            if (raw == null) {
                continue;
            }
            try {
                String text = importText(flag, raw, region.world());
                // A null text, from a location without coordinates, is reported as unknown.
                if (text == null) {
                    unknown.add(key);
                    continue;
                }
                // adaptValue rewrites the text for this key before parsing; a null parse result
                // drops the value without counting it or reporting it.
                Object value = flag.parse(Flags.adaptValue(key, text));
                if (value == null) {
                    continue;
                }
                // Merging keeps entries already on the region for collection flags, such as from a
                // repeated key.
                region.flags().put(flag.name(), merge(flag, region.flags().get(flag.name()), value));
                count++;
                FlagGroup group = FlagGroup.parse(section.getString(key + "-group"));
                // Only groups other than ALL are recorded.
                if (group != null && group != FlagGroup.ALL) {
                    region.flagGroups().put(flag.name(), group);
                }
            } catch (IllegalArgumentException e) {
                // A parse or adapt failure marks the key unknown and moves on to the next flag.
                unknown.add(key);
            }
        }
        return count;
    }

    /**
     * Converts one raw WorldGuard flag value into the canonical text this
     * plugin's {@link Flag#parse} expects, making the WG quirks explicit and
     * unit-testable:
     * <ul>
     *   <li>legacy {@code §}/{@code &} colour codes in message flags become MiniMessage;</li>
     *   <li>map-valued location flags become {@code world,x,y,z,yaw,pitch}--
     *       falling back to the region's world when the location has none;</li>
     *   <li>other map values become their entry text, list values are comma-joined;</li>
     *   <li>weather and fly-mode values are renamed for this plugin's vocabulary.</li>
     * </ul>
     * Returns {@code null} when a location lacks coordinates.
     */
    static String importText(Flag flag, Object raw, String world) {
        if (raw instanceof ConfigurationSection section) {
            // A section is flattened to its top-level values so it takes the map path below.
            raw = section.getValues(false);
        }
        if (raw instanceof Map<?, ?> map) {
            return flag.type() == FlagType.LOCATION ? location(map, world) : entryText(map);
        }
        if (raw instanceof Collection<?> collection) {
            List<String> parts = new ArrayList<>();
            // Nested maps and sections become entryText, other elements are trimmed, and null or
            // empty parts are dropped; e.g. [a, " b ", ""] gives a,b.
            for (Object element : collection) {
                if (element == null) {
                    continue;
                }
                String text = element instanceof ConfigurationSection section
                        ? entryText(section.getValues(false))
                        : element instanceof Map<?, ?> nested ? entryText(nested) : String.valueOf(element).trim();
                if (!text.isEmpty()) {
                    parts.add(text);
                }
            }
            return String.join(",", parts);
        }

        String text = String.valueOf(raw).trim();
        // Colour conversion applies only to message-like string flags; everything else keeps its
        // trimmed text.
        if (isMessage(flag)) {
            return legacyToMiniMessage(text);
        }
        return switch (flag.name()) {
            case "weather-lock" -> {
                // Hyphens are replaced only for the comparison, so thunder-storm, thunder_storm
                // and thunderstorm all give thunder, while other values pass through unchanged.
                String norm = text.replace("-", "_");
                yield (norm.equalsIgnoreCase("thunder_storm") || text.equalsIgnoreCase("thunderstorm"))
                        ? "thunder" : text;
            }
            // The force value becomes allow for fly and glide.
            case "fly", "glide" -> text.equalsIgnoreCase("force") ? "allow" : text;
            default -> text;
        };
    }

    private static boolean isMessage(Flag flag) {
        return flag.type() == FlagType.STRING
                && (flag.category() == FlagCategory.MESSAGES || flag.category() == FlagCategory.CHAT);
    }

    /**
     * Matches & or § followed by one character from 0-9, a-f or k-o and r, or by # and six hex
     * digits, ignoring case.
     */
    private static final Pattern LEGACY = Pattern.compile("(?i)[&§]([0-9a-fk-or]|#[0-9a-f]{6})");
    /**
     * One ampersand serializer with hex support handles both prefixes, because § is swapped for &
     * before deserializing.
     */
    private static final LegacyComponentSerializer AMPERSAND =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    /**
     * WorldGuard stores text flags as raw legacy colour code strings. Literal
     * {@code \n} escapes become line breaks; if the text carries no colour
     * codes it is otherwise returned untouched (so colourless messages and
     * MiniMessage text stay as they are).
     */
    static String legacyToMiniMessage(String text) {
        if (text == null) {
            return null;
        }
        // Literal backslash-n is turned into a line break before detection, so it applies even to
        // colourless text.
        String converted = text.replace("\\n", "\n");
        if (!LEGACY.matcher(converted).find()) {
            return converted;
        }
        Component component = AMPERSAND.deserialize(converted.replace('§', '&'));
        return MiniMessage.miniMessage().serialize(component);
    }

    /** {@code world,x,y,z,yaw,pitch}; yaw/pitch default to 0 when absent. {@code null} without x/y/z. */
    static String location(Map<?, ?> map, String fallbackWorld) {
        // Coordinates may be numbers or numeric strings; number returns null for anything else.
        Double x = number(map.get("x"));
        Double y = number(map.get("y"));
        Double z = number(map.get("z"));
        if (x == null || y == null || z == null) {
            return null;
        }
        Object named = map.get("world");
        // A missing or blank world name falls back to the region's world.
        String world = (named == null || String.valueOf(named).isBlank()) ? fallbackWorld : String.valueOf(named);
        Double yaw = number(map.get("yaw"));
        Double pitch = number(map.get("pitch"));
        // The root locale keeps a dot as the decimal mark; e.g. x=10, y=64.5, z=-3 with no yaw or
        // pitch gives world,10.00,64.50,-3.00,0.0,0.0.
        return String.format(Locale.ROOT, "%s,%.2f,%.2f,%.2f,%.1f,%.1f", world, x, y, z,
                yaw == null ? 0d : yaw, pitch == null ? 0d : pitch);
    }

    /**
     * Storage form for multi-entry sections: sound maps like
     * {@code {sound: ENTITY_CAT_AMBIENT, interval: 5}} become
     * {@code "ENTITY_CAT_AMBIENT 5"}; effect maps become {@code type:amplifier};
     * anything else space-joins its values.
     */
    static String entryText(Map<?, ?> map) {
        Object sound = first(map, "sound", "sound-name", "name");
        // The sound form needs an interval or volume key; e.g. {name: X, volume: 1, pitch: 2}
        // gives X 1 2, parts following the order interval, volume, pitch.
        if (sound != null && (map.containsKey("interval") || map.containsKey("volume"))) {
            StringBuilder out = new StringBuilder(String.valueOf(sound));
            for (String part : new String[]{"interval", "volume", "pitch"}) {
                Object value = map.get(part);
                if (value != null) {
                    out.append(' ').append(value);
                }
            }
            return out.toString();
        }
        Object type = first(map, "type", "effect", "potion", "potion-type");
        if (type != null) {
            Object amplifier = first(map, "amplifier", "level", "strength");
            // e.g. {type: SPEED, level: 2} gives SPEED:2, and with no amplifier key just SPEED.
            return type + (amplifier == null ? "" : ":" + amplifier);
        }
        List<String> values = new ArrayList<>();
        // Values are joined in the map's iteration order, skipping nulls.
        for (Object value : map.values()) {
            if (value != null) {
                values.add(String.valueOf(value));
            }
        }
        return String.join(" ", values);
    }

    /**
     * Returns the value of the first key, in the order given, whose value is not null.
     */
    private static Object first(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Double number(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * When a region already carries a value for a collection flag, the new
     * entries are merged into it instead of silently replacing it.
     */
    static Object merge(Flag flag, Object existing, Object value) {
        // The union keeps first-seen order and drops duplicates, e.g. existing [a, b] plus [b, c]
        // gives [a, b, c]; STRING_LIST gets a List, other collection types the Set itself.
        if (existing != null && flag.type().isCollection()) {
            Set<String> union = new LinkedHashSet<>(Flag.asStringList(existing));
            union.addAll(Flag.asStringList(value));
            return flag.type() == FlagType.STRING_LIST ? new ArrayList<>(union) : union;
        }
        return value;
    }
}
