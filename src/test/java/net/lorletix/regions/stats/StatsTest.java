/*
 * Tests per-region statistics. visitFar makes Alice enter far twice and place and break one block
 * there. rg stats then reports entries, visitors, time inside and block counts, keeps them over a
 * restart, and ranks regions when run from the console.
 */
package net.lorletix.regions.stats;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;

import org.junit.jupiter.api.Test;

class StatsTest extends ServerTest {

    /** Alice owns far (100..110), away from where players join, enters it twice and builds in it. */
    private void visitFar() {
        run("join Alice", "op Alice", "tick 5", "as Alice rg pos1 100 60 100", "as Alice rg pos2 110 70 110", "as Alice rg define far",
                "tp Alice world 150 65 150");
        assertSaid(run("rg stats far"), "No statistics for far yet.");
        run("walk Alice 105 65 105", "walk Alice 150 65 150", "walk Alice 105 65 105",
                "place Alice 105 61 105 STONE", "break Alice 105 61 105", "tick 40");
    }

    @Test
    void statsOfARegionCountEntriesVisitorsTimeAndBlocks() throws Exception {
        visitFar();
        List<String> out = run("rg stats far");
        assertSaid(out, "Statistics of far");
        assertSaid(out, "Entries: 2 | visitors: 1");
        assertSaid(out, "Time spent inside: 2s");
        assertSaid(out, "Blocks placed: 1 | broken: 1");
        assertSaid(out, "Last visit: ");
        // With no region named, a player gets the region they are standing in.
        assertSaid(run("tp Alice world 105 65 105", "as Alice rg stats"), "Statistics of far");
        assertSaid(run("rg stats nope"), "No region named nope in world.");
        restart();
        assertSaid(run("rg stats far"), "Blocks placed: 1 | broken: 1");
    }

    @Test
    void theConsoleGetsTheTopRegionsAndNothingWhenStatsAreOff() throws Exception {
        visitFar();
        run("as Alice rg pos1 200 60 200", "as Alice rg pos2 210 70 210", "as Alice rg define big", "walk Alice 205 65 205", "tick 80");
        List<String> out = run("rg stats");
        assertSaid(out, "Most visited regions:");
        // big has one entry but 4s inside and is listed before far, which has two entries and 2s,
        // so the ranking follows time inside.
        assertTrue(out.get(1).contains("big: 1 entries, 4s inside"), out::toString);
        assertTrue(out.get(2).contains("far: 2 entries, 2s inside"), out::toString);
        config("stats.enabled", false);
        run("rg reload");
        // Once stats.enabled is false and the config is reloaded, both the ranking and
        // single-region stats are refused.
        assertSaid(run("rg stats"), "Statistics are turned off.");
        assertSaid(run("rg stats far"), "Statistics are turned off.");
    }
}
