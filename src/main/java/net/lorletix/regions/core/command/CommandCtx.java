package net.lorletix.regions.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lorletix.regions.RegionsCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Per-invocation command context: sender/source, string arguments, typed accessors, message sending
 * and parse/permission helpers. One instance is created per call of
 * {@link ShadowCommand#execute(CommandSourceStack, String[])} /
 * {@link ShadowCommand#suggest(CommandSourceStack, String[])} and handed to subclass hooks.
 *
 * <p>{@code -w <worldname>} is a global switch: it is stripped from {@link #args()} before any
 * positional access, so positions keep their meaning when the flag is present. See
 * {@link #world()} / {@link #worldArg(int)}.</p>
 *
 * @see net.lorletix.regions.core.command.ShadowCommand
 */
public final class CommandCtx {

    private final RegionsCore core;
    private final CommandSourceStack source;
    /** Sender-supplied arguments with the global {@code -w <world>} flag already removed. */
    private final String[] args;
    /** The world named by {@code -w}, or null when the flag was absent. */
    private final World worldOverride;

    public CommandCtx(RegionsCore core, CommandSourceStack source, String[] rawArgs) {
        this.core = core;
        this.source = source;
        // Extract the global -w <world> flag first: it is stripped from args() before any
        // positional access, so positions keep their meaning when the flag is present.
        String[] raw = rawArgs == null ? new String[0] : rawArgs;
        World override = null;
        List<String> kept = new ArrayList<>(raw.length);
        for (int i = 0; i < raw.length; i++) {
            // Only the first "-w" followed by a loaded world name is consumed. Later "-w" pairs
            // stay as ordinary arguments, and a trailing "-w" with no name after it is kept as
            // well. Example: ["set", "-w", "nether", "5"] gives args ["set", "5"] with the
            // override set to that world.
            if (override == null && "-w".equalsIgnoreCase(raw[i]) && i + 1 < raw.length) {
                World found = Bukkit.getWorld(raw[i + 1]);
                if (found != null) {
                    override = found;
                    // Skips the world name too, so neither token reaches args().
                    i++; // consume the world name
                    continue;
                }
                // An unresolvable world name leaves the token in place (it may be an ordinary
                // argument value of the command).
            }
            kept.add(raw[i]);
        }
        this.args = kept.toArray(new String[0]);
        this.worldOverride = override;
    }

    public RegionsCore core() {
        return core;
    }

    public CommandSender sender() {
        return source.getSender();
    }

    /**
     * @return the sender as a player
     * @throws ShadowCommand.CommandFailure {@code command.player-only} when the sender is not a player
     */
    public Player player() {
        if (source.getSender() instanceof Player player) {
            return player;
        }
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    public Player playerOrNull() {
        return source.getSender() instanceof Player player ? player : null;
    }

    public boolean isPlayer() {
        return source.getSender() instanceof Player;
    }

    /**
     * Resolves the working world: the {@code -w <world>} global override if present; otherwise the
     * player's current world. Non-player sources with a location (e.g. command blocks) use the world
     * of that location. Only a world-less source falls back to the first loaded world.
     */
    public World world() {
        if (worldOverride != null) {
            return worldOverride;
        }
        Player player = playerOrNull();
        if (player != null) {
            return player.getWorld();
        }
        Location location = source.getLocation();
        if (location != null && location.getWorld() != null) {
            return location.getWorld();
        }
        // Returns null when no world is loaded at all, so callers of world() must handle null.
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    public String[] args() {
        return args;
    }

    public int size() {
        return args.length;
    }

    /** @return true when position {@code i} exists and is not blank */
    public boolean has(int i) {
        // A blank token counts as absent, so str, intOr, integer and worldArg treat "" like a
        // missing position.
        return i < args.length && !args[i].isBlank();
    }

    /** @return the argument at {@code i}, or null when it is absent */
    public String str(int i) {
        return has(i) ? args[i] : null;
    }

    /** @return the argument at {@code i}, or {@code fallback} when it is absent */
    public String str(int i, String fallback) {
        return has(i) ? args[i] : fallback;
    }

    /**
     * Joins every argument from {@code i} to the end, space separated — for free-text parts.
     *
     * @return the joined remainder, or an empty string when {@code i} is past the end
     */
    public String rest(int i) {
        // Unlike has(), this keeps blank tokens and joins them as they are.
        if (i >= args.length) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, i, args.length));
    }

    /** @return the integer at {@code i}, or {@code fallback} when it is absent or not a number */
    public int intOr(int i, int fallback) {
        if (!has(i)) {
            return fallback;
        }
        try {
            // Values outside the int range, such as "3000000000", also throw NumberFormatException
            // and so yield the fallback.
            return Integer.parseInt(args[i]);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Reads the integer at {@code i}.
     *
     * @return the integer, or null when {@code i} is absent
     * @throws ShadowCommand.CommandFailure {@code common.invalid-number} when the argument is not an integer
     */
    public Integer integer(int i) {
        if (!has(i)) {
            return null;
        }
        try {
            // Out-of-range values also end up here, reported as an invalid number with the raw
            // text.
            return Integer.parseInt(args[i]);
        } catch (NumberFormatException e) {
            throw fail("common.invalid-number", "value", args[i]);
        }
    }

    /**
     * Resolves the online player at {@code i} by name (exact first, then Bukkit's partial-name match).
     *
     * @return the online player
     * @throws ShadowCommand.CommandFailure {@code command.unknown-player} when absent or offline
     */
    public Player onlinePlayer(int i) {
        String name = str(i);
        if (name == null) {
            // "?" stands in for the name, because the placeholder still needs a value when the
            // position is empty.
            throw fail("command.unknown-player", "name", "?");
        }
        // The exact match goes first, so a name that belongs to an online player is not captured
        // by a longer partial match like "Al" resolving to "Alex".
        Player exact = Bukkit.getPlayerExact(name);
        Player found = exact != null ? exact : Bukkit.getPlayer(name);
        if (found == null) {
            throw fail("command.unknown-player", "name", name);
        }
        return found;
    }

    /**
     * Resolves an offline player by name: online first, then the server's profile cache, and only
     * then the plain {@code getOfflinePlayer} lookup.
     *
     * @return a non-null offline player handle
     */
    public OfflinePlayer offlinePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        // getOfflinePlayer may trigger a network lookup; go through the server's cache first
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        // The final lookup always returns a handle, even for a name that never joined.
        return cached != null ? cached : Bukkit.getOfflinePlayer(name);
    }

    /**
     * Resolves an optional world by name at {@code i}.
     *
     * @return the named world, or the command's default {@link #world()} when {@code i} is absent
     * @throws ShadowCommand.CommandFailure {@code common.invalid-world} when the name is not loaded
     */
    public World worldArg(int i) {
        String name = str(i);
        if (name == null) {
            return world();
        }
        // An explicit name here takes precedence over the -w override, which applies only when the
        // position is empty.
        World found = Bukkit.getWorld(name);
        if (found == null) {
            throw fail("common.invalid-world", "world", name);
        }
        return found;
    }

    /** Sends a translated message to the sender. */
    public void msg(String key, Object... kv) {
        core.messages().send(sender(), key, kv);
    }

    /** Sends a raw MiniMessage string to the sender. */
    public void raw(String mm, Object... kv) {
        core.messages().sendRaw(sender(), mm, kv);
    }

    /**
     * Builds a failure for the caller to {@code throw} — sending and control flow stay
     * obvious at the call site ({@code throw ctx.fail("key")}).
     */
    public ShadowCommand.CommandFailure fail(String key, Object... kv) {
        // This returns the failure instead of throwing it, so the call site must write throw.
        // Without it the command continues silently.
        return new ShadowCommand.CommandFailure(key, kv);
    }

    /** @return true when the sender holds the node (uniform {@code hasPermission(perm)} wrapper) */
    public boolean permission(String node) {
        return sender().hasPermission(node);
    }

    /**
     * Throws the uniform permission finding when the sender lacks the node.
     *
     * @throws ShadowCommand.CommandFailure {@code command.no-permission} with the node as placeholder
     */
    public void require(String node) {
        // The failure propagates to execute(), which sends it as a message, so the body stops at
        // this line.
        if (!sender().hasPermission(node)) {
            throw fail("command.no-permission", "perm", node);
        }
    }
}
