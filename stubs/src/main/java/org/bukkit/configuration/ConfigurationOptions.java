// Stand-in for Paper's org.bukkit.configuration.ConfigurationOptions (class).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    /**
     * Bukkit's constructor takes the owning Configuration; this stub keeps none.
     */
    protected ConfigurationOptions() {}

    public boolean copyDefaults() { return copyDefaults; }
    public ConfigurationOptions copyDefaults(boolean value) { this.copyDefaults = value; return this; }
}
