/*
 * Parses one clause of a condition expression into a Condition that tests a world, a region and a
 * player count. parse collapses the text to lowercase with single spaces and picks a builder by
 * the first word, which may be an English or an Italian keyword. Each builder checks its argument
 * at parse time, so bad input throws before any test runs. Errors are a LocalizedException or an
 * IllegalArgumentException whose message is a usage hint. Valid clauses become a Simple, which
 * keeps the normalised text as its expression.
 */
package net.lorletix.regions.condition;

import java.time.LocalTime;
import java.util.List;
import java.util.Locale;

import net.lorletix.regions.core.text.LocalizedException;
import net.lorletix.regions.region.Region;

import org.bukkit.Bukkit;
import org.bukkit.World;

public interface Condition {

    boolean test(World world, Region region, int playersInside);
    String expression();

    static Condition parse(String raw) {
        // For example, "  Time   13000-23000" becomes "time 13000-23000".
        String text = raw.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (text.isEmpty()) {
            throw new LocalizedException("condition.error-empty", "empty condition");
        }

        // The limit of 2 keeps everything after the keyword as one argument string.
        String[] parts = text.split(" ", 2);
        String keyword = parts[0];
        String rest = parts.length > 1 ? parts[1].trim() : "";

        return switch (keyword) {
            case "weather", "meteo" -> weather(text, rest);
            case "time", "ora" -> time(text, rest);
            case "real", "reale" -> real(text, rest);
            case "players", "giocatori" -> count(text, rest, false);
            case "inside", "dentro" -> count(text, rest, true);
            case "moon", "luna" -> moon(text, rest);
            default -> throw new IllegalArgumentException(
                "weather | time | real | players | inside | moon");
        };
    }

    private static Condition weather(String expression, String value) {
        final String wanted = switch (value) {
            case "clear", "sereno" -> "clear";
            case "rain", "pioggia" -> "rain";
            case "thunder", "temporale" -> "thunder";
            default -> throw new IllegalArgumentException("weather clear | rain | thunder");
        };
        return new Simple(expression, (world, region, inside) -> {
            if (world == null) {
                return false;
            }
            // Thundering counts only during a storm (the two flags cycle independently), so each
            // world state maps to exactly one of the three values.
            String actual = !world.hasStorm() ? "clear" : world.isThundering() ? "thunder" : "rain";
            return actual.equals(wanted);
        });
    }

    private static Condition time(String expression, String value) {
        long[] range = switch (value) {
            // Both presets include their bounds, so ticks 12001–12999 and 23001–23999 fall in
            // neither day nor night.
            case "day", "giorno" -> new long[]{0, 12000};
            case "night", "notte" -> new long[]{13000, 23000};
            // Any other value must be "from-to" with both ends between 0 and 24000 ticks.
            default -> range(value, 0, 24000, "time 13000-23000");
        };
        return new Simple(expression, (world, region, inside) ->
            world != null && inRange(world.getTime() % 24000, range[0], range[1]));
    }

    private static Condition real(String expression, String value) {
        // The clock range uses the server's local time at minute precision. For example,
        // 22:00-06:00 becomes 1320..360, which wraps across midnight.
        String[] halves = value.split("-");
        if (halves.length != 2) {
            throw new IllegalArgumentException("real 22:00-06:00");
        }
        long from = minutes(halves[0]);
        long to = minutes(halves[1]);

        return new Simple(expression, (world, region, inside) -> {
            LocalTime now = LocalTime.now();
            long minute = now.getHour() * 60L + now.getMinute();
            return inRange(minute, from, to);
        });
    }

    /**
     * Accepts "H:MM" or a bare hour. For example, "7" gives 420 and "06:30" gives 390.
     */
    private static long minutes(String raw) {
        String[] parts = raw.trim().split(":");
        long hour;
        long minute;
        try {
            hour = Long.parseLong(parts[0].trim());
            minute = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                throw new LocalizedException("condition.error-clock", "a time between 00:00 and 23:59");
            }
        } catch (NumberFormatException e) {
            throw new LocalizedException("condition.error-clock", "a time between 00:00 and 23:59");
        }
        return hour * 60 + minute;
    }

    /**
     * Expects "<operator> <number>", such as ">= 10"; anything after the number is ignored. The
     * number is checked before the operator, so a bad number is the error reported first.
     */
    private static Condition count(String expression, String value, boolean insideRegion) {
        String[] parts = value.split(" ");
        if (parts.length < 2) {
            throw new IllegalArgumentException("players >= 10");
        }
        String operator = parts[0];
        int threshold;
        try {
            threshold = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new LocalizedException("condition.error-number", "a number after the operator");
        }
        if (!OPERATORS.contains(operator)) {
            throw new IllegalArgumentException(">= | <= | > | < | == | !=");
        }

        return new Simple(expression, (world, region, inside) -> {
            // inside conditions use the count passed to test. players conditions read the
            // server-wide online count at test time.
            int actual = insideRegion ? inside : Bukkit.getOnlinePlayers().size();
            return compare(actual, operator, threshold);
        });
    }

    private static Condition moon(String expression, String value) {
        int phase;
        try {
            phase = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("moon 0..7");
        }
        if (phase < 0 || phase > 7) {
            throw new IllegalArgumentException("moon 0..7");
        }
        return new Simple(expression, (world, region, inside) ->
            world != null && (world.getFullTime() / 24000L) % 8 == phase);
    }

    /**
     * "=" is accepted too, and compare's default branch treats it like "==".
     */
    List<String> OPERATORS = List.of(">=", "<=", ">", "<", "==", "=", "!=");

    private static boolean compare(int actual, String operator, int threshold) {
        return switch (operator) {
            case ">=" -> actual >= threshold;
            case "<=" -> actual <= threshold;
            case ">" -> actual > threshold;
            case "<" -> actual < threshold;
            case "!=" -> actual != threshold;
            default -> actual == threshold;
        };
    }

    /**
     * Both bounds are inclusive. A negative start such as "-5-10" splits into three pieces and is
     * rejected.
     */
    private static long[] range(String value, long min, long max, String hint) {
        String[] halves = value.split("-");
        if (halves.length != 2) {
            throw new IllegalArgumentException(hint);
        }
        try {
            long from = Long.parseLong(halves[0].trim());
            long to = Long.parseLong(halves[1].trim());
            if (from < min || from > max || to < min || to > max) {
                throw new IllegalArgumentException(hint);
            }
            return new long[]{from, to};
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(hint);
        }
    }

    // A range whose start is after its end wraps around (e.g. 22:00-06:00).
    private static boolean inRange(long value, long from, long to) {
        // When from equals to, only that exact value matches.
        return from <= to ? value >= from && value <= to : value >= from || value <= to;
    }

    /**
     * Wraps a Test lambda together with the clause text, so each builder only has to supply the
     * check.
     */
    final class Simple implements Condition {

        private final String expression;
        private final Test test;

        Simple(String expression, Test test) {
            this.expression = expression;
            this.test = test;
        }

        @Override
        public boolean test(World world, Region region, int playersInside) {
            return test.run(world, region, playersInside);
        }

        @Override
        public String expression() {
            return expression;
        }

        /**
         * This mirrors Condition.test, so the builders can pass lambdas directly.
         */
        @FunctionalInterface
        interface Test {
            boolean run(World world, Region region, int playersInside);
        }
    }
}
