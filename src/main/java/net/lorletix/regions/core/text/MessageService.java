package net.lorletix.regions.core.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.regions.core.config.ConfigFile;
import net.lorletix.regions.core.config.ConfigService;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Every word the plugin shows: the lang/*.yml files, MiniMessage rendering and sending.
 *
 * <p>A player reads the file named after their client locale ({@code lang/it_IT.yml} for it_IT)
 * when one is loaded, everyone else (the console, a null viewer) the default language of
 * config.yml ({@code language.default}). A key missing from that file is looked up in the default
 * language, then in any other file; a key found nowhere shows as the key itself.</p>
 *
 * <p>Placeholders are alternating name/value pairs, {@code send(player, "region.exists", "region",
 * id)}, used as {@code <region>} in the text. A Component value is inserted as it is, anything
 * else as plain text (its tags are not parsed). A tag nobody passed stays in the text as written,
 * it never throws.</p>
 *
 * <p>{@link #send} drops a {@code protection.*} message that a player already got, word for word,
 * less than a second ago: denials fire on every move or click. {@link #sendNow} always delivers.
 * The files are replaced as a whole on {@link #load}, so any thread may read them.</p>
 */
public final class MessageService {

    /** Used when config.yml names no default language. */
    private static final String FALLBACK_LOCALE = "en_US";
    /** A repeated protection message inside this window is not sent again. */
    private static final long REPEAT_WINDOW_MILLIS = 1000L;

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final ConfigService configs;
    /** Locale name as the file is named (en_US) -> key -> String or List of String. */
    private volatile Map<String, Map<String, Object>> files = Map.of();
    private volatile String defaultLocale = FALLBACK_LOCALE;
    /** Player -> plain text of a protection message -> when it was last sent. */
    private final Map<UUID, Map<String, Long>> recent = new ConcurrentHashMap<>();

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /** Reads every loaded lang/*.yml again; call after {@link ConfigService#load()}. */
    public void load() {
        Map<String, Map<String, Object>> loaded = new LinkedHashMap<>();
        for (ConfigFile file : configs.allIn("lang/")) {
            // "lang/it_IT.yml" gives the locale "it_IT".
            String name = file.id().substring("lang/".length());
            int dot = name.lastIndexOf('.');
            String locale = dot < 0 ? name : name.substring(0, dot);
            Map<String, Object> keys = new LinkedHashMap<>();
            for (String path : file.raw().getKeys(true)) {
                Object value = file.raw().get(path);
                if (value instanceof ConfigurationSection) continue;
                if (value instanceof List<?> list) {
                    keys.put(path, castLines(list));
                } else if (value != null) {
                    keys.put(path, String.valueOf(value));
                }
            }
            loaded.put(locale, keys);
        }
        ConfigFile main = configs.main();
        defaultLocale = main == null ? FALLBACK_LOCALE : main.getString("language.default", FALLBACK_LOCALE);
        files = loaded;
    }

    /** The loaded languages, named as their files. */
    public Collection<String> languages() {
        return files.keySet();
    }

    public String defaultLocale() {
        return defaultLocale;
    }

    /** Drops what is kept for a player who left. */
    public void forget(UUID player) {
        recent.remove(player);
    }

    // ------------------------------------------------------------------
    // sending

    /** Sends a message in the receiver's language; see the class notes for repeated denials. */
    public void send(CommandSender to, String key, Object... kv) {
        Component message = render(to, key, kv);
        if (repeated(to, key, message)) return;
        to.sendMessage(message);
    }

    /** Sends a message every time, even one just sent. */
    public void sendNow(CommandSender to, String key, Object... kv) {
        to.sendMessage(render(to, key, kv));
    }

    /** Sends a MiniMessage text written in the code, not a key. */
    public void sendRaw(CommandSender to, String miniMessage, Object... kv) {
        to.sendMessage(parse(miniMessage, kv));
    }

