// Stand-in for Paper's command dispatcher and command map: the BasicCommands plugins register through the COMMANDS
// lifecycle event, by label and alias (also as "plugin:label"), run and completed the way Paper's BasicCommand
// bridge does it (arguments split on spaces; a trailing space adds an empty argument for completion).
package net.lorletix.standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class StandinCommands implements CommandMap {

    /** A registered command as the command map shows it. */
    static final class Registered extends Command implements PluginIdentifiableCommand {

        private final Plugin plugin;
        private final BasicCommand command;

        Registered(Plugin plugin, String label, List<String> aliases, BasicCommand command) {
            super(label, aliases);
            this.plugin = plugin;
            this.command = command;
        }

        @Override
        public Plugin getPlugin() {
            return plugin;
        }
    }

    private final Map<String, Registered> byLabel = new ConcurrentHashMap<>();

    /** The registrar handed to one plugin's COMMANDS handlers. */
    Commands registrar(Plugin plugin) {
        return (label, description, aliases, command) -> {
            String name = label.toLowerCase(Locale.ROOT);
            String namespace = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            Set<String> labels = new LinkedHashSet<>();
            List<String> aliasList = aliases == null ? List.of() : new ArrayList<>(aliases);
            Registered registered = new Registered(plugin, name, aliasList, command);
            for (String candidate : withAliases(name, aliasList)) {
                String lower = candidate.toLowerCase(Locale.ROOT);
                byLabel.putIfAbsent(namespace + lower, registered);
                if (byLabel.putIfAbsent(lower, registered) == null) {
                    labels.add(lower);
                }
            }
            return labels;
        };
    }

    private static List<String> withAliases(String label, Collection<String> aliases) {
        List<String> all = new ArrayList<>();
        all.add(label);
        all.addAll(aliases);
        return all;
    }

    void unregister(Plugin plugin) {
        byLabel.values().removeIf(registered -> registered.getPlugin() == plugin);
    }

    @Override
    public Command getCommand(String name) {
        return byLabel.get(name.toLowerCase(Locale.ROOT));
    }

    /** Who runs the command and where: a player (or entity) at its location, the console at the first world's spawn. */
    static CommandSourceStack source(CommandSender sender) {
        return new CommandSourceStack() {
            @Override
            public Location getLocation() {
                if (sender instanceof Entity entity) {
                    return entity.getLocation();
                }
                World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                // Unlike Paper, which places the console at the overworld's spawn point, this stub
                // uses the block column at x 0, z 0, one above its highest block, in the first
                // world.
                return world == null ? null : new Location(world, 0.5, world.getHighestBlockYAt(0, 0) + 1, 0.5);
            }

            @Override
            public CommandSender getSender() {
                return sender;
            }
        };
    }

    /** The command a line starts with, if it exists and the sender may use it. */
    private Registered usable(CommandSender sender, String line) {
        String label = line.split(" ", 2)[0];
        Registered registered = byLabel.get(label.toLowerCase(Locale.ROOT));
        return registered != null && registered.command.canUse(sender) ? registered : null;
    }

    private static String strip(String line) {
        String text = line.strip();
        return text.startsWith("/") ? text.substring(1) : text;
    }

    boolean dispatch(CommandSender sender, String line) {
        String text = strip(line);
        Registered registered = usable(sender, text);
        if (registered == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED));
            return false;
        }
        int space = text.indexOf(' ');
        String[] args = space < 0 ? new String[0] : split(text.substring(space + 1));
        try {
            registered.command.execute(source(sender), args);
        } catch (Throwable e) {
            registered.getPlugin().getLogger().log(Level.SEVERE, "Command exception: /" + text, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
        }
        return true;
    }

    Collection<String> complete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Registered> entry : byLabel.entrySet()) {
                if (entry.getKey().startsWith(text.toLowerCase(Locale.ROOT)) && entry.getValue().command.canUse(sender)) {
                    labels.add(entry.getKey());
                }
            }
            labels.sort(null);
            return labels;
        }
        Registered registered = usable(sender, text);
        if (registered == null) {
            return List.of();
        }
        String remaining = text.substring(space + 1);
        String[] args = split(remaining);
        if (remaining.endsWith(" ")) {
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = "";
        }
        return registered.command.suggest(source(sender), args);
    }

    /** Splits on spaces, dropping empty pieces (commons-lang StringUtils.split). */
    private static String[] split(String text) {
        return Arrays.stream(text.split(" ")).filter(part -> !part.isEmpty()).toArray(String[]::new);
    }
}
