package net.lorletix.regions.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.regions.RegionsCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base class for every Regions command, bound to Paper's Brigadier lifecycle. It
 * centralises the cross-cutting policy — player-only/permission gating and the error
 * contract — so individual commands never repeat it:
 * <ul>
 *   <li><b>Player-only</b> ({@link #playerOnly()}): non-players get {@code command.player-only}
 *       without ever reaching the body.</li>
 *   <li><b>Permission</b> ({@link #permission(String)}): missing node gets
 *       {@code command.no-permission} with the node.</li>
 *   <li><b>Error contract</b>: a {@link CommandFailure} ends the command with its message;
 *       any other exception is reported to the error pipeline and the sender gets the generic
 *       {@code command.internal-error} with the incident id, so a stack trace never reaches chat.</li>
 * </ul>
 *
 * <p>Concrete commands are plain {@code BasicCommand}s: the body receives a {@link CommandCtx}
 * built from the source and the string array as typed. Tab completion is a filter over
 * {@link #complete}: the base hands implementations the index of the argument at the cursor and
 * the partial token ({@code args[args.length-1]}), then strips every candidate that does not
 * start with that partial (case-insensitive). So a {@code complete} that merely returns every
 * valid candidate for the current position gets prefix-filtered tab completion for free.</p>
 *
 * @see CommandCtx
 */
public abstract class ShadowCommand implements BasicCommand {

    protected final RegionsCore core;
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";
    private boolean playerOnly;

    protected ShadowCommand(RegionsCore core, String name) {
        this.core = core;
        this.name = name;
    }

    /** Declares aliases, lower-cased; null or blank values are skipped. */
    protected ShadowCommand aliases(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                aliases.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return this;
    }

    /** Declares the required permission node; gating is enforced centrally in {@link #execute}. */
    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    protected ShadowCommand description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    /** Marks the command as usable from players only; console gets {@code command.player-only}. */
    protected ShadowCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String descriptionText() {
        return description;
    }

    public String permission() {
        return permission;
    }

    /**
     * @return true when the sender may use the command.
     */
    public boolean canUse(CommandSender sender) {
        // This mirrors only the permission gate; playerOnly is not considered here.
        return permission == null || sender.hasPermission(permission);
    }

    /** The command behaviour; errors inside are caught centrally by {@link #execute}. */
    protected abstract void run(CommandCtx ctx);

    /**
     * Optional tab completion. Return candidates for the token currently being typed. Default:
     * no completions. {@link #suggest} strips every candidate that does not start with the
     * partial token, so implementations may return all candidates for the position without
     * filtering themselves.
     *
     * @param ctx      context of the suggesting sender
     * @param argIndex 0-based index of the argument currently being completed
     * @param partial  the token the sender is currently typing (may be empty)
     */
    protected List<String> complete(CommandCtx ctx, int argIndex, String partial) {
        return List.of();
    }

    @Override
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // Player-only is checked before permission, and both are checked before the context
        // exists. Rejected senders never trigger the -w world lookup or the body.
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure failure) {
            if (failure.messageKey() != null) {
                core.messages().send(sender, failure.messageKey(), failure.placeholders());
            }
            // A null key means the command already printed exactly what it chose.
        } catch (Exception e) {
            // The returned id is the only link between the chat message and the reported trace.
            String id = core.errors().report(e, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    @Override
    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        // Only the permission gate applies, so non-players still get suggestions for player-only
        // commands.
        if (permission != null && !source.getSender().hasPermission(permission)) {
            return List.of();
        }
        // The index and partial come from the raw array, before CommandCtx removes -w. With ["-w",
        // "nether", "ab"] argIndex is 2 while ctx.args() is ["ab"].
        int argIndex = Math.max(0, args.length - 1);
        // With no arguments typed, the partial is "" and every candidate passes the filter.
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> raw = complete(new CommandCtx(core, source, args), argIndex, partial);
            // An empty result is returned as is, which skips the copy.
            if (raw.isEmpty()) {
                return raw;
            }
            // Uniform prefix filter: only candidates that start with the partial token survive.
            String lowerPartial = partial.toLowerCase(Locale.ROOT);
            List<String> filtered = new ArrayList<>(raw.size());
            for (String candidate : raw) {
                // Null candidates are dropped. Matching ignores case, but the survivors keep their
                // own casing.
                if (candidate != null && candidate.toLowerCase(Locale.ROOT).startsWith(lowerPartial)) {
                    filtered.add(candidate);
                }
            }
            return filtered;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * A user-facing failure: thrown by the body (from {@link CommandCtx#fail}) to end the
     * command with a localised message. A null key means the command already printed
     * everything itself. No stack trace — these are findings, not errors.
     */
    public static final class CommandFailure extends RuntimeException {

        private final String messageKey;
        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // Suppression and the writable stack trace are both disabled, so construction is cheap
            // and getMessage() is the key.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            // Placeholders are handed to messages().send as given, as alternating name and value
            // pairs, as in fail("common.invalid-world", "world", name).
            this.placeholders = placeholders;
        }

        public String messageKey() {
            return messageKey;
        }

        public Object[] placeholders() {
            return placeholders;
        }
    }
}
