package net.lorletix.regions.region;

import java.util.Locale;

/**
 * The kinds of region the plugin can define.
 */
public enum RegionType {
    CUBOID,
    POLYGON,
    SPHERE,
    CYLINDER,
    GLOBAL;

    /** True for every kind except the unbounded global region. */
    public boolean hasBounds() {
        return this != GLOBAL;
    }

    /** True when the shape is a true rectangular prism. */
    public boolean hasFaces() {
        return this == CUBOID;
    }

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case and surrounding spaces, so " Sphere " gives SPHERE. Null or unknown
     * input gives the fallback.
     */
    public static RegionType parse(String raw, RegionType fallback) {
        if (raw == null) {
            return fallback;
        }
        for (RegionType type : values()) {
            if (type.lower().equalsIgnoreCase(raw.trim())) {
                return type;
            }
        }
        return fallback;
    }
}
