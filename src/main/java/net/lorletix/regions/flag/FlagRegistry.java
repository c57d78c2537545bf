/*
 * Keeps every flag in static maps shared by the whole process: by canonical name, by alias and per
 * category, all in registration order. get normalises its input and tries names before aliases, so
 * a name wins over an identical alias. Registering a second flag with the same name replaces the
 * name entry, but the earlier flag stays in its category list.
 */
package net.lorletix.regions.flag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registry of every supported flag, indexed by name, alias and {@link FlagCategory}, in
 * registration order.
 */
public final class FlagRegistry {

    private static final Map<String, Flag> BY_NAME = new LinkedHashMap<>();
    private static final Map<String, Flag> BY_ALIAS = new LinkedHashMap<>();
    private static final Map<FlagCategory, List<Flag>> BY_CATEGORY = new EnumMap<>(FlagCategory.class);

    private FlagRegistry() {
    }

    static Flag register(Flag flag) {
        BY_NAME.put(flag.name(), flag);
        BY_CATEGORY.computeIfAbsent(flag.category(), c -> new ArrayList<>()).add(flag);
        // Only aliases present at registration are indexed here. Aliases added later resolve only
        // after indexAliases.
        for (String a : flag.aliases()) BY_ALIAS.put(a, flag);
        return flag;
    }

    static void indexAliases(Flag flag) {
        for (String a : flag.aliases()) BY_ALIAS.put(a, flag);
    }

    /** Resolves a flag by name or alias (case-insensitive, underscores read as dashes). */
    public static Flag get(String name) {
        if (name == null) return null;
        // For example, " Foo_Bar " becomes "foo-bar" before lookup.
        String key = name.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        Flag direct = BY_NAME.get(key);
        return direct != null ? direct : BY_ALIAS.get(key);
    }

    public static boolean exists(String name) {
        return get(name) != null;
    }

    public static Collection<Flag> all() {
        // A live view of the name map, not a copy.
        return BY_NAME.values();
    }

    public static List<Flag> of(FlagCategory category) {
        // An unused category gives an empty immutable list. Otherwise the internal list itself is
        // returned.
        return BY_CATEGORY.getOrDefault(category, List.of());
    }

    public static List<String> names() {
        return new ArrayList<>(BY_NAME.keySet());
    }

    public static int size() {
        return BY_NAME.size();
    }

    /**
     * Browser search: substring match on the name or any alias.
     */
    public static List<Flag> search(String query) {
        // A null or blank query matches every flag.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Flag> out = new ArrayList<>();
        for (Flag f : BY_NAME.values()) {
            if (matches(f, q)) out.add(f);
        }
        return out;
    }

    public static boolean matches(Flag flag, String query) {
        if (query == null || query.isEmpty()) return true;
        // Containment is case-sensitive. search lowercases its query first, but direct callers of
        // matches must do so themselves.
        if (flag.name().contains(query)) return true;
        for (String a : flag.aliases()) {
            if (a.contains(query)) return true;
        }
        return false;
    }
}
