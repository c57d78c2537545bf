/*
 * Tests the admin subcommands reload, save, status, storage and debug by running console commands
 * and matching the printed lines. Saving runs as async work, so tests that check its result wait
 * with awaitAsync and run a tick before they read the output or the data files. After aliceHome,
 * one region is waiting to be saved, and several of the counts rely on that.
 */
package net.lorletix.regions.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;

import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTest {

    /** Runs the lines, waits for the async work and one tick, and returns everything printed meanwhile. */
    private List<String> runAndWait(String... lines) {
        // Recording the output size first lets the method return only the lines this call
        // produced.
        int start = server.output().size();
        run(lines);
        server.server().awaitAsync(5000);
        run("tick");
        // The wait and tick run twice, so work that the first tick hands back to async also
        // finishes before the output is sliced.
        server.server().awaitAsync(5000);
        run("tick");
        List<String> all = server.output();
        return all.subList(start, all.size());
    }

    @Test
    void reloadReadsConfigLanguagesAndPresetsAgain() throws Exception {
        aliceHome();
        write("plugins/ShadowRegions/presets/garden.yml", "config-version: 1\nname: Garden\ndescription: Flowers\nicon: POPPY\nflags:\n  pvp: deny\n");
        // Changing the "Nothing to save." text on disk lets the last save check prove that reload
        // read the language file again.
        write("plugins/ShadowRegions/lang/en_US.yml", read("plugins/ShadowRegions/lang/en_US.yml")
                .replace("<gray>Nothing to save.", "<gray>All saved already."));
        // The preset count includes the garden preset written above.
        assertSaid(run("rg reload"), "languages, 8 menus, 10 presets.");
        assertSaid(run("rg preset home garden", "rg info home"), "pvp = deny");
        run("rg save");
        // The first save runs async. Waiting for it empties the queue, so the second save reports
        // nothing to save in the rewritten wording.
        server.server().awaitAsync(5000);
        assertSaid(run("rg save"), "All saved already.");
    }

    @Test
    void saveWritesTheQueuedRegionsAndTheHistoryNow() throws Exception {
        aliceHome();
        run("rg flag home pvp deny");
        assertSaid(runAndWait("rg save"), "Saved 1 changes in ");
        // One save writes both files: the region file with the flag, and history.yml with the
        // flag-set entry.
        assertTrue(read("plugins/ShadowRegions/data/regions/world.yml").contains("pvp"));
        assertTrue(read("plugins/ShadowRegions/data/history.yml").contains("flag-set"));
        assertSaid(run("rg save"), "Nothing to save.");
    }

    @Test
    void statusReportsEveryPart() {
        aliceHome();
        List<String> out = run("rg status");
        assertSaid(out, "Storage: YAML (");
        assertSaid(out, "waiting to save: 1");
        assertSaid(out, "Regions: 1 in 1 worlds");
        assertSaid(out, "Flags in use: 0 of ");
        assertSaid(out, "Groups: Bukkit permissions");
        assertSaid(out, "Economy: Stand-in Economy");
        assertSaid(out, "Suite: ShadowEssentials installed");
        assertSaid(out, "PlaceholderAPI: active | dynmap: ");
        assertSaid(out, "Condition rules: 0, 0 active");
        assertSaid(out, "Blacklist: ");
        assertSaid(out, "block log: disabled");
        assertSaid(out, "Started in ");
    }

    @Test
    void storageStatusCountsRegionsAndTheQueue() {
        aliceHome();
        // Before saving, home is the one region waiting. After runAndWait the queue is empty.
        assertSaid(run("rg storage"), "| 1 regions | waiting to save: 1");
        runAndWait("rg save");
        assertSaid(run("rg storage status"), "| 1 regions | waiting to save: 0");
    }

    @Test
    void debugListsFlagUsageOrTheIndexOfEachWorld() {
        aliceHome();
        run("rg flag home pvp deny", "rg flag home tnt deny");
        List<String> flags = run("rg debug");
        assertSaid(flags, "Flags in use: 2 of ");
        assertSaid(flags, "- pvp x1");
        assertSaid(flags, "- tnt x1");
        assertSaid(run("rg debug index"), "world: 1 regions, ");
        // The index lists only worlds that hold regions, so world_nether, which has none, is
        // absent.
        assertFalse(run("rg debug index").stream().anyMatch(line -> line.contains("world_nether")));
    }
}
