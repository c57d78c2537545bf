/*
 * Holds one parsed blacklist rule and the two enums that its YAML words are parsed into. A rule
 * matches when the interaction's trigger is in its trigger set and the material's name is listed,
 * or the rule lists "*". Its action set then tells the caller what to do with the match.
 */
package net.lorletix.regions.blacklist;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * One blacklist.yml rule. Matched against a material plus an interaction type:
 *
 * <pre>
 * - items: [BEDROCK, END_PORTAL_FRAME]   # materials, or ["*"] for any
 *   on: [break, place]                    # triggers (default: all of them)
 *   actions: [deny, tell, log, notify, kick]
 *   message: "custom reply"
 * </pre>
 */
public final class BlacklistRule {

    /** The interaction a rule applies to. */
    public enum Trigger {
        BREAK, PLACE, USE, INTERACT, DROP, PICKUP;

        /**
         * Trims, upper-cases with the root locale and turns hyphens into underscores, then tries
         * the constant names before the aliases. For example " break " gives BREAK, while null or
         * an unknown word gives null, which the loader logs and drops.
         */
        public static Trigger parse(String raw) {
            if (raw == null) return null;
            String key = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            for (Trigger t : values()) if (t.name().equals(key)) return t;
            // Italian aliases
            return switch (key) {
                case "ROMPI", "ROTTURA" -> BREAK;
                case "PIAZZA", "PIAZZAMENTO" -> PLACE;
                case "USA", "USO" -> USE;
                case "INTERAGISCI" -> INTERACT;
                case "BUTTA" -> DROP;
                case "RACCOGLI" -> PICKUP;
                default -> null;
            };
        }
    }

    /** What happens when a rule matches. */
    public enum Action {
        DENY, TELL, NOTIFY, LOG, KICK;

        /**
         * Works like Trigger.parse except that hyphens are kept, so after trimming and
         * upper-casing a word must equal a constant name or alias exactly.
         */
        public static Action parse(String raw) {
            if (raw == null) return null;
            String key = raw.trim().toUpperCase(Locale.ROOT);
            for (Action a : values()) if (a.name().equals(key)) return a;
            return switch (key) {
                case "BLOCCA", "NEGA" -> DENY;
                case "AVVISA" -> TELL;
                case "SEGNALA" -> NOTIFY;
                case "REGISTRA" -> LOG;
                case "ESPELLI" -> KICK;
                default -> null;
            };
        }
    }

    private final Set<String> items;
    private final EnumSet<Trigger> triggers;
    private final EnumSet<Action> actions;
    private final String message;

    public BlacklistRule(Set<String> items, EnumSet<Trigger> triggers,
                         EnumSet<Action> actions, String message) {
        this.items = items;
        this.triggers = triggers;
        this.actions = actions;
        this.message = message;
    }

    public Set<String> items() {
        return items;
    }

    /**
     * Names are compared exactly, so materialName must be in the upper-case form stored in items.
     * With items ["*"] and triggers [BREAK], any material matches on BREAK and none matches on
     * PLACE.
     */
    public boolean matches(String materialName, Trigger trigger) {
        return triggers.contains(trigger) && (items.contains("*") || items.contains(materialName));
    }

    public boolean has(Action action) {
        return actions.contains(action);
    }

    public String message() {
        return message;
    }

    public EnumSet<Action> actions() {
        return actions;
    }

    public EnumSet<Trigger> triggers() {
        return triggers;
    }

    @Override
    public String toString() {
        return items + " on " + triggers + " -> " + actions;
    }
}
