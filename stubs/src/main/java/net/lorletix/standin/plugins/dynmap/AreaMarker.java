// Stand-in for dynmap's org.dynmap.markers.AreaMarker: an outline on the map with its styles.
package net.lorletix.standin.plugins.dynmap;

import java.util.Arrays;
import java.util.Locale;

public final class AreaMarker {

    private final MarkerSet set;
    private final String id;
    private final String label;
    private final String world;
    private final double[] x;
    private final double[] z;
    private double bottomY;
    private double topY;
    private double fillOpacity;
    private int fillColor;
    private int lineWeight;
    private double lineOpacity;
    private int lineColor;
    private String description;

    AreaMarker(MarkerSet set, String id, String label, String world, double[] x, double[] z) {
        this.set = set;
        this.id = id;
        this.label = label;
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public String getMarkerID() {
        return id;
    }

    public void deleteMarker() {
        set.remove(this);
    }

    /**
     * Each setter here only stores its values for toString; dynmap's marker also sends the change
     * to the web map and saves persistent markers.
     */
    public void setRangeY(double ytop, double ybottom) {
        this.topY = ytop;
        this.bottomY = ybottom;
    }

    public void setFillStyle(double opacity, int color) {
        this.fillOpacity = opacity;
        this.fillColor = color;
    }

    public void setLineStyle(int weight, double opacity, int color) {
        this.lineWeight = weight;
        this.lineOpacity = opacity;
        this.lineColor = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "area %s \"%s\" in %s x=%s z=%s ytop=%s ybottom=%s fill=#%06X/%s line=%d/#%06X/%s",
                id, label, world, Arrays.toString(x), Arrays.toString(z), topY, bottomY,
                fillColor, fillOpacity, lineWeight, lineColor, lineOpacity);
    }
}
