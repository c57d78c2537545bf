// Stand-in for dynmap's org.dynmap.markers.MarkerAPI: the marker sets by id.
package net.lorletix.standin.plugins.dynmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class MarkerAPI {

    private final Map<String, MarkerSet> sets = new LinkedHashMap<>();

    public synchronized MarkerSet getMarkerSet(String id) {
        return sets.get(id);
    }

    /** A new set, or null when the id is taken; icons and persistence are accepted and not used. */
    public synchronized MarkerSet createMarkerSet(String id, String label, Set<?> icons, boolean persistent) {
        if (sets.containsKey(id)) {
            return null;
        }
        MarkerSet set = new MarkerSet(id, label);
        sets.put(id, set);
        return set;
    }

    public synchronized Collection<MarkerSet> getMarkerSets() {
        return new ArrayList<>(sets.values());
    }
}
