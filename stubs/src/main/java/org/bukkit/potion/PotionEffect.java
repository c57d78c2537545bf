// Stand-in for Paper's org.bukkit.potion.PotionEffect (class): an effect type with duration (ticks, -1 = infinite) and level.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        // A null type throws NullPointerException here, unlike Paper, which rejects it with
        // IllegalArgumentException carrying this same message.
        this.type = Objects.requireNonNull(type, "effect type cannot be null");
        this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.particles = particles; this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }
    public PotionEffect withDuration(int duration) { return new PotionEffect(type, duration, amplifier, ambient, particles, icon); }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e && e.type.equals(type) && e.duration == duration && e.amplifier == amplifier
                && e.ambient == ambient && e.particles == particles && e.icon == icon;
    }

    @Override public int hashCode() { return Objects.hash(type, duration, amplifier, ambient, particles, icon); }
    @Override public String toString() { return type.getKey().getKey().toUpperCase() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : ""); }
}
