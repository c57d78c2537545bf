// Stand-in for Paper's org.bukkit.configuration.Configuration (interface): a root section with defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();
    ConfigurationOptions options();
}
