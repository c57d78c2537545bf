/*
 * Tests what happens as Bob crosses into and out of Alice's home and its child room: greeting and
 * farewell messages, titles and action bars, enter and exit commands, staff notices and teleports.
 * Moving within home, including into and out of room, does not repeat home's entry or exit
 * handling. Only a real entry into home or exit from it triggers that handling.
 */
package net.lorletix.regions.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;

import org.junit.jupiter.api.Test;

class TransitionTest extends ServerTest {

    /** Alice owns home and its child room (1 60 1 to 3 70 3); Bob stands outside at 30 64 30. */
    private void homeRoomAndBob() {
        aliceHome();
        run("as Alice rg pos1 1 60 1", "as Alice rg pos2 3 70 3", "as Alice rg define room", "rg setparent room home",
                "join Bob", "tick 5", "walk Bob 30 64 30");
    }

    /**
     * True if any output line contains the text, which lets the tests assert that something was
     * not said.
     */
    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void crossingGreetsAndBidsFarewellOnceAndAChildDoesNotRepeatItsParent() {
        homeRoomAndBob();
        run("rg flag home greeting Hello <player>", "rg flag home greeting-title Home|of <player>",
                "rg flag home greeting-actionbar lang:protection.bypass-off", "rg flag home farewell-title Bye",
                "rg flag home farewell-actionbar <gray>See you");
        List<String> in = run("walk Bob 5 64 5");
        assertSaid(in, "[Bob] Hello Bob");
        // A '|' in the title value splits title and subtitle, shown joined by " / "; <player>
        // becomes Bob, and the lang: value is replaced by that message's text.
        assertSaid(in, "[Bob] [title] Home / of Bob");
        assertSaid(in, "[Bob] [actionbar] Protection bypass off.");
        assertFalse(said(in, "Bye"));
        // Moving into room and back stays inside home, and room has no flags yet, so nothing is
        // said.
        assertEquals(List.of(), run("walk Bob 2 64 2", "walk Bob 5 64 5"));

        run("rg flag room greeting Small room");
        // Entering room now gives only room's greeting; home's greeting is not repeated.
        assertEquals(List.of("[Bob] Small room"), run("walk Bob 2 64 2"));
        List<String> out = run("walk Bob 30 64 30");
        // With no subtitle given, the subtitle is empty, and the <gray> tag does not appear in the
        // shown text.
        assertSaid(out, "[Bob] [title] Bye / ");
        assertSaid(out, "[Bob] [actionbar] See you");
        assertFalse(said(out, "Hello"));
    }

    @Test
    void enterAndExitCommandsRunAsTheConsoleOrThePlayer() throws Exception {
        homeRoomAndBob();
        // Commands are separated by commas, console: and player: pick who runs each one, and both
        // <player> and %player% are replaced with the name.
        run("rg flag home enter-command console:rg addmember home <player>,player:/rg here",
                "rg flag home exit-command rg removemember home %player%");
        List<String> in = run("walk Bob 5 64 5", "tick");
        assertSaid(in, "[CONSOLE] Bob is now a member of home.");
        assertSaid(in, "[Bob] You are standing in 1 regions:");
        assertTrue(region("world", "home").members().containsPlayer(online("Bob").getUniqueId()));
        run("walk Bob 30 64 30", "tick");
        assertFalse(region("world", "home").members().containsPlayer(online("Bob").getUniqueId()));

        // With region console commands turned off, only the player: command still runs.
        config("security.region-console-commands", false);
        run("rg reload");
        List<String> blocked = run("walk Bob 5 64 5", "tick");
        assertFalse(said(blocked, "is now a member"));
        assertSaid(blocked, "[Bob] You are standing in 1 regions:");
    }

    @Test
    void staffWithTheNotifyPermissionHearOfCrossings() {
        homeRoomAndBob();
        run("join Carl", "perm Carl shadowregions.notify", "rg flag home notify-enter true", "rg flag home notify-exit true");
        assertSaid(run("walk Bob 5 64 5"), "[Carl] Bob entered home.");
        assertSaid(run("walk Bob 30 64 30"), "[Carl] Bob left home.");
        run("rg flag home notify-exit false");
        assertFalse(said(run("walk Bob 5 64 5", "walk Bob 30 64 30"), "Bob left"));
    }

    @Test
    void teleportOnEntryAndOnExitSendThePlayerOnOncePerSecond() {
        homeRoomAndBob();
        run("rg flag room teleport-on-entry world,100,65,100", "rg flag home teleport-on-exit world,200,65,200",
                "join Carl", "tick 5");
        run("walk Bob 5 64 5", "tick 2");
        // Entering home without entering room does not teleport Bob.
        assertEquals(5, online("Bob").getLocation().getBlockX());
        run("walk Bob 2 64 2", "tick 2");
        // Entering room sends Bob to room's entry target at x 100.
        assertEquals(100, online("Bob").getLocation().getBlockX());
        run("walk Carl 30 64 30", "tick 2");
        // Carl starts inside home, so walking out triggers home's teleport-on-exit to x 200.
        assertEquals(200, online("Carl").getLocation().getBlockX());
    }
}
