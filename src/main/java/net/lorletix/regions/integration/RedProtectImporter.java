/*
 * Turns per-world region data files found under a plugins folder into Region objects collected in
 * one ImportResult. read lists the .conf and .yml files and derives a world name from each file
 * name. It then feeds each file's text to parse, a line-based parser that builds nested
 * LinkedHashMaps keyed by block name, and passes each top-level block to convert. convert builds a
 * cuboid from the bound keys and then applies priority, owners, members, greeting and on/off
 * flags. Problems are recorded in the shared result as skips or unknown flags instead of being
 * thrown, and every value is read through lenient accessors that fall back or return null.
 */
package net.lorletix.regions.integration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.Region;

/**
 * Imports RedProtect's per-world data files into {@link Region}s.
 *
 * <p>Files are read from {@code plugins/RedProtect/data/<world>.conf} or
 * {@code <world>.yml} (an optional {@code data_} prefix is stripped). Each
 * region is a top-level block keyed by its name, with the area as
 * {@code minMbrX}/{@code maxMbrX}/{@code minY}/{@code maxY}/
 * {@code minMbrZ}/{@code maxMbrZ}, {@code creator} and {@code admins} for
 * owners, {@code members} for trusted players, a {@code flags} block of simple
 * on/off switches, and an optional {@code welcome} message.
 *
 * <ul>
 *   <li>everything is read through loosely-typed accessors, so unknown keys
 *       never break an import;</li>
 *   <li>UUID-keyed members are kept individually, while name-only entries
 *       become {@code name:<name>} groups so nobody is lost;</li>
 *   <li>the parser understands block names and {@code key = value} pairs and
 *       ignores other lines.</li>
 * </ul>
 */
public final class RedProtectImporter {

    /**
     * Static-only holder; instances are never created.
     */
    private RedProtectImporter() {
    }

    /** The data folder RedProtect keeps its per-world files in. */
    public static File folderIn(File pluginsFolder) {
        return new File(pluginsFolder, "RedProtect/data");
    }

    /** Returns true if RedProtect's data folder exists and can be listed. */
    public static boolean available(File pluginsFolder) {
        File folder = folderIn(pluginsFolder);
        // isDirectory alone is not enough, because list() returns null when the directory cannot
        // be read.
        return folder.isDirectory() && folder.list() != null;
    }

