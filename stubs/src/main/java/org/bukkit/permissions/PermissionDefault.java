// Stand-in for Paper's org.bukkit.permissions.PermissionDefault (enum): who has a permission nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) { case TRUE -> true; case FALSE -> false; case OP -> op; case NOT_OP -> !op; };
    }

    /** Reads plugin.yml spellings: true, false, op, isop, operator, not op, !op, notop, ...; null when unknown. */
    public static PermissionDefault getByName(String name) {
        String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (n) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
