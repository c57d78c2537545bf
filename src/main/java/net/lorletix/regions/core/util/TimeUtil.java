package net.lorletix.regions.core.util;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Durations as typed by players and configs, and times as shown to them. */
public final class TimeUtil {

    /** One or more number-and-unit parts, e.g. "7d", "2h" or "1h30m". */
    private static final Pattern DURATION = Pattern.compile("(?:\\d+[smhdw])+");
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());

    private TimeUtil() {
    }

    /**
     * Reads s, m, h, d and w parts, ignoring case and surrounding spaces, so "2d" gives
     * 172,800,000 ms. Zero is allowed ("0s"); null, a bare number or any other text gives null.
     */
    public static Duration parse(String raw) {
        if (raw == null) {
            return null;
        }
        String text = raw.trim().toLowerCase(Locale.ROOT);
        if (!DURATION.matcher(text).matches()) {
            return null;
        }
        try {
            Duration total = Duration.ZERO;
            Matcher part = PART.matcher(text);
            while (part.find()) {
                long amount = Long.parseLong(part.group(1));
                total = total.plus(switch (part.group(2)) {
                    case "s" -> Duration.ofSeconds(amount);
                    case "m" -> Duration.ofMinutes(amount);
                    case "h" -> Duration.ofHours(amount);
                    case "d" -> Duration.ofDays(amount);
                    default -> Duration.ofDays(Math.multiplyExact(amount, 7L));
                });
            }
            // toMillis is checked here so callers never meet an overflow.
            total.toMillis();
            return total;
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * A span as its non-zero parts, largest first: 90,061,000 ms gives "1d 1h 1m 1s". Anything
     * under a second, or negative, gives "0s".
     */
    public static String formatMillis(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long days = seconds / 86_400L;
        long hours = seconds % 86_400L / 3_600L;
        long minutes = seconds % 3_600L / 60L;
        long rest = seconds % 60L;
        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append("d ");
        if (hours > 0) out.append(hours).append("h ");
        if (minutes > 0) out.append(minutes).append("m ");
        if (rest > 0 || out.isEmpty()) out.append(rest).append('s');
        return out.toString().trim();
    }

    /** An epoch time as local date and time, e.g. "2024-05-01 18:30". */
    public static String stamp(long epochMillis) {
        return STAMP.format(Instant.ofEpochMilli(epochMillis));
    }
}
