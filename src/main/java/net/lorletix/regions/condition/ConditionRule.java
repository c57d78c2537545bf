/*
 * Pairs an expression of clauses joined by "and" with the flag values to impose while every clause
 * holds. of builds a rule from user input. It parses each clause, resolves each flag through
 * FlagRegistry and parses its value, and rejects rules with no clause, an unknown flag, an empty
 * value or no flags. restore rebuilds a rule from values that were already parsed, re-parsing only
 * the expression. matches stops at the first clause that fails.
 */
package net.lorletix.regions.condition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.regions.core.text.LocalizedException;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.region.Region;

import org.bukkit.World;

public final class ConditionRule {

    private final String expression;
    private final List<Condition> conditions;
    private final Map<String, Object> flags;

    private ConditionRule(String expression, List<Condition> conditions, Map<String, Object> flags) {
        this.expression = expression;
        this.conditions = conditions;
        this.flags = flags;
    }

    public static ConditionRule of(String expression, Map<String, String> flags) {
        List<Condition> parsed = new ArrayList<>();
        // The split is case-insensitive on the whole word "and", so "players > 1 AND weather rain"
        // gives two clauses. Empty pieces, such as one before a leading "and", are skipped.
        for (String part : expression.split("(?i)\\band\\b")) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            parsed.add(Condition.parse(token));
        }
        if (parsed.isEmpty()) {
            throw new LocalizedException("condition.error-no-condition", "no condition");
        }

        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : flags.entrySet()) {
            Flag flag = FlagRegistry.get(entry.getKey());
            if (flag == null) {
                throw new LocalizedException("condition.error-unknown-flag",
                    "unknown flag: " + entry.getKey(), "flag", entry.getKey());
            }
            Object value = flag.parse(entry.getValue());
            if (value == null) {
                throw new LocalizedException("condition.error-empty-value",
                    "empty value for " + flag.name(), "flag", flag.name());
            }
            // The map is keyed by the flag's registered name, not by the text the user typed.
            values.put(flag.name(), value);
        }
        if (values.isEmpty()) {
            throw new LocalizedException("condition.error-no-flags", "no flag to apply");
        }

        return new ConditionRule(expression.trim(), parsed, values);
    }

    /**
     * Skips the flag checks of of but still re-parses the expression, so a bad clause throws here
     * too. An expression with no clauses gives a rule that always matches.
     */
    public static ConditionRule restore(String expression, Map<String, Object> values) {
        List<Condition> parsed = new ArrayList<>();
        for (String part : expression.split("(?i)\\band\\b")) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            parsed.add(Condition.parse(token));
        }
        return new ConditionRule(expression.trim(), parsed, new LinkedHashMap<>(values));
    }

    public boolean matches(World world, Region region, int playersInside) {
        for (Condition condition : conditions) {
            if (!condition.test(world, region, playersInside)) {
                return false;
            }
        }
        return true;
    }

    public String expression() {
        return expression;
    }

    public Map<String, Object> flags() {
        return flags;
    }

    /**
     * Produces text such as "weather rain -> name=value". Flags not found in the registry show
     * their raw value.
     */
    public String describe() {
        StringBuilder builder = new StringBuilder();
        flags.forEach((name, value) -> {
            if (!builder.isEmpty()) {
                builder.append(", ");
            }
            Flag flag = FlagRegistry.get(name);
            builder.append(name).append('=').append(flag == null ? value : flag.display(value));
        });
        return expression + " -> " + builder;
    }
}
