package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A region's member or owner domain: individual players plus groups.
 *
 * <p>Players are stored as UUID → last-known name; matching is by UUID only. Group names are
 * stored lower-cased.
 */
public final class Domain {

    /** UUID → name captured at add time, refreshed on any later add of that player. */
    private final Map<UUID, String> players = new LinkedHashMap<>();
    /** Group names, lower-cased. */
    private final Set<String> groups = new LinkedHashSet<>();

    /** @return true when the player was not already present (name refresh counts as already present). */
    public boolean addPlayer(UUID uuid, String name) {
        if (uuid == null) {
            return false;
        }
        // Computed before put, so re-adding a known player refreshes the name yet answers false.
        boolean added = !players.containsKey(uuid);
        // A null name is stored as "?".
        players.put(uuid, name == null ? "?" : name);
        return added;
    }

    public boolean removePlayer(UUID uuid) {
        return uuid != null && players.remove(uuid) != null;
    }

    /** @return true when the group was not already present. */
    public boolean addGroup(String group) {
        // Blank names are rejected. Lower-casing uses Locale.ROOT so the server's locale cannot
        // change the letters.
        return group != null && !group.isBlank() && groups.add(group.toLowerCase(Locale.ROOT));
    }

    public boolean removeGroup(String group) {
        return group != null && groups.remove(group.toLowerCase(Locale.ROOT));
    }

    public boolean containsPlayer(UUID uuid) {
        return uuid != null && players.containsKey(uuid);
    }

    public boolean containsGroup(String group) {
        return group != null && groups.contains(group.toLowerCase(Locale.ROOT));
    }

    public Map<UUID, String> players() {
        // Returns the backing map itself. Changes through it alter the domain and skip the
        // null-name rule.
        return players;
    }

    public Set<String> groups() {
        // Returns the backing set itself. Names added through it are not lower-cased.
        return groups;
    }

    public boolean isEmpty() {
        return players.isEmpty() && groups.isEmpty();
    }

    public int size() {
        return players.size() + groups.size();
    }

    public void clear() {
        players.clear();
        groups.clear();
    }

    /** Shallow-copies another domain's contents over this one. */
    public void copyFrom(Domain other) {
        // Cleared first so entries absent from other are removed; calling this with itself leaves
        // it empty.
        clear();
        players.putAll(other.players);
        groups.addAll(other.groups);
    }

    /** Names (players first, then groups as {@code g:name}) for listings. */
    public List<String> names() {
        List<String> out = new ArrayList<>(players.size() + groups.size());
        // Last-known names, so two different players can appear under the same name.
        out.addAll(players.values());
        for (String group : groups) {
            out.add("g:" + group);
        }
        return out;
    }

    @Override
    public String toString() {
        return String.join(", ", names());
    }
}
