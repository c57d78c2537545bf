package net.lorletix.regions.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.regions.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML file loaded once. The getters never throw: a missing or unreadable value gives
 * the caller's default, so a typo in a file never stops the plugin.
 */
public final class ConfigFile {

    private final String id;
    private final YamlConfiguration yaml = new YamlConfiguration();
    private final List<String> problems = new ArrayList<>();

    /**
     * Reads {@code file} as UTF-8 YAML. A file that cannot be read or parsed is left empty and the
     * reason goes to {@link #problems()}.
     */
    public ConfigFile(String id, File file) {
        this.id = id;
        try {
            yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            problems.add(id + " could not be read, so its defaults are used: " + e.getMessage());
        }
    }

    /** Path relative to the data folder, for example {@code menus/main.yml}. */
    public String id() { return id; }

    /** Problems met while loading; empty when the file loaded cleanly. */
    public List<String> problems() { return problems; }

    public YamlConfiguration raw() { return yaml; }

    /** Null when the path is absent or is not a section. */
    public ConfigurationSection section(String path) { return yaml.getConfigurationSection(path); }

    /** Any scalar is returned as text; {@code def} when the path is absent or is a section. */
    public String getString(String path, String def) {
        Object value = yaml.get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public boolean getBool(String path, boolean def) {
        return yaml.get(path) instanceof Boolean value ? value : def;
    }

    /** A value outside {@code min..max} is brought to the nearest bound. */
    public int getInt(String path, int def, int min, int max) {
        return (int) Math.max(min, Math.min(max, getLong(path, def)));
    }

    public long getLong(String path, long def) {
        Object value = yaml.get(path);
        if (value instanceof Number number) return number.longValue();
        if (value instanceof String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    public double getDouble(String path, double def) {
        Object value = yaml.get(path);
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    /**
     * A duration in milliseconds: a plain number is milliseconds, text such as {@code "20s"} or
     * {@code "30m"} is read by {@link TimeUtil#parse}.
     */
    public long getMillis(String path, long defMillis) {
        Object value = yaml.get(path);
        if (value instanceof Number number) return number.longValue();
        if (!(value instanceof String text)) return defMillis;
        String trimmed = text.trim();
        try {
            return Long.parseLong(trimmed);
        } catch (NumberFormatException notPlain) {
            Duration duration = TimeUtil.parse(trimmed);
            return duration == null ? defMillis : duration.toMillis();
        }
    }

    /**
     * An RGB colour written {@code "#RRGGBB"}, {@code "RRGGBB"} or {@code 0xRRGGBB}. Anything
     * outside 000000..FFFFFF gives {@code defRgb}, because Color.fromRGB rejects it.
     */
    public int getColor(String path, int defRgb) {
        Object value = yaml.get(path);
        long rgb;
        if (value instanceof Number number) {
            rgb = number.longValue();
        } else if (value instanceof String text) {
            String hex = text.trim();
            if (hex.startsWith("#")) hex = hex.substring(1);
            else if (hex.regionMatches(true, 0, "0x", 0, 2)) hex = hex.substring(2);
            try {
                rgb = Long.parseLong(hex, 16);
            } catch (NumberFormatException ignored) {
                return defRgb;
            }
        } else {
            return defRgb;
        }
        return rgb >= 0 && rgb <= 0xFFFFFF ? (int) rgb : defRgb;
    }

    /** Case is ignored and {@code -} stands for {@code _}. */
    public <E extends Enum<E>> E getEnum(String path, Class<E> type, E def) {
        String name = getString(path, null);
        if (name == null) return def;
        try {
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException unknown) {
            return def;
        }
    }

    public Material getMaterial(String path, Material def) {
        String name = getString(path, null);
        Material material = name == null ? null : Material.matchMaterial(name.trim());
        return material == null ? def : material;
    }

    /** Never null; empty when the path is absent or is not a list. */
    public List<String> getStringList(String path) { return yaml.getStringList(path); }

    /** Never null and without null elements; entries that are not whole numbers are skipped. */
    public List<Integer> getIntList(String path) { return yaml.getIntegerList(path); }
}
