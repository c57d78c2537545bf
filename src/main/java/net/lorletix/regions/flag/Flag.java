/*
 * Describes one typed region flag and converts its values between the text a player types, the
 * in-memory form, the stored form and display strings. A flag is built through the package-private
 * constructor, then configured fluently with alias and dangerous, which change the object after
 * construction. parse turns text into the in-memory value by FlagType. toStorage and fromStorage
 * map that value to and from the persisted form, and toStorageString, display and suggestions
 * serve output and tab completion. Null stands for "unset" in every value conversion: it passes
 * through as null, an empty string or a dash.
 */
package net.lorletix.regions.flag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.regions.Permissions;
import net.lorletix.regions.core.text.LocalizedException;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * A single region flag: a typed key with metadata for the flag browser, command completion and
 * value parsing. Flags are registered in {@link FlagRegistry}.
 */
public final class Flag {

    private final String name;
    private final FlagType type;
    private final FlagCategory category;
    private final Object defaultValue;
    private final String description;
    private final List<String> enumValues;
    /**
     * Lowercase aliases in insertion order; duplicates collapse because this is a set.
     */
    private final Set<String> aliases = new LinkedHashSet<>();

    /**
     * Only ever switched on, through dangerous(); nothing here resets it.
     */
    private boolean dangerous;

    Flag(String name, FlagType type, FlagCategory category, Object defaultValue,
         String description, List<String> enumValues) {
        this.name = name;
        this.type = type;
        this.category = category;
        this.defaultValue = defaultValue;
        this.description = description;
        // A null list becomes an empty one. parse uppercases its input before checking membership,
        // so only uppercase entries can ever match.
        this.enumValues = enumValues == null ? List.of() : List.copyOf(enumValues);
    }

    /**
     * Null and blank names are skipped and the rest are lowercased. Returns this so calls can be
     * chained after construction.
     */
    public Flag alias(String... more) {
        for (String a : more) {
            if (a != null && !a.isBlank()) aliases.add(a.toLowerCase(Locale.ROOT));
        }
        return this;
    }

    public String name() { return name; }

    public FlagType type() { return type; }

    public FlagCategory category() { return category; }

    public Object defaultValue() { return defaultValue; }

    public String description() { return description; }

    public List<String> enumValues() { return enumValues; }

    public Set<String> aliases() { return aliases; }

    public String permissionNode() { return Permissions.forFlag(name); }

    /** Marks the flag as one to double-check. */
    public Flag dangerous() {
        this.dangerous = true;
        return this;
    }

    public boolean isDangerous() { return dangerous; }

    // =====================================================================
    // Value conversion
    // =====================================================================

