// Stand-in for Paper's org.bukkit.Particle (enum).
package org.bukkit;

public enum Particle implements Keyed {
    DUST;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }

    /** Options of the DUST particle: colour and size (the stand-in only counts particles, so it keeps neither). */
    public static class DustOptions {
        public DustOptions(Color color, float size) { }
    }
}
