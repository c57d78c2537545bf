/*
 * Tests the region commands info, list, here, near, count and overlap, plus tp and gui.
 * homeAndShop builds two overlapping regions for Alice with Bob online, and the tests move players
 * with tp before asking. Output is matched by substring, so only the key wording is checked.
 */
package net.lorletix.regions.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class InfoCommandTest extends ServerTest {

    /** Alice's home (0..10) and shop (5..20), which overlap; Bob online. */
    private void homeAndShop() {
        aliceHome();
        // Shop runs from 5,60,5 to 20,70,20, so it shares the block range 5..10 with home.
        run("as Alice rg pos1 5 60 5", "as Alice rg pos2 20 70 20", "as Alice rg define shop", "join Bob");
    }

    @Test
    void infoShowsANamedRegionOrTheOneYouStandIn() {
        homeAndShop();
        run("rg flag home pvp deny", "tp Alice world 2 65 2");
        List<String> out = run("as Alice rg info");
        assertSaid(out, "Region home");
        // Both ends are inclusive, so 0..10 is 11 blocks per side, and 11 x 11 x 11 = 1,331,
        // printed with a thousands separator.
        assertSaid(out, "From 0, 60, 0 to 10, 70, 10: 11 x 11 x 11 (1,331 blocks)");
        assertSaid(out, "Owners: Alice");
        assertSaid(out, "pvp = deny");
        assertSaid(out, "by Alice");
        assertSaid(run("rg info shop"), "no flags set");
        assertSaid(run("rg info nope"), "No region named nope in world.");
        // The console has no location, so with no name given the region shows as ?.
        assertSaid(run("rg info"), "No region named ? in world.");
        assertSaid(run("tp Alice world 50 65 50", "as Alice rg info"), "You are not standing in a region.");
    }

    @Test
    void listShowsTenRegionsAPageSortedByName() {
        run("join Alice", "op Alice");
        // Creates eleven regions, a0 to a10. Each spans 6 blocks per side, for example 0..5 on x,
        // 60..65 on y and 0..5 on z.
        for (int i = 0; i < 11; i++) {
            run("as Alice rg pos1 " + i * 10 + " 60 0", "as Alice rg pos2 " + (i * 10 + 5) + " 65 5", "as Alice rg define a" + i);
        }
        List<String> first = run("rg list");
        // Sorting by name gives a0, a1, a10, a2 ... a9. At ten a page, a9 is the eleventh and
        // falls on page 2.
        assertSaid(first, "Regions in world (page 1 of 2)");
        assertEquals(10, first.stream().filter(line -> line.contains("| priority 0 | 6 x 6 x 6 | owners: Alice")).count());
        assertFalse(first.stream().anyMatch(line -> line.contains("- a9 ")));
        List<String> second = run("rg list 2");
        assertSaid(second, "(page 2 of 2)");
        assertSaid(second, "- a9 | priority 0");
        // Naming the world gives the same page as the default world.
        assertEquals(second, run("rg list world 2"));
        // A page number past the end shows the last page.
        assertSaid(run("rg list 7"), "(page 2 of 2)");
        assertSaid(run("rg list world_nether"), "There are no regions in world_nether.");
    }

    @Test
    void hereListsEveryRegionAtYourFeetWithYourRole() {
        homeAndShop();
        run("rg addmember shop Bob", "tp Bob world 7 65 7", "tp Alice world 7 65 7");
        List<String> bob = run("as Bob rg here");
        assertSaid(bob, "You are standing in 2 regions:");
        assertSaid(bob, "shop (priority 0) member");
        assertTrue(bob.stream().anyMatch(line -> line.strip().endsWith("home (priority 0)")), bob::toString);
        assertSaid(run("as Alice rg here"), "home (priority 0) owner");
        assertSaid(run("tp Bob world 50 65 50", "as Bob rg here"), "You are not standing in a region.");
        assertSaid(run("rg here"), "Only players can do this.");
    }

    @Test
    void nearSearchesTheRadiusAroundYou() {
        homeAndShop();
        run("tp Alice world 40 65 40");
        List<String> out = run("as Alice rg near 20");
        assertSaid(out, "Regions within 20 blocks:");
        assertSaid(out, "- shop |");
        assertFalse(out.stream().anyMatch(line -> line.contains("- home |")), out::toString);
        assertSaid(run("as Alice rg near"), "- home |");
        // The radius is capped at 512.
        assertSaid(run("as Alice rg near 5000"), "Regions within 512 blocks:");
        assertSaid(run("as Alice rg near 5"), "No regions near you.");
        // Adds forty one-block regions at x 30 to 69 along z 30, all within 100 blocks of Alice.
        for (int i = 0; i < 40; i++) {
            run("as Alice rg pos1 " + (30 + i) + " 60 30", "as Alice rg pos2 " + (30 + i) + " 60 30", "as Alice rg define n" + i);
        }
        out = run("as Alice rg near 100");
        // 42 regions are in range but only 40 are listed. The header, the 40 lines and the "and 2
        // more" line make 42.
        assertEquals(42, out.size());
        assertSaid(out, "... and 2 more.");
    }

    @Test
    void countAddsUpTheRegionsAndVolumeOwned() {
        homeAndShop();
        // home has 1,331 blocks and shop 16 x 11 x 16 = 2,816, so 4,147 in all.
        assertSaid(run("rg count Alice"), "Alice owns 2 regions, 4,147 blocks in all.");
        // Counting another player needs list.others; counting oneself does not.
        assertSaid(run("as Bob rg count Alice"), "You lack the permission shadowregions.list.others.");
        assertSaid(run("as Bob rg count Bob"), "Bob owns 0 regions, 0 blocks in all.");
        assertSaid(run("as Bob rg count"), "Bob owns 0 regions");
        // From the console without a name there is no player to count.
        assertSaid(run("rg count"), "Unknown or offline player: ?.");
    }

    @Test
    void overlapNamesTheWinnerAndSkipsParentPairs() {
        homeAndShop();
        // At the same priority 0, home is named the winner.
        assertSaid(run("rg overlap"), "home and shop: home wins (priority 0)");
        // Raising shop to priority 5 makes it the winner.
        assertSaid(run("rg setpriority shop 5", "rg overlap world"), "home and shop: shop wins (priority 5)");
        // Once home is shop's parent the pair is skipped, which leaves no overlaps to report.
        assertSaid(run("rg setparent shop home", "rg overlap"), "No overlapping regions in world.");
        assertSaid(run("rg overlap nowhere"), "Unknown world: nowhere.");
    }

    @Test
    void tpGoesToTheTeleportFlagOrAboveTheCentre() {
        homeAndShop();
        run("as Alice rg tp shop");
        // The teleport happens on the next tick, so its message appears in the tick's output.
        assertSaid(run("tick"), "[Alice] Teleported to shop.");
        Location at = server.server().player("Alice").getLocation();
        // With no teleport flag the target is above the centre, and (5 + 20) / 2 = 12.5 on both x
        // and z.
        assertEquals(12.5, at.getX());
        assertEquals(12.5, at.getZ());
        run("rg flag shop teleport world,100,70,-30", "rg flag shop teleport-message Welcome to <region>");
        run("as Alice rg tp shop");
        assertSaid(run("tick"), "[Alice] Welcome to shop");
        // The teleport flag sends the player to that exact location. The teleport-message flag
        // replaces the default text, with <region> filled in.
        assertEquals(new Location(server.server().world("world"), 100, 70, -30), server.server().player("Alice").getLocation());
        // Bob, who has no role in shop, needs teleport.all.
        assertSaid(run("as Bob rg tp shop"), "You lack the permission shadowregions.teleport.all.");
        assertSaid(run("as Alice rg tp nope"), "No region named nope in world.");
    }

    @Test
    void guiOpensTheMainMenuOrARegionsMenu() {
        homeAndShop();
        assertSaid(run("as Alice rg gui"), "[Alice] [menu] ShadowRegions");
        assertSaid(run("as Alice rg gui shop"), "[Alice] [menu] Region: shop");
        assertSaid(run("as Alice rg gui nope"), "No region named nope in world.");
    }
}
