// Stand-in for Paper's org.bukkit.configuration.MemorySection (class): insertion-ordered values, '.' as path
// separator, defaults from the root's default configuration, typed getters with Bukkit's conversions.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = (Configuration) this; this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        MemorySection defaults = defaultSection();
        if (defaults != null && root.options().copyDefaults()) result.addAll(defaults.getKeys(deep));
        collect(result, null, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        MemorySection defaults = defaultSection();
        if (defaults != null && root.options().copyDefaults()) result.putAll(defaults.getValues(deep));
        collect(null, result, this, deep);
        return result;
    }

    private void collect(Set<String> keys, Map<String, Object> values, MemorySection section, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = section == this ? e.getKey() : section.fullPath.substring(fullPath.isEmpty() ? 0 : fullPath.length() + 1) + "." + e.getKey();
            if (keys != null) keys.add(key); else values.put(key, e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) collect(keys, values, child, true);
        }
    }

    public boolean isSet(String path) {
        return root.options().copyDefaults() ? get(path) != null : get(path, null) != null;
    }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The separator is always '.' in this stub; Bukkit reads it from the root's
        // options().pathSeparator(), which defaults to '.'.
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path stores the value under the key "" in this stub; Bukkit's set throws
        // IllegalArgumentException for an empty path.
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (next instanceof MemorySection s) section = s;
            else if (value == null) return;
            else section = (MemorySection) section.createSection(parts[i]);
        }
        String key = parts[parts.length - 1];
        if (value == null) section.map.remove(key); else section.map.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        // An empty path creates a section under the key "" in this stub; Bukkit's createSection
        // throws IllegalArgumentException for an empty path.
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            section = section.map.get(parts[i]) instanceof MemorySection s ? s : (MemorySection) section.createSection(parts[i]);
        }
        MemorySection created = new MemorySection(section, parts[parts.length - 1]);
        section.map.put(parts[parts.length - 1], created);
        return created;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> child) section.createSection(String.valueOf(e.getKey()), child);
            else section.set(String.valueOf(e.getKey()), e.getValue());
        }
        return section;
    }

    @Override public String getString(String path) { Object def = getDefault(path); return getString(path, def != null ? def.toString() : null); }
    @Override public String getString(String path, String def) { Object val = get(path, def); return val != null ? val.toString() : def; }
    @Override public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    private List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) result.add(String.valueOf(o));
        }
        return result;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof Number n) result.add(n.intValue());
            else if (o instanceof Character c) result.add((int) c);
            else if (o instanceof String s) {
                try { result.add(Integer.valueOf(s)); } catch (NumberFormatException ignored) { }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) if (o instanceof Map<?, ?> m) result.add(m);
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    private MemorySection defaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return (fullPath.isEmpty() ? defaults : defaults.get(fullPath)) instanceof MemorySection s ? s : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
