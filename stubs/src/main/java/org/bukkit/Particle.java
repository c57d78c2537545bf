// Stand-in for Paper's org.bukkit.Particle (enum).
package org.bukkit;

public enum Particle implements Keyed {
    DUST;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }

    /** Options of the DUST particle: colour and size. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
    }
}
