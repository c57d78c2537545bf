package net.lorletix.regions.flag;

import java.util.Locale;

/**
 * Allow/deny state of a flag; {@code null} stands for an unset or unrecognised value.
 */
public enum State {
    ALLOW, DENY;

    /** Lowercase spelling of the name. */
    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The opposite state. */
    public State opposite() {
        return this == ALLOW ? DENY : ALLOW;
    }

    /** Parses a flag value into a state; {@code null} when it is not one of the known values. */
    public static State parse(String raw) {
        if (raw == null) {
            return null;
        }
        // Matching ignores case and surrounding whitespace, so " Yes " gives ALLOW.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "allow", "true", "yes", "on", "1" -> ALLOW;
            case "deny", "false", "no", "off", "0" -> DENY;
            // Unknown words give null, which allows() accepts and denies() rejects, the same as an
            // unset flag.
            default -> null;
        };
    }

    /** True for anything but DENY, including an unset value. */
    public static boolean allows(State state) {
        // Null counts as allowed, so only an explicit DENY blocks.
        return state != DENY;
    }

    /** True when the value explicitly forbids the action. */
    public static boolean denies(State state) {
        return state == DENY;
    }
}
