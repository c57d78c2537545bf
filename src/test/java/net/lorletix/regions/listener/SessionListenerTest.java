/*
 * Checks the player session lifecycle: a join enters the regions at the player's spot after five
 * ticks, a world change crosses regions once, and a quit restores changed player state and drops
 * the session. Each test drives the server through run and reads the output lines or the session
 * store from core().
 */
package net.lorletix.regions.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinPlayer;

import org.junit.jupiter.api.Test;

class SessionListenerTest extends ServerTest {

    /**
     * Counts lines containing the text rather than comparing whole lists, since other lines may
     * come with them.
     */
    private static long count(List<String> out, String text) {
        return out.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void aJoinEntersTheRegionsHereFiveTicksLaterThenGoesToTheJoinLocation() {
        aliceHome();
        // tick 5 lets Alice's own join settle; teleport-on-entry names a target the test expects a
        // join not to use.
        run("tick 5", "rg flag home greeting Welcome <player>", "rg flag home teleport-on-entry world,200,65,200");
        // No line is produced in the four ticks after Bob joins.
        assertEquals(List.of(), run("join Bob", "tick 4"));
        // On the fifth tick Bob enters home and receives the greeting.
        assertEquals(List.of("[Bob] Welcome Bob"), run("tick"));
        run("tick 2");
        // Two ticks later Bob is still at x=0, so the greeting entry did not teleport him.
        assertEquals(0, online("Bob").getLocation().getBlockX());

        // With join-location set, a rejoin puts Bob at x=50 after six ticks.
        run("quit Bob", "rg flag home join-location world,50,65,50", "join Bob", "tick 6");
        assertEquals(50, online("Bob").getLocation().getBlockX());
    }

    @Test
    void aWorldChangeCrossesIntoTheNewWorldsRegionsOnce() {
        aliceHome();
        run("tp Alice world_nether 0 64 0", "as Alice rg pos1 0 60 0", "as Alice rg pos2 10 70 10",
                "as Alice rg define hell", "tp Alice world 50 64 50");
        // -w world_nether addresses hell in the other world, since the command otherwise acts on
        // world.
        run("rg flag -w world_nether hell greeting Hot", "rg flag home farewell Bye", "join Bob", "tick 5");
        List<String> out = run("tp Bob world_nether 5 64 5");
        assertEquals(1, count(out, "[Bob] Hot"));
        assertEquals(1, count(out, "[Bob] Bye"));
        // After one teleport Bob got exactly one greeting and one farewell, and his session holds
        // only hell.
        assertEquals(List.of("hell"), core().sessions().of(online("Bob")).currentRegions().stream().map(r -> r.id()).toList());
    }

    @Test
    void aQuitRestoresWhatTheRegionChangedAndDropsTheSession() {
        aliceHome();
        run("rg flag home walk-speed 0.5", "join Bob", "tick 5");
        StandinPlayer bob = online("Bob");
        assertEquals(0.5f, bob.getWalkSpeed());
        run("quit Bob");
        // Quitting restores the default walk speed of 0.2.
        assertEquals(0.2f, bob.getWalkSpeed());
        // peek by UUID finds no session after the quit.
        assertNull(core().sessions().peek(bob.getUniqueId()));
    }
}
