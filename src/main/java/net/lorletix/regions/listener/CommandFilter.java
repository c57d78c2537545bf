package net.lorletix.regions.listener;

import java.util.List;
import java.util.Set;

/**
 * Command matching for the command whitelist/blacklist: labels with
 * namespace-prefix folding, argument-confined patterns, and an optional alias
 * source.
 *
 * <p>Pattern grammar: {@code label} matches a command whatever namespace it is
 * typed under; {@code label args} additionally confines arguments to
 * whole-word matches on the token boundary, so {@code wand help} catches
 * {@code wand help} and {@code wand help 2} but not {@code wand helper}.
 * Both the plain label and any aliases of the typed command are checked,
 * including across namespaces.</p>
 */
final class CommandFilter {

    /** The alias source; {@link #NONE} adds nothing beyond the label itself. */
    @FunctionalInterface
    interface Aliases {
        Set<String> of(String bareLabel);
    }

    /**
     * Set::of returns the label alone as a one-element set, so only the label itself counts as a
     * name.
     */
    static final Aliases NONE = Set::of;

    private CommandFilter() {
    }

    /** A parsed typed command: lowercased bare label plus argument text. */
    record Line(String label, String args) {
    }

    static Line parse(String message) {
        // Null becomes an empty label, which matches nothing. ROOT casing keeps the result
        // independent of the server locale. Runs of whitespace collapse, so "/WorldEdit:WAND  Help
        // 2" gives label "wand" and args "help 2".
        String text = message == null ? "" : message.trim()
                .toLowerCase(java.util.Locale.ROOT)
                .replaceAll("\\s+", " ");
        // Only one leading slash is removed, so "//wand" keeps the label "/wand".
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        int space = text.indexOf(' ');
        String head = space < 0 ? text : text.substring(0, space);
        String args = space < 0 ? "" : text.substring(space + 1);
        return new Line(bare(head), args);
    }

    /** The label part after a namespace prefix, if any. */
    static String bare(String label) {
        // lastIndexOf strips every prefix: "a:b:c" gives "c", and "wand:" gives an empty label.
        int colon = label.lastIndexOf(':');
        return colon < 0 ? label : label.substring(colon + 1);
    }

    /**
     * Whether {@code typed} matches any pattern in the list.
     */
    static boolean matches(List<String> patterns, String typed, Aliases aliases) {
        if (patterns == null || patterns.isEmpty()) return false;
        Line line = parse(typed);
        // A blank command matches no pattern, so it is denied whenever a whitelist is set.
        if (line.label().isEmpty()) return false;
        Set<String> typedNames = names(line.label(), aliases);
        for (String pattern : patterns) {
            Line entry = parse(pattern);
            // Blank or prefix-only patterns are ignored rather than matching everything.
            if (entry.label().isEmpty()) continue;
            Set<String> entryNames = names(entry.label(), aliases);
            if (disjoint(typedNames, entryNames)) continue;
            // A pattern without args accepts any args. Otherwise the args must be equal or
            // followed by a space: "help" matches "help 2" but not "helper".
            if (!entry.args().isEmpty()
                    && !line.args().equals(entry.args())
                    && !line.args().startsWith(entry.args() + " ")) continue;
            return true;
        }
        return false;
    }

    /**
     * Whether the command is denied under the whitelist/blacklist pair: a
     * non-empty whitelist is the whole permitted surface; the blacklist
     * subtracts from whatever remains. Empty/null lists are inert.
     */
    static boolean denied(List<String> allowed, List<String> blocked,
                          String typed, Aliases aliases) {
        // The whitelist is checked first, so a command on both lists is denied.
        if (allowed != null && !allowed.isEmpty()
                && !matches(allowed, typed, aliases)) return true;
        return blocked != null && !blocked.isEmpty()
                && matches(blocked, typed, aliases);
    }

    /** The command's identities: its bare label plus any registered aliases
     * (bare forms). */
    private static Set<String> names(String label, Aliases aliases) {
        Set<String> names = new java.util.HashSet<>();
        names.add(label);
        // A null source means no aliases. Aliases are lowercased, trimmed and stripped of
        // namespace so they compare like parsed labels.
        Set<String> known = aliases == null ? null : aliases.of(label);
        if (known != null) {
            for (String alias : known) {
                if (alias != null && !alias.isBlank()) {
                    names.add(bare(alias.toLowerCase(java.util.Locale.ROOT).trim()));
                }
            }
        }
        return names;
    }

    /**
     * Two commands match when they share at least one name.
     */
    private static boolean disjoint(Set<String> a, Set<String> b) {
        for (String value : a) {
            if (b.contains(value)) return false;
        }
        return true;
    }
}