    private boolean repeated(CommandSender to, String key, Component message) {
        if (!(to instanceof Player player) || !key.startsWith("protection.")) return false;
        long now = System.currentTimeMillis();
        Map<String, Long> seen = recent.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>());
        String text = plain(message);
        Long last = seen.get(text);
        if (last != null && now - last < REPEAT_WINDOW_MILLIS) return true;
        seen.put(text, now);
        // Old entries go once a player has collected a few different ones.
        if (seen.size() > 16) seen.values().removeIf(at -> now - at >= REPEAT_WINDOW_MILLIS);
        return false;
    }

    // ------------------------------------------------------------------
    // rendering

    /** One key as a component; a list value gives one component with a line per entry. */
    public Component render(CommandSender viewer, String key, Object... kv) {
        Object value = lookup(viewer, key);
        if (value == null) return Component.text(key);
        String text = value instanceof List<?> list ? String.join("\n", castLines(list)) : (String) value;
        return parse(text, kv);
    }

    /** One key as item lore: a list value gives one line per entry, a text one line per line break. */
    public List<Component> lines(CommandSender viewer, String key, Object... kv) {
        Object value = lookup(viewer, key);
        if (value == null) return List.of(Component.text(key));
        List<String> raw = value instanceof List<?> list ? castLines(list) : List.of(((String) value).split("\n", -1));
        TagResolver resolver = resolver(kv);
        List<Component> result = new ArrayList<>(raw.size());
        for (String line : raw) result.add(deserialize(line, resolver));
        return result;
    }

    /** One key as plain text, placeholders filled and tags removed. */
    public String text(CommandSender viewer, String key, Object... kv) {
        return plain(render(viewer, key, kv));
    }

    /** Like {@link #text}, but {@code fallback} when no language has the key. */
    public String textOr(CommandSender viewer, String key, String fallback) {
        return lookup(viewer, key) == null ? fallback : text(viewer, key);
    }

    /** A {@code lang:<key>} reference in the viewer's language; any other text as it is. */
    public String textRef(CommandSender viewer, String ref) {
        return ref.startsWith("lang:") ? text(viewer, ref.substring("lang:".length())) : ref;
    }

    /** A MiniMessage text written in the code. */
    public Component parse(String miniMessage, Object... kv) {
        return deserialize(miniMessage, resolver(kv));
    }

    /** A MiniMessage text written by a user (flag values); broken markup shows as written. */
    public Component parseUserText(String text, Object... kv) {
        return deserialize(text, resolver(kv));
    }

    /** A region's own message: {@code lang:<key>} in the player's language, else user text. */
    public Component regionText(Player player, String text, Object... kv) {
        return text.startsWith("lang:")
                ? render(player, text.substring("lang:".length()), kv)
                : parseUserText(text, kv);
    }

    /**
     * Why an input was refused: a {@link LocalizedException} in the viewer's language (its English
     * text when no language has the key), any other exception by its message.
     */
    public String reason(CommandSender viewer, Throwable e) {
        if (e instanceof LocalizedException localized && lookup(viewer, localized.key()) != null) {
            return text(viewer, localized.key(), localized.placeholders());
        }
        return String.valueOf(e.getMessage());
    }

    public String plain(Component component) {
        return PLAIN.serialize(component);
    }

    /** The plain text of a key in every language that has it, for searches. */
    public Collection<String> everyText(String key) {
        List<String> result = new ArrayList<>();
        for (Map<String, Object> keys : files.values()) {
            Object value = keys.get(key);
            if (value == null) continue;
            String text = value instanceof List<?> list ? String.join("\n", castLines(list)) : (String) value;
            result.add(plain(parse(text)));
        }
        return result;
    }

    /** Whether {@code input} is the plain text of a key in any language, ignoring case and spaces around it. */
    public boolean isTextOf(String key, String input) {
        for (String text : everyText(key)) {
            if (text.trim().equalsIgnoreCase(input)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // lookup

    /** The raw value: the viewer's language, then the default one, then any; null when none has it. */
    private Object lookup(CommandSender viewer, String key) {
        Map<String, Map<String, Object>> all = files;
        Map<String, Object> own = language(all, viewer instanceof Player player ? player.locale().toString() : null);
        if (own != null && own.containsKey(key)) return own.get(key);
        Map<String, Object> fallback = language(all, defaultLocale);
        if (fallback != null && fallback.containsKey(key)) return fallback.get(key);
        for (Map<String, Object> keys : all.values()) {
            if (keys.containsKey(key)) return keys.get(key);
        }
        return null;
    }

    /** The file of a locale, ignoring case (en_us finds en_US); null for none. */
    private static Map<String, Object> language(Map<String, Map<String, Object>> all, String locale) {
        if (locale == null) return null;
        for (Map.Entry<String, Map<String, Object>> entry : all.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(locale)) return entry.getValue();
        }
        return null;
    }

    private static List<String> castLines(List<?> list) {
        List<String> lines = new ArrayList<>(list.size());
        for (Object line : list) lines.add(String.valueOf(line));
        return lines;
    }

    private static TagResolver resolver(Object... kv) {
        if (kv == null || kv.length < 2) return TagResolver.empty();
        TagResolver.Builder builder = TagResolver.builder();
        // A trailing name without a value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String name = String.valueOf(kv[i]).toLowerCase(Locale.ROOT);
            Object value = kv[i + 1];
            builder.resolver(value instanceof ComponentLike component
                    ? Placeholder.component(name, component)
                    : Placeholder.unparsed(name, value == null ? "" : String.valueOf(value)));
        }
        return builder.build();
    }

    private static Component deserialize(String text, TagResolver resolver) {
        try {
            return MINI.deserialize(text, resolver);
        } catch (RuntimeException malformed) {
            // Markup MiniMessage refuses is shown as written rather than losing the message.
            return Component.text(text);
        }
    }
}