    /** Reads every world data file (or just one world) into a result. */
    public static ImportResult read(File pluginsFolder, String worldFilter) {
        ImportResult result = new ImportResult("RedProtect");
        File folder = folderIn(pluginsFolder);
        // The extension check ignores case, so files ending in .CONF or .Yml are picked up too.
        File[] files = folder.listFiles((dir, name) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.endsWith(".conf") || lower.endsWith(".yml");
        });
        // listFiles returns null when the folder is missing or unreadable; the caller then gets an
        // empty result rather than an error.
        if (files == null) {
            return result;
        }
        for (File file : files) {
            String world = file.getName();
            // The filter above guarantees a dot, so lastIndexOf never returns -1 here;
            // "data_world_nether.conf" becomes "data_world_nether" and then "world_nether".
            world = world.substring(0, world.lastIndexOf('.'));
            if (world.startsWith("data_")) {
                world = world.substring("data_".length());
            }
            // A null filter imports every world; otherwise only the file whose derived name
            // matches, ignoring case, is read.
            if (worldFilter != null && !worldFilter.equalsIgnoreCase(world)) {
                continue;
            }
            Map<String, Object> parsed;
            try {
                parsed = parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException exception) {
                // An unreadable file is recorded as skipped with its name and the exception
                // message, and the other files are still processed.
                result.countSkipped(file.getName() + ": " + exception.getMessage());
                continue;
            }
            for (Map.Entry<String, Object> entry : parsed.entrySet()) {
                // Counted before any check, so entries skipped below, here or inside convert, are
                // still included in the read total.
                result.countRead();
                // Top-level key = value pairs are not region blocks and are reported as
                // unreadable.
                if (!(entry.getValue() instanceof Map<?, ?> block)) {
                    result.countSkipped(entry.getKey() + ": unreadable entry");
                    continue;
                }
                Region region = convert(entry.getKey(), world, block, result);
                if (region != null) {
                    // Filed under region.world(), which differs from the file's world when the
                    // block carries its own "world" key.
                    result.add(region.world(), region);
                }
            }
        }
        return result;
    }

    // ---- conversion ----------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Region convert(String name, String fallbackWorld, Map<?, ?> block, ImportResult result) {
        // Spaces become underscores before normalisation, so "My Base" is normalised from
        // "My_Base"; an id that still fails validation skips the whole region.
        String id = TextUtil.normalizeId(name.replace(' ', '_'));
        if (!TextUtil.isValidRegionId(id)) {
            result.countSkipped(name + ": name cannot be converted");
            return null;
        }
        // A "world" key inside the block overrides the world taken from the file name.
        String world = string(block, "world", fallbackWorld);

        Integer minX = integer(block, "minMbrX");
        Integer maxX = integer(block, "maxMbrX");
        Integer minZ = integer(block, "minMbrZ");
        Integer maxZ = integer(block, "maxMbrZ");
        Integer minY = integer(block, "minY");
        Integer maxY = integer(block, "maxY");
        // Only the X and Z bounds are required; missing Y bounds default below to 0 and 255.
        if (minX == null || maxX == null || minZ == null || maxZ == null) {
            result.countSkipped(name + ": no shape");
            return null;
        }
        // The arguments run min X, Y, Z then max X, Y, Z; a block with only minMbrX=0, maxMbrX=10,
        // minMbrZ=0, maxMbrZ=10 yields 0,0,0 to 10,255,10.
        Region region = new Region(id, world, new CuboidArea(minX, minY == null ? 0 : minY,
                minZ, maxX, maxY == null ? 255 : maxY, maxZ));

        // Without a "prior" key the region keeps whatever priority Region starts with.
        Integer priority = integer(block, "prior");
        if (priority != null) {
            region.priority(priority);
        }

        // Both the creator and the admins become owners; each string may hold several comma- or
        // semicolon-separated entries.
        addPlayers(region, string(block, "creator", ""), true);
        addPlayers(region, string(block, "admins", ""), true);
        addPlayers(region, string(block, "members", ""), false);

        // A non-blank welcome is converted from legacy colour codes and stored as the greeting
        // flag, counting as one converted flag.
        String welcome = string(block, "welcome", "");
        if (!welcome.isBlank()) {
            region.flags().put(Flags.GREETING.name(), WorldGuardImporter.legacyToMiniMessage(welcome));
            result.countFlags(1);
        }

        // A "flags" value that is not a nested block is ignored.
        Object flagsBlock = block.get("flags");
        if (flagsBlock instanceof Map<?, ?> flags) {
            result.countFlags(convertFlags(region, (Map<String, Object>) flags, result));
        }
        return region;
    }

    private static int convertFlags(Region region, Map<String, Object> flags, ImportResult result) {
        int converted = 0;
        for (Map.Entry<String, Object> entry : flags.entrySet()) {
            // Keys are lowercased, so matching in the switch ignores case.
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            // Only Boolean true or the text "true" means allow; "pvp = 1" is coerced to Long 1, so
            // truthy returns false and PVP is set to DENY.
            boolean allow = truthy(entry.getValue());
            // One source key can map to several flags, each getting the same state and each
            // counted, so "explosions = false" adds three to the total.
            List<Flag> targets = switch (key) {
                case "build" -> List.of(Flags.BUILD);
                case "pvp" -> List.of(Flags.PVP);
                case "fire", "firespread" -> List.of(Flags.FIRE_SPREAD, Flags.LAVA_FIRE);
                case "flow" -> List.of(Flags.WATER_FLOW, Flags.LAVA_FLOW);
                case "can-grow", "grow" -> List.of(Flags.CROP_GROWTH, Flags.GRASS_GROWTH);
                case "chest", "container" -> List.of(Flags.CHEST_ACCESS);
                case "lever", "button", "door", "press-plate", "pressure-plate" -> List.of(Flags.USE);
                case "sign", "allow-mod", "interact" -> List.of(Flags.INTERACT);
                case "explosions", "creeper" -> List.of(Flags.OTHER_EXPLOSION, Flags.CREEPER_EXPLOSION, Flags.TNT);
                case "spawn-monsters", "spawn-animals", "mob-spawn" -> List.of(Flags.MOB_SPAWNING);
                case "allow-enter", "enter" -> List.of(Flags.ENTRY);
                case "enderpearl" -> List.of(Flags.ENDERPEARL);
                case "allow-potions", "potions" -> List.of(Flags.POTION_SPLASH);
                case "minecart", "ride" -> List.of(Flags.RIDE);
                case "entity-block-damage", "mob-griefing" -> List.of(Flags.MOB_GRIEFING);
                case "item-pickup" -> List.of(Flags.ITEM_PICKUP);
                case "item-drop" -> List.of(Flags.ITEM_DROP);
                case "damage-animals", "hit-animals" -> List.of(Flags.DAMAGE_ANIMALS);
                default -> List.<Flag>of();
            };
            if (targets.isEmpty()) {
                // Unknown flags are reported, not fatal.
                if (FlagRegistry.get(key) == null) {
                    result.unknownFlags().add(key);
                }
                continue;
            }
            State state = allow ? State.ALLOW : State.DENY;
            for (Flag flag : targets) {
                // Keys that share a target overwrite each other in file order, because parse keeps
                // insertion order; "lever" then "door" leaves USE with the door value.
                region.flags().put(flag.name(), state);
                converted++;
            }
        }
        return converted;
    }

    /** Adds the RedProtect member formats it knows about: UUID, uuid:name, bare name. */
    private static void addPlayers(Region region, String raw, boolean owners) {
        // Null or blank input adds nobody.
        if (raw == null || raw.isBlank()) {
            return;
        }
        // Entries may be separated by commas or semicolons, and empty pieces from doubled
        // separators are skipped.
        for (String token : raw.split("[,;]")) {
            token = token.trim();
            if (token.isEmpty()) {
                continue;
            }
            // colon > 0 means a token starting with ':' is handled as a whole; "uuid:Steve" gives
            // name "Steve", and a bare UUID gets the name "?".
            int colon = token.indexOf(':');
            String uuidPart = colon > 0 ? token.substring(0, colon) : token;
            String namePart = colon > 0 ? token.substring(colon + 1) : "?";
            UUID uuid = TextUtil.parseUuid(uuidPart);
            if (uuid != null) {
                if (owners) {
                    region.owners().addPlayer(uuid, namePart);
                } else {
                    region.members().addPlayer(uuid, namePart);
                }
                continue;
            }
            // Never throw a member away just because it is name-only.
            if (owners) {
                // The fallback group keeps the whole lowercased token, including any text after a
                // colon; "Steve" becomes group "name:steve".
                region.owners().addGroup("name:" + token.toLowerCase(Locale.ROOT));
            } else {
                region.members().addGroup("name:" + token.toLowerCase(Locale.ROOT));
            }
        }
    }

    // ---- a small, lenient HOCON parser ---------------------------------------

    /**
     * Parses the HOCON subset RedProtect writes into nested maps. Handles
     * quoted/bare block names, {@code key = value} pairs (optionally quoted,
     * optionally followed by a trailing comma), and line comments.
     */
    public static Map<String, Object> parse(String text) {
        // stack holds the currently open maps with root at the bottom, and nameStack holds the
        // matching block names; a block is attached to its parent only when it closes.
        Map<String, Object> root = new LinkedHashMap<>();
        Deque<Map<String, Object>> stack = new ArrayDeque<>();
        Deque<String> nameStack = new ArrayDeque<>();
        stack.push(root);
        for (String rawLine : text.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                continue;
            }
            // A closing brace must stand alone on its line; a stray one at root level is ignored,
            // so root is never popped.
            if (line.equals("}")) {
                if (stack.size() > 1) {
                    Map<String, Object> closed = stack.pop();
                    String name = nameStack.pop();
                    // Putting under an existing name replaces the earlier block of that name.
                    stack.peek().put(name, closed);
                }
                continue;
            }
            if (line.endsWith("{")) {
                // Accepts both "name {" and "name = {"; "\"my base\" {" yields my base, and "flags
                // = {" yields flags.
                String name = unquote(line.substring(0, line.length() - 1).trim());
                if (name.endsWith("=")) {
                    name = unquote(name.substring(0, name.length() - 1).trim());
                }
                Map<String, Object> block = new LinkedHashMap<>();
                stack.push(block);
                nameStack.push(name);
                continue;
            }
            int equals = line.indexOf('=');
            // The line is split at its first '=', so values may themselves contain '='; lines with
            // no '=' or starting with '=' are dropped.
            if (equals > 0) {
                String key = unquote(line.substring(0, equals).trim());
                String rawValue = line.substring(equals + 1).trim();
                // Only one trailing comma is removed, and this happens before unquoting so
                // "\"x\"," becomes x.
                if (rawValue.endsWith(",")) {
                    rawValue = rawValue.substring(0, rawValue.length() - 1);
                }
                // Values always land in the innermost open block.
                stack.peek().put(key, coerce(unquote(rawValue)));
            }
        }
        // Close any blocks left open by a truncated file.
        while (stack.size() > 1) {
            Map<String, Object> closed = stack.pop();
            stack.peek().put(nameStack.pop(), closed);
        }
        return root;
    }

    private static String unquote(String value) {
        String trimmed = value.trim();
        // The length check keeps a lone quote character from being stripped to nothing.
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static Object coerce(String value) {
        // Booleans match case-insensitively; integers become Long and decimals become Double,
        // including ".5", while "5." stays a string.
        if (value.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (value.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        try {
            if (value.matches("-?\\d+")) {
                return Long.parseLong(value);
            }
            if (value.matches("-?\\d*\\.\\d+")) {
                return Double.parseDouble(value);
            }
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    // ---- loose accessors -----------------------------------------------------

    private static String string(Map<?, ?> block, String key, String fallback) {
        Object value = block.get(key);
        // Non-string values are rendered as text, so Long 5 gives "5"; the fallback applies only
        // when the key is absent.
        return value == null ? fallback : String.valueOf(value);
    }

    private static Integer integer(Map<?, ?> block, String key) {
        Object value = block.get(key);
        // Numbers are narrowed with intValue, so a Double is truncated toward zero and a Long
        // outside int range wraps.
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value == null) {
            return null;
        }
        try {
            // Text that coerce left as a string can still parse here; "1e3" is not matched by
            // coerce's patterns but parses to 1000.
            return (int) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static boolean truthy(Object value) {
        // Any other value, including null (which prints as "null"), counts as allow only if its
        // text equals "true" ignoring case.
        if (value instanceof Boolean bool) {
            return bool;
        }
        return "true".equalsIgnoreCase(String.valueOf(value));
    }
}
