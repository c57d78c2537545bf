package net.lorletix.regions.gui;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagCategory;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.State;

import org.bukkit.command.CommandSender;

/**
 * Renders a {@link Flag} for a player: its plain-words name, description,
 * the words for a value, and its group and category names. Pure lang
 * rendering, no permission checks.
 */
public final class FlagWords {

    private FlagWords() {
    }

    /** The plain-words name of a flag, falling back to its technical name. */
    public static String name(RegionsCore core, CommandSender viewer, Flag flag) {
        // With no lang entry, the technical name is shown.
        return core.messages().textOr(viewer, "flag-name." + flag.name(), flag.name());
    }

    /** The one-line plain-words description of a flag, in the player's locale. */
    public static String description(RegionsCore core, CommandSender viewer, Flag flag) {
        return core.messages().text(viewer, "flag-desc." + flag.name());
    }

    /**
     * The words naming one value of a flag in the player's locale: allow/deny
     * and yes/no words from the lang, an unset word for nothing. Other values
     * are shown by the flag, or as plain text when there is no flag.
     */
    public static String value(RegionsCore core, CommandSender viewer, Flag flag, Object value) {
        MessageService msg = core.messages();
        // Null is checked before the type checks, so unset always reads as the unset word.
        if (value == null) {
            return msg.text(viewer, "flag.value-unset");
        }
        if (value instanceof State state) {
            // Any State other than ALLOW reads as deny.
            return msg.text(viewer, state == State.ALLOW ? "flag.value-allow" : "flag.value-deny");
        }
        if (value instanceof Boolean bool) {
            return msg.text(viewer, bool ? "flag.value-yes" : "flag.value-no");
        }
        // With no flag to format it, the value falls back to String.valueOf.
        return flag == null ? String.valueOf(value) : flag.display(value);
    }

    /**
     * A value as a coloured word: gray when unset, green for an allow or yes,
     * red for a deny or no, aqua for anything else.
     */
    public static Component shown(RegionsCore core, CommandSender viewer, Flag flag, Object value, boolean bold) {
        // The value words fill the <v> placeholder rather than being joined into the template.
        return core.messages().parse(colour(value) + (bold ? "<bold><v></bold>" : "<v>"),
                "v", value(core, viewer, flag, value));
    }

    /** The MiniMessage tag introducing a value: gray, green, red, or aqua. */
    public static String colour(Object value) {
        // The colour branches mirror those of value(), so a word and its colour always agree.
        if (value == null) {
            return "<gray>";
        }
        if (value instanceof State state) {
            return state == State.ALLOW ? "<green>" : "<red>";
        }
        if (value instanceof Boolean bool) {
            return bool ? "<green>" : "<red>";
        }
        return "<aqua>";
    }

    /** The player-facing group word. */
    public static String group(RegionsCore core, CommandSender viewer, FlagGroup group) {
        return core.messages().text(viewer, "flag.group-" + group.lower());
    }

    /** A category's player-facing name. */
    public static String category(RegionsCore core, CommandSender viewer, FlagCategory category) {
        return core.messages().text(viewer, "menu.flags.categories." + category.lower());
    }

    /** A category's one-line hint. */
    public static String categoryHint(RegionsCore core, CommandSender viewer, FlagCategory category) {
        return core.messages().text(viewer, "menu.flags.hints." + category.lower());
    }

    /**
     * Whether a flag matches the words of a player's search: as decided by the
     * registry, or by its plain-words name or description in any language.
     * An empty search matches every flag.
     */
    public static boolean matches(MessageService messages, Flag flag, String needle) {
        // A null or blank search matches everything, just as the empty filter in FlagMenu does.
        if (needle == null || needle.isBlank()) {
            return true;
        }
        // The search is trimmed and lower-cased, so " PvP " searches the same as "pvp".
        String needleLower = needle.trim().toLowerCase(Locale.ROOT);
        // The registry is asked first; the lang texts are scanned only when it says no.
        if (FlagRegistry.matches(flag, needleLower)) {
            return true;
        }
        for (String key : new String[]{"flag-name." + flag.name(), "flag-desc." + flag.name()}) {
            // Every language's text is searched, so a term in any language finds the flag;
            // matching is by substring.
            for (String word : messages.everyText(key)) {
                if (word.toLowerCase(Locale.ROOT).contains(needleLower)) {
                    return true;
                }
            }
        }
        return false;
    }
}
