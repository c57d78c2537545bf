// Stand-in for Paper's io.papermc.paper.command.brigadier.Commands.
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Collection;
import java.util.Set;

public interface Commands extends Registrar {

    /** Registers a command under its label and aliases; returns the labels it got. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
