// Stand-in for dynmap's org.dynmap.markers.MarkerSet: a labelled group of area markers.
package net.lorletix.standin.plugins.dynmap;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MarkerSet {

    private final String id;
    private final Map<String, AreaMarker> areas = new LinkedHashMap<>();
    private String label;

    MarkerSet(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public void setMarkerSetLabel(String label) {
        this.label = label;
    }

    public synchronized Set<AreaMarker> getAreaMarkers() {
        return new LinkedHashSet<>(areas.values());
    }

    /** A new area marker with the corners x[i], z[i], or null when the id is taken. */
    public synchronized AreaMarker createAreaMarker(String id, String label, boolean markup, String world,
                                                    double[] x, double[] z, boolean persistent) {
        if (areas.containsKey(id)) {
            return null;
        }
        // markup and persistent are ignored here; in dynmap they mark the label as HTML and keep
        // the marker saved across restarts.
        AreaMarker marker = new AreaMarker(this, id, label, world, x.clone(), z.clone());
        areas.put(id, marker);
        return marker;
    }

    synchronized void remove(AreaMarker marker) {
        areas.remove(marker.getMarkerID(), marker);
    }

    @Override
    public String toString() {
        return "set " + id + " \"" + label + "\" (" + getAreaMarkers().size() + " area markers)";
    }
}
