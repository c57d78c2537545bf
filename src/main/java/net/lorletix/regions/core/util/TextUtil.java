package net.lorletix.regions.core.util;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/** Small text helpers shared by commands, menus, importers and storage. */
public final class TextUtil {

    /**
     * Lower-case letters, digits, underscore and hyphen, up to the 48 characters of the SQL id
     * column. A dot is refused because ids are YAML path segments; "__global__" passes.
     */
    private static final Pattern REGION_ID = Pattern.compile("[a-z0-9_-]{1,48}");

    private TextUtil() {
    }

    /** A count with grouped thousands, e.g. 1234567 gives "1,234,567". */
    public static String number(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** Trimmed and lower-cased; null stays null. Callers turn spaces into underscores first. */
    public static String normalizeId(String raw) {
        return raw == null ? null : raw.trim().toLowerCase(Locale.ROOT);
    }

    /** Whether a normalized id may name a region; null is never valid. */
    public static boolean isValidRegionId(String id) {
        return id != null && REGION_ID.matcher(id).matches();
    }

    /** The UUID written in the text, or null when the text is null or not a UUID. */
    public static UUID parseUuid(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
