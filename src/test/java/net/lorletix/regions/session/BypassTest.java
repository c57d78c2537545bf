/*
 * Tests rg bypass, which turns a player's protection bypass on or off, for themselves or, with
 * shadowregions.admin, for another player. placed() tries to put stone inside Alice's home and
 * returns what ended up there, so AIR means the place was stopped. Toggling needs bypass.toggle,
 * but the shown cases only let blocks through with a bypass permission as well.
 */
package net.lorletix.regions.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.lorletix.regions.ServerTest;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class BypassTest extends ServerTest {

    /** Alice's home; Bob and Carl may toggle their bypass, only Bob holds shadowregions.bypass. */
    private void players() {
        aliceHome();
        run("join Bob", "join Carl", "perm Bob shadowregions.bypass.toggle", "perm Bob shadowregions.bypass",
                "perm Carl shadowregions.bypass.toggle");
    }

    private Material placed(String player, int x) {
        run("place " + player + " " + x + " 61 2 STONE");
        return server.server().world("world").getBlockAt(x, 61, 2).getType();
    }

    @Test
    void bypassTogglesYourOwnProtectionBypassWhenYouMayBypass() {
        players();
        assertEquals(Material.AIR, placed("Bob", 2));
        assertSaid(run("as Bob rg bypass"), "[Bob] Protection bypass on: regions no longer stop you.");
        assertEquals(Material.STONE, placed("Bob", 2));
        assertSaid(run("as Bob rg bypass"), "[Bob] Protection bypass off.");
        assertEquals(Material.AIR, placed("Bob", 3));
        assertSaid(run("as Carl rg bypass"), "[Carl] Protection bypass on");
        // Carl may toggle but lacks shadowregions.bypass, so his place is still stopped with
        // bypass on.
        assertEquals(Material.AIR, placed("Carl", 4));
        run("perm Carl shadowregions.bypass.world");
        // Once Carl gets shadowregions.bypass.world, his block in world is let through.
        assertEquals(Material.STONE, placed("Carl", 4));
        assertSaid(run("rg bypass"), "Only players can do this.");
    }

    @Test
    void bypassOfAnotherPlayerNeedsAdmin() {
        players();
        List<String> out = run("as Alice rg bypass Bob");
        assertSaid(out, "[Alice] Protection bypass of Bob: on.");
        assertSaid(out, "[Bob] Protection bypass on: regions no longer stop you.");
        assertEquals(Material.STONE, placed("Bob", 2));
        // The console may set another player's bypass, and a second toggle turns Bob's back off.
        assertSaid(run("rg bypass Bob"), "[CONSOLE] Protection bypass of Bob: off.");
        assertSaid(run("as Bob rg bypass Alice"), "You lack the permission shadowregions.admin.");
        assertSaid(run("as Alice rg bypass Nobody"), "Unknown or offline player: Nobody.");
    }

    @Test
    void anOperatorJoinsWithBypassOn() {
        aliceHome();
        run("op Dave", "join Dave");
        // An operator starts with bypass on, so Dave's first place works and rg bypass turns it
        // off.
        assertEquals(Material.STONE, placed("Dave", 2));
        assertSaid(run("as Dave rg bypass"), "[Dave] Protection bypass off.");
        assertEquals(Material.AIR, placed("Dave", 3));
    }
}
