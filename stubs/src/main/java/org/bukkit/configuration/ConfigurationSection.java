// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection (interface): dotted paths over nested sections.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares fewer methods than Bukkit's; getBoolean, getDouble, contains and isSet are absent.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    Object get(String path);
    void set(String path, Object value);
    ConfigurationSection createSection(String path, Map<?, ?> map);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
