package net.lorletix.regions.flag;

import java.util.Locale;

/**
 * Who a flag applies to, evaluated against region membership.
 *
 * <p>{@link #parse} ignores underscores and dashes and also accepts short forms.
 */
public enum FlagGroup {
    ALL,
    MEMBERS,
    NONMEMBERS,
    OWNERS,
    NONOWNERS;

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The next group in declaration order, wrapping around. */
    public FlagGroup next() {
        FlagGroup[] all = values();
        // NONOWNERS wraps to ALL. Reordering the constants changes the cycle.
        return all[(ordinal() + 1) % all.length];
    }

    /** Parses a group name or short form, or null when unknown. */
    public static FlagGroup parse(String raw) {
        if (raw == null) return null;
        // Separators are removed first, so "non-members" matches NONMEMBERS and "non_member"
        // reaches the "nonmember" case.
        String s = raw.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        for (FlagGroup g : values()) {
            if (g.lower().equals(s)) return g;
        }
        return switch (s) {
            case "m", "member" -> MEMBERS;
            case "nm", "nonmember" -> NONMEMBERS;
            case "o", "owner" -> OWNERS;
            // "no" stands for nonowner here, not for a negation.
            case "no", "nonowner" -> NONOWNERS;
            case "a", "everyone", "*" -> ALL;
            default -> null;
        };
    }

    /** True if a player with this member/owner status falls inside the group. */
    public boolean applies(boolean member, boolean owner) {
        // Member and owner are tested independently. Being an owner does not imply MEMBERS here.
        return switch (this) {
            case ALL -> true;
            case MEMBERS -> member;
            case NONMEMBERS -> !member;
            case OWNERS -> owner;
            case NONOWNERS -> !owner;
        };
    }
}
