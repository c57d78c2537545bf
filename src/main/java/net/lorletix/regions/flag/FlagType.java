package net.lorletix.regions.flag;

import java.util.Locale;

/**
 * How a flag's value is parsed and stored.
 */
public enum FlagType {

    /** allow / deny / unset */
    STATE("allow | deny"),
    /** true / false / unset */
    BOOL("true | false"),
    /** whole number, unset allowed */
    INT("a whole number"),
    /** decimal number, unset allowed */
    DOUBLE("a decimal number"),
    /** free text (MiniMessage supported where relevant) */
    STRING("MiniMessage text"),
    /** comma separated list */
    STRING_LIST("a comma separated list"),
    /** one of a fixed set of values */
    ENUM("one of the allowed values"),
    /** comma separated material or item keys, stored as material names */
    MATERIAL_SET("a list of blocks or items"),
    /** comma separated entity types, stored as entity names */
    ENTITY_SET("a list of entities"),
    /** world,x,y,z[,yaw,pitch] — stored as that string with spaces removed */
    LOCATION("world,x,y,z or 'here'");

    /**
     * Short user-facing description of the accepted input.
     */
    private final String hint;

    FlagType(String hint) {
        this.hint = hint;
    }

    public String hint() { return hint; }

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** True for the on/off types, STATE and BOOL. */
    public boolean isToggle() {
        // These are the types whose suggestions offer on/off words.
        return this == STATE || this == BOOL;
    }

    /**
     * Exactly the types Flag joins with commas in toStorageString and display.
     */
    public boolean isCollection() {
        return this == STRING_LIST || this == MATERIAL_SET || this == ENTITY_SET;
    }
}