    /**
     * Parses and validates a textual value into the in-memory form, throwing
     * {@link LocalizedException} or {@link IllegalArgumentException} when it can't be read.
     */
    @SuppressWarnings("unchecked")
    public Object parse(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // The reset words are checked case-insensitively before the type switch. So "None" or
        // "DEFAULT" means unset even for a STRING flag, which therefore can never hold those words
        // literally.
        if (s.isEmpty() || s.equalsIgnoreCase("none") || s.equalsIgnoreCase("unset")
                || s.equalsIgnoreCase("default") || s.equalsIgnoreCase("null")) {
            return null; // reset to default
        }
        return switch (type) {
            case STATE -> {
                State state = State.parse(s);
                // The message is the list of accepted words, not a localized key.
                if (state == null) throw new IllegalArgumentException("allow | deny | none");
                yield state;
            }
            case BOOL -> {
                // BOOL reuses State parsing: true only when the state is ALLOW, and any other
                // recognised state gives false.
                State state = State.parse(s);
                if (state == null) throw new IllegalArgumentException("true | false");
                yield state == State.ALLOW;
            }
            case INT -> {
                try {
                    // Decimals such as "1.5" and values outside int range such as "3000000000"
                    // fail here and raise the localized error.
                    yield Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    throw new LocalizedException("flag.expects-integer", "a whole number");
                }
            }
            case DOUBLE -> {
                try {
                    // A decimal comma is accepted, so "1,5" becomes 1.5.
                    yield Double.parseDouble(s.replace(',', '.'));
                } catch (NumberFormatException e) {
                    throw new LocalizedException("flag.expects-decimal", "a decimal number");
                }
            }
            case STRING -> s;
            case ENUM -> {
                // Input is uppercased and dashes become underscores, so "day-time" must appear as
                // "DAY_TIME" in enumValues. On failure the allowed values are listed.
                String upper = s.toUpperCase(Locale.ROOT).replace('-', '_');
                if (!enumValues.contains(upper)) {
                    throw new IllegalArgumentException(String.join(", ", enumValues));
                }
                yield upper;
            }
            case STRING_LIST -> {
                List<String> list = new ArrayList<>();
                // Blank entries are dropped, so "a, ,b" gives [a, b]. If nothing remains, the
                // result is null, which means unset.
                for (String token : s.split(",")) {
                    String t = token.trim();
                    if (!t.isEmpty()) list.add(t);
                }
                yield list.isEmpty() ? null : list;
            }
            case MATERIAL_SET -> parseSet(s, true);
            case ENTITY_SET -> parseSet(s, false);
            case LOCATION -> {
                String[] parts = s.split(",");
                // Only the number of comma parts is checked. For example "world, 1, 2, 3" passes
                // and is stored as "world,1,2,3".
                if (parts.length < 4) {
                    throw new LocalizedException("flag.expects-location", "world,x,y,z[,yaw,pitch]");
                }
                yield s.replace(" ", "");
            }
        };
    }

    /**
     * Normalises every token, then resolves it as a material or an entity type. All unknown tokens
     * are collected and reported in one exception. For example, "stone, minecraft:oak-log, foo"
     * resolves STONE and OAK_LOG, then throws with "unknown materials: FOO".
     */
    private Set<String> parseSet(String raw, boolean materials) {
        Set<String> result = new LinkedHashSet<>();
        List<String> unknown = new ArrayList<>();
        for (String token : raw.split(",")) {
            String t = token.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            if (t.isEmpty()) continue;
            // The wildcard is stored as "*".
            if (t.equals("*") || t.equals("ALL")) {
                // Both "*" and "ALL" are stored as "*", and they can sit alongside named entries.
                result.add("*");
                continue;
            }
            String bare = stripNamespace(t);
            if (materials) {
                Material m = Material.matchMaterial(bare);
                if (m == null) unknown.add(t);
                else result.add(m.name());
            } else {
                EntityType e = entityType(bare);
                if (e == null) unknown.add(t);
                else result.add(bare);
            }
        }
        if (!unknown.isEmpty()) {
            // One message listing all unknown entries.
            String what = String.join(", ", unknown);
            // The joined unknown names are passed with the key and the fallback text under "list".
            throw new LocalizedException(materials ? "flag.unknown-materials" : "flag.unknown-entities",
                    materials ? ("unknown materials: " + what) : ("unknown entities: " + what),
                    "list", what);
        }
        // An input made only of commas or blanks leaves the set empty, so it returns null.
        return result.isEmpty() ? null : result;
    }

    /** Item keys arrive as {@code minecraft:foo}; matching is by plain material name. */
    static String stripNamespace(String token) {
        // parseSet has already uppercased the token, so only the uppercase prefix is checked.
        // Other namespaces are left in place.
        return token.startsWith("MINECRAFT:") ? token.substring("MINECRAFT:".length()) : token;
    }

