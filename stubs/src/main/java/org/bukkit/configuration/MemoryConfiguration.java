// Stand-in for Paper's org.bukkit.configuration.MemoryConfiguration (class): a root section kept in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {}

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override public Configuration getDefaults() { return defaults; }

    @Override
    public ConfigurationOptions options() {
        // Builds a plain ConfigurationOptions, unlike Bukkit, which builds
        // MemoryConfigurationOptions tied to this configuration.
        if (options == null) options = new ConfigurationOptions();
        return options;
    }
}
