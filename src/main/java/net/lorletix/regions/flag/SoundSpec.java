package net.lorletix.regions.flag;

import java.util.Locale;

/**
 * Parsed sound value: a sound repeated every {@link #intervalTicks} ticks.
 * The raw string is {@code "<sound> [intervalTicks [volume [pitch]]]"}.
 */
public record SoundSpec(String sound, int intervalTicks, float volume, float pitch) {

    /** Parses a sound value, or {@code null} when nothing usable is there. */
    public static SoundSpec parse(String raw) {
        // A null value yields no sound rather than a default.
        if (raw == null) {
            return null;
        }
        // A blank or all-whitespace string splits to a single empty part, which the next check
        // rejects.
        String[] parts = raw.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return null;
        }
        String sound = parts[0];
        // Interval is clamped to 0..72000 ticks and truncated, so "12.7" gives 12; an unparsable
        // value gives 0.
        int interval = parts.length > 1 ? (int) Math.max(0, Math.min(72_000, number(parts[1], 0))) : 0;
        float volume = parts.length > 2 ? (float) Math.max(0, Math.min(10, number(parts[2], 1))) : 1f;
        // Pitch is clamped to 0.5..2; an unparsable value gives 1.
        float pitch = parts.length > 3 ? (float) Math.max(0.5, Math.min(2, number(parts[3], 1))) : 1f;
        // Names containing a dot or namespace are lowercased; bare names are kept as typed.
        boolean namespaced = sound.contains(".") || sound.contains(":");
        return new SoundSpec(namespaced ? sound.toLowerCase(Locale.ROOT) : sound, interval, volume, pitch);
    }

    /** Milliseconds between plays of this sound. */
    public long intervalMillis() {
        // One tick is 50 ms, so 72000 ticks gives 3,600,000. The long factor keeps the product
        // from overflowing int.
        return intervalTicks * 50L;
    }

    private static double number(String text, double fallback) {
        try {
            // A comma is read as a decimal point, so "1,5" parses as 1.5.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
