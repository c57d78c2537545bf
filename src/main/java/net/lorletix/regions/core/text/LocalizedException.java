package net.lorletix.regions.core.text;

/**
 * A rejected input whose reason can be shown in the reader's language: the message key and its
 * placeholders go to MessageService.reason, while getMessage() stays the English fallback for
 * logs.
 */
public class LocalizedException extends IllegalArgumentException {

    private final String key;
    private final Object[] placeholders;

    public LocalizedException(String key, String fallbackMessage, Object... placeholders) {
        super(fallbackMessage);
        this.key = key;
        // Alternating name and value pairs, as in ("list", what).
        this.placeholders = placeholders;
    }

    public String key() {
        return key;
    }

    public Object[] placeholders() {
        return placeholders;
    }
}
