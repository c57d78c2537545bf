// Stand-in for Paper's org.bukkit.NamespacedKey (final class): a namespace:key pair.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /**
     * Only the two patterns are checked here; Bukkit also throws IllegalArgumentException when the
     * whole "namespace:key" text reaches 256 characters.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** Parses "ns:key" or "key" (minecraft namespace); null when invalid. */
    public static NamespacedKey fromString(String string) {
        // Null or empty input gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException for it.
        if (string == null || string.isEmpty()) return null;
        String[] parts = string.split(":", 3);
        if (parts.length > 2) return null;
        String ns = parts.length == 2 ? (parts[0].isEmpty() ? MINECRAFT : parts[0]) : MINECRAFT;
        String k = parts.length == 2 ? parts[1] : parts[0];
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches()) return null;
        return new NamespacedKey(ns, k);
    }

    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey n && n.namespace.equals(namespace) && n.key.equals(key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