    private static EntityType entityType(String key) {
        try {
            // valueOf needs the exact constant name, which depends on parseSet having uppercased
            // and underscored the token.
            return EntityType.valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // =====================================================================
    // Storage form
    // =====================================================================

    /**
     * Converts a parsed value to its stored form (states as their lowercase names, sets becoming
     * lists).
     */
    @SuppressWarnings("unchecked")
    public Object toStorage(Object value) {
        if (value == null) return null;
        // STATE is stored as its lowercase name and sets as ordered ArrayLists. Every other type,
        // including Boolean and list values, is returned unchanged.
        return switch (type) {
            case STATE -> ((State) value).lower();
            case MATERIAL_SET, ENTITY_SET -> new ArrayList<>((Collection<String>) value);
            default -> value;
        };
    }

    /** Reads a stored value back into the in-memory form (tolerant of bad data). */
    @SuppressWarnings("unchecked")
    public Object fromStorage(Object raw) {
        if (raw == null) return null;
        return switch (type) {
            // Unreadable state text becomes null, which means unset.
            case STATE -> State.parse(String.valueOf(raw));
            // Non-Boolean data counts as true only when its text parses to ALLOW.
            case BOOL -> raw instanceof Boolean b ? b : State.parse(String.valueOf(raw)) == State.ALLOW;
            // Numbers are truncated, so 2.9 gives 2. Unparsable text falls back to 0.
            case INT -> raw instanceof Number n ? n.intValue() : parseQuiet(String.valueOf(raw), 0);
            case DOUBLE -> raw instanceof Number n ? n.doubleValue() : parseQuietDouble(String.valueOf(raw));
            case STRING, ENUM, LOCATION -> String.valueOf(raw);
            // A stored list is copied without checking its element types. Plain text is split on
            // commas.
            case STRING_LIST -> raw instanceof List<?> l ? new ArrayList<>((List<String>) l)
                    : splitPlain(String.valueOf(raw));
            // Set entries are taken as stored and are not checked again against materials or
            // entity types.
            case MATERIAL_SET, ENTITY_SET -> raw instanceof Collection<?> c ? new LinkedHashSet<String>((Collection<? extends String>) c)
                    : new LinkedHashSet<>(splitPlain(String.valueOf(raw)));
        };
    }

    /** Canonical single-line form of a value. */
    public String toStorageString(Object value) {
        if (value == null) return "";
        return switch (type) {
            case STATE -> ((State) value).lower();
            // Joined with bare commas, the form that parse and splitPlain read back.
            case STRING_LIST, MATERIAL_SET, ENTITY_SET -> String.join(",", asStringList(value));
            default -> String.valueOf(value);
        };
    }

    /** Compact human value for the flag browser. */
    public String display(Object value) {
        if (value == null) return "-";
        return switch (type) {
            case STATE -> ((State) value).lower();
            case STRING_LIST, MATERIAL_SET, ENTITY_SET -> {
                List<String> list = asStringList(value);
                // At most four entries are shown. For example, six entries show the first four
                // followed by " (+2)".
                yield list.size() <= 4 ? String.join(", ", list)
                        : String.join(", ", list.subList(0, 4)) + " (+" + (list.size() - 4) + ")";
            }
            default -> String.valueOf(value);
        };
    }

    /** Views a collection-typed flag value as a list. */
    @SuppressWarnings("unchecked")
    public static List<String> asStringList(Object value) {
        // A non-collection value becomes a one-element list of its text.
        if (value == null) return List.of();
        if (value instanceof Collection<?> c) return new ArrayList<>((Collection<String>) c);
        return List.of(String.valueOf(value));
    }

    /** Quick suggestions for command tab-completion (curated, not exhaustive). */
    public List<String> suggestions() {
        // Every branch offers "none", which parse reads as a reset. The default branch covers
        // STRING, STRING_LIST and both set types.
        return switch (type) {
            case STATE -> List.of("allow", "deny", "none");
            case BOOL -> List.of("true", "false", "none");
            case INT, DOUBLE -> List.of("0", "1", "none");
            case ENUM -> {
                List<String> out = new ArrayList<>(enumValues);
                out.add("none");
                yield out;
            }
            case LOCATION -> List.of("here", "none");
            default -> List.of("none");
        };
    }

    private static int parseQuiet(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double parseQuietDouble(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Unlike the STRING_LIST branch of parse, this returns an empty list rather than null when
     * nothing remains.
     */
    private static List<String> splitPlain(String raw) {
        List<String> list = new ArrayList<>();
        for (String token : raw.split(",")) {
            String t = token.trim();
            if (!t.isEmpty()) list.add(t);
        }
        return list;
    }

    @Override
    public String toString() {
        // Lets a flag print as its name in string concatenation.
        return name;
    }
}
