// Stand-in for Paper's org.bukkit.command.Command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command known to the server's command map. */
public abstract class Command {

    private final String name;
    /**
     * The label always equals the name here; Bukkit's Command can change it with setLabel.
     */
    private final String label;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.aliases = new ArrayList<>(aliases);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
