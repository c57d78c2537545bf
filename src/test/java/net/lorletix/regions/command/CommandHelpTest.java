/*
 * Tests the bare /rg command, the help output, permission refusals and tab completion. The tab
 * helper runs a "tab" console command for a player and turns the last printed line into a list of
 * suggestions. Each check therefore compares the exact order of the suggestions.
 */
package net.lorletix.regions.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;

import org.junit.jupiter.api.Test;

class CommandHelpTest extends ServerTest {

    private List<String> tab(String who, String line) {
        List<String> out = run("tab " + who + " " + line);
        // Only the final output line holds the suggestions, and they follow the "[tab]" marker.
        String text = out.get(out.size() - 1);
        // Skipping five characters drops "[tab]" itself. For "[Bob] [tab] a b" the rest trims to
        // "a b".
        String list = text.substring(text.indexOf("[tab]") + 5).trim();
        // An empty remainder means there are no suggestions. It gives an empty list, not a list
        // holding one empty string.
        return list.isEmpty() ? List.of() : List.of(list.split(" "));
    }

    @Test
    void bareCommandOpensTheMenuAndHelpListsOnlyPermittedSubCommands() {
        run("join Bob");
        assertSaid(run("as Bob rg"), "[menu] ShadowRegions");
        List<String> help = run("as Bob rg help");
        assertEquals("[Bob] ShadowRegions commands", help.get(0));
        assertSaid(help, "[Bob] /rg claim <name> - Claim your selection as your own region");
        assertTrue(help.stream().noneMatch(line -> line.contains("/rg define") || line.contains("/rg reload")), help::toString);
        assertEquals("[Bob] Add -w and a world name to work on another world.", help.get(help.size() - 1));

        // Without the gui permission the bare command falls back to the help text instead of the
        // menu.
        run("perm Bob shadowregions.gui false");
        assertSaid(run("as Bob rg"), "[Bob] ShadowRegions commands");
        assertSaid(run("as Bob rg define x"), "[Bob] You lack the permission shadowregions.define.");
        assertSaid(run("rg nosuch"), "[CONSOLE] Unknown command nosuch. Type /rg help.");
        assertSaid(run("rg gui"), "[CONSOLE] Only players can do this.");
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUseFilteredByPrefix() {
        aliceHome();
        run("join Bob");
        // Prefix matching ignores case, so "DE" offers define and debug to Alice.
        assertEquals(List.of("define", "debug"), tab("Alice", "rg DE"));
        // Bob lacks both permissions, so nothing is offered.
        assertEquals(List.of(), tab("Bob", "rg de"));
        assertEquals(List.of("home"), tab("Alice", "rg info h"));
        assertEquals(List.of("pvp"), tab("Alice", "rg flag home pv"));
        assertEquals(List.of("allow", "deny", "none"), tab("Alice", "rg flag home pvp "));
        assertEquals(List.of("CREATIVE"), tab("Alice", "rg flag home game-mode c"));
        assertEquals(List.of("spawn", "shop", "safe-zone"), tab("Alice", "rg preset home s"));
        // list offers world names, filtered by the "world_" prefix.
        assertEquals(List.of("world_nether", "world_the_end"), tab("Alice", "rg list world_"));
        assertEquals(List.of("Bob"), tab("Alice", "rg addmember home b"));
        assertEquals(List.of("north", "south", "east", "west", "up", "down", "me"), tab("Alice", "rg expand 1 "));
        assertEquals(List.of("add", "list", "remove", "clear"), tab("Alice", "rg condition home "));
        assertEquals(List.of("status", "migrate"), tab("Alice", "rg storage "));
        assertEquals(List.of("flags", "index"), tab("Alice", "rg debug "));
        assertEquals(List.of("worldguard", "griefprevention", "redprotect"), tab("Alice", "rg import "));

        // Denying the command permission empties even the first-level suggestions.
        run("perm Bob shadowregions.command false");
        assertEquals(List.of(), tab("Bob", "rg "));
    }
}
