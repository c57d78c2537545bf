package net.lorletix.regions.flag;

import java.util.Locale;
import java.util.Map;

/**
 * A potion effect as written in the {@code effects} flag: a key plus an amplifier. The flag
 * grammar is {@code key|key:amp|key amp|ns:key amp}. Legacy effect names ({@code increase_damage},
 * {@code slow}, {@code jump}…) are translated to their modern keys.
 */
public record EffectSpec(String key, int amplifier) {

    /**
     * Legacy effect names → modern registry keys.
     */
    private static final Map<String, String> OLD_NAMES = Map.ofEntries(
            Map.entry("increase_damage", "strength"),
            Map.entry("slow", "slowness"),
            Map.entry("fast_digging", "haste"),
            Map.entry("slow_digging", "mining_fatigue"),
            Map.entry("jump", "jump_boost"),
            Map.entry("confusion", "nausea"),
            Map.entry("damage_resistance", "resistance"),
            Map.entry("heal", "instant_health"),
            Map.entry("harm", "instant_damage"));

    /**
     * Parses an entry; returns null when it can't be read.
     */
    public static EffectSpec parse(String raw) {
        // Returns null for null, blank or unreadable input, so callers must handle it. Anything
        // parsed is always "namespace:key" with an amplifier from 0 to 255.
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;

        // Amplifier as the second whitespace token ("heal 2").
        String[] tokens = s.split("\\s+");
        // A second token that isn't a number yields no amplifier here, so the colon form below may
        // still supply one.
        Integer amplifier = tokens.length > 1 ? number(tokens[1]) : null;

        String namespace = "minecraft";
        String key;
        String[] parts = tokens[0].split(":");
        if (parts.length == 1) {
            key = parts[0];
        } else if (parts.length == 2 && !"minecraft".equals(parts[0]) && number(parts[1]) != null) {
            // Two parts with the first not "minecraft" and the second a number read as key:amp,
            // e.g. "heal:2" gives minecraft:instant_health with amplifier 2.
            key = parts[0];
            if (amplifier == null) amplifier = number(parts[1]);
        } else {
            namespace = parts[0].isEmpty() ? "minecraft" : parts[0];
            key = parts[1];
            // Three parts read as ns:key:amp. A whitespace amplifier takes precedence over the
            // third part.
            if (parts.length > 2 && amplifier == null) amplifier = number(parts[2]);
        }

        key = key.replace('-', '_');
        if (key.isEmpty()) return null;
        // Legacy names are translated only in the minecraft namespace.
        if ("minecraft".equals(namespace)) key = OLD_NAMES.getOrDefault(key, key);

        // Clamped to 0..255, so -1 becomes 0 and 300 becomes 255. No amplifier means 0.
        int amp = amplifier == null ? 0 : Math.max(0, Math.min(255, amplifier));
        return new EffectSpec(namespace + ":" + key, amp);
    }

    private static Integer number(String token) {
        try {
            return Integer.parseInt(token.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
