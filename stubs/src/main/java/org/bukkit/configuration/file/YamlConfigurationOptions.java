// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions (class): header and copy-defaults.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bukkit.configuration.ConfigurationOptions;

/**
 * Keeps only header and copyDefaults; Bukkit's class also has indent, width and footer settings.
 */
public class YamlConfigurationOptions extends ConfigurationOptions {
    private List<String> header = new ArrayList<>();

    protected YamlConfigurationOptions() {}

    @Override public YamlConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }
    public List<String> getHeader() { return header; }
    public YamlConfigurationOptions setHeader(List<String> value) { this.header = value == null ? new ArrayList<>() : new ArrayList<>(value); return this; }
    /** The older form: one text, lines split at '\n'. */
    public YamlConfigurationOptions header(String value) { return setHeader(value == null ? null : Arrays.asList(value.split("\n", -1))); }
}
