// Stand-in runtime (not Paper API): a Registry over the public static constants of a Paper type, by their keys.
package net.lorletix.standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class ConstantRegistry<T extends Keyed> implements Registry<T> {
    private final Class<T> type;
    private Map<NamespacedKey, T> entries;

    public ConstantRegistry(Class<T> type) { this.type = type; }

    /**
     * Entries are only the type's public static fields, read once on first use, so anything a data
     * pack adds to the server's registry is absent.
     */
    private synchronized Map<NamespacedKey, T> entries() {
        if (entries == null) {
            Map<NamespacedKey, T> found = new LinkedHashMap<>();
            for (Field f : type.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && type.isAssignableFrom(f.getType())) {
                    try {
                        T value = type.cast(f.get(null));
                        found.put(value.getKey(), value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            entries = found;
        }
        return entries;
    }

    @Override public T get(NamespacedKey key) { return entries().get(key); }
    @Override public Iterator<T> iterator() { return entries().values().iterator(); }
}
