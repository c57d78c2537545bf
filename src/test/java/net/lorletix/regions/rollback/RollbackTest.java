/*
 * Tests the block log behind rg rollback and rg inspect, with rollback.enabled switched on.
 * changes() makes three logged block changes in home, and the tests roll them back, list them,
 * turn the log off, and age the entries by rewriting the log file on disk. A rollback asks for
 * confirmation unless -f is given, and a confirmed one finishes only on the next server tick.
 */
package net.lorletix.regions.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.Standin;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class RollbackTest extends ServerTest {

    @Override
    protected void prepare() throws Exception {
        // withTheLogOffBothAreRefused shows that once the config is reset and reloaded, both
        // commands refuse to run.
        config("rollback.enabled", true);
    }

    private StandinWorld world() {
        return server.server().world("world");
    }

    /** In home, Alice breaks the grass at 4 61 4 and puts stone there, then dirt at 5 61 4; Bob is online. */
    private void changes() {
        aliceHome();
        world().getBlockAt(4, 61, 4).setType(Material.GRASS_BLOCK);
        // Yields three logged changes: grass_block to air and air to stone at 4 61 4, then air to
        // dirt at 5 61 4.
        run("join Bob", "break Alice 4 61 4", "place Alice 4 61 4 STONE", "place Alice 5 61 4 DIRT");
    }

    @Test
    void rollbackAsksFirstThenRestoresTheOldestStateOfEachBlock() {
        changes();
        List<String> ask = run("rg rollback home");
        // Without a duration the window is 1h, and without -f nothing is changed yet, so the stone
        // is still there.
        assertSaid(ask, "Undo 3 block changes in home from the last 1h?");
        assertSaid(ask, "[Confirm]   [Cancel]");
        assertEquals(Material.STONE, world().getBlockAt(4, 61, 4).getType());
        assertSaid(run("rg rollback home -cancel"), "Rollback cancelled.");
        List<String> byBob = run("rg rollback home 2h Bob");
        // Bob made none of the changes, so filtering by him finds nothing, and the reply tells
        // this apart from an empty window.
        assertSaid(byBob, "No block changes in home in the last 2h.");
        assertSaid(byBob, "Others changed blocks in that time, but not Bob.");
        assertSaid(run("rg rollback home soon"), "Not a valid number or duration: soon.");
        // The rollback permission alone is not enough, because the command also checks a redefine
        // permission.
        assertSaid(run("perm Bob shadowregions.rollback", "as Bob rg rollback home 1h -f"), "You lack the permission shadowregions.redefine.*.");
        run("rg rollback home 1h Alice -f");
        assertSaid(run("tick"), "Rollback of home done: 3 blocks restored, 0 skipped.");
        // Each block goes back to its oldest logged state: 4 61 4 passes its stone and air entries
        // back to grass_block, and 5 61 4 goes back to air.
        assertEquals(Material.GRASS_BLOCK, world().getBlockAt(4, 61, 4).getType());
        assertEquals(Material.AIR, world().getBlockAt(5, 61, 4).getType());
        assertSaid(run("rg history home"), "rollback by CONSOLE 3 blocks restored");
        // Rolled-back changes are not offered again, and after the rename the log is found under
        // the new name, so only the new dirt counts.
        assertSaid(run("rg rollback home"), "No block changes in home in the last 1h.");
        run("as Alice rg rename home home-fields", "place Alice 6 61 4 DIRT");
        assertSaid(run("rg rollback home-fields"), "Undo 1 block changes in home-fields from the last 1h?");
    }

    @Test
    void inspectListsTheNewestChangesAlsoAfterARestart() throws Exception {
        changes();
        run("tp Alice world 4 65 4");
        List<String> out = run("as Alice rg inspect");
        assertSaid(out, "Latest block changes in home:");
        assertSaid(out, "| Alice | 4,61,4 | grass_block -> air");
        assertSaid(out, "| Alice | 5,61,4 | air -> dirt");
        assertSaid(out, "Showing 3 of 3 logged changes");
        assertSaid(out, "To undo them all: /rg rollback home 1h");
        // After the restart the log is read back from disk, and the old 4 61 4 entry still shows.
        restart();
        run("join Alice", "op Alice");
        assertSaid(run("as Alice rg inspect home"), "| Alice | 4,61,4 | air -> stone");
        assertSaid(run("rg inspect home"), "Only players can do this.");
        assertSaid(run("as Alice rg inspect nope"), "No region named nope in world.");
    }

    @Test
    void withTheLogOffBothAreRefused() throws Exception {
        changes();
        config();
        run("rg reload");
        assertSaid(run("rg rollback home 1h -f"), "The block log is turned off (rollback.enabled in config.yml).");
        assertSaid(run("as Alice rg inspect home"), "The block log is turned off");
        assertEquals(Material.DIRT, world().getBlockAt(5, 61, 4).getType());
    }

    @Test
    void anEmptyWindowSuggestsOneReachingTheNewestChangeAndTooOldChangesAreDropped() throws Exception {
        changes();
        server.stop();
        File file = new File(dir, "plugins/ShadowRegions/data/blocklog.txt");
        List<String> lines = Files.readAllLines(file.toPath());
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            long age = i == 0 ? 8 * 86_400_000L : (5 * 60 + 20) * 60_000L;
            log.append(System.currentTimeMillis() - age).append(lines.get(i).substring(lines.get(i).indexOf('|'))).append('\n');
        }
        Files.writeString(file.toPath(), log);
        server = Standin.start(dir);
        List<String> out = run("rg rollback home");
        assertSaid(out, "No block changes in home in the last 1h.");
        // The 8-day entry is dropped on load, leaving two. The newest of them, 5h 20m old, falls
        // outside 1h, and the suggestion is 6h, the next whole hour past it.
        assertSaid(out, "The log holds 2 older changes; the newest is 5h 20m");
        assertSaid(out, "Try: /rg rollback home 6h");
        run("rg rollback home 6h -f");
        assertSaid(run("tick"), "2 blocks restored, 0 skipped.");
        // With the grass_block-to-air entry gone, the oldest state left for 4 61 4 is air.
        assertEquals(Material.AIR, world().getBlockAt(4, 61, 4).getType());
    }
}
