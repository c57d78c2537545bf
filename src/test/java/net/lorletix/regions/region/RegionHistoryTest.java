/*
 * Checks region history and undo through commands. redefineHome replaces Alice's home with a box
 * from 0 60 0 to the given corner. The tests then undo those changes one at a time and read the
 * history, which lists the newest entries first.
 */
package net.lorletix.regions.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;

import org.junit.jupiter.api.Test;

class RegionHistoryTest extends ServerTest {

    /**
     * Sets both corners and redefines home, so redefineHome(4) gives 5 x 5 x 5 = 125 blocks and
     * redefineHome(6) gives 7 x 5 x 7 = 245.
     */
    private void redefineHome(int max) {
        run("as Alice rg pos1 0 60 0", "as Alice rg pos2 " + max + " 64 " + max, "as Alice rg redefine home");
    }

    @Test
    void undoPutsBackTheAreaOfYourLastRedefinesOneByOne() {
        aliceHome();
        run("join Bob");
        assertSaid(run("as Alice rg undo"), "You have nothing to undo.");
        redefineHome(4);
        redefineHome(6);
        // Undo is kept per player, so Bob has nothing to undo although Alice has two changes.
        assertSaid(run("as Bob rg undo"), "You have nothing to undo.");
        // Alice's first undo takes the 245-block shape back to 125, and the second takes it back
        // to the original 11 x 11 x 11 = 1331.
        assertSaid(run("as Alice rg undo"), "Last change to home undone.");
        assertEquals(125, region("world", "home").area().volume());
        run("as Alice rg undo");
        assertEquals(1331, region("world", "home").area().volume());
        assertSaid(run("as Alice rg undo"), "You have nothing to undo.");
        assertSaid(run("rg history home"), "undo by Alice undone");
        assertSaid(run("rg undo"), "Only players can do this.");
        redefineHome(4);
        // Rejoining empties Alice's undo list, even right after a redefine.
        run("quit Alice", "join Alice");
        assertSaid(run("as Alice rg undo"), "You have nothing to undo.");
    }

    @Test
    void historyShowsTheFifteenNewestChangesFirst() {
        aliceHome();
        run("join Bob");
        for (int i = 1; i <= 16; i++) {
            run("rg flag home greeting hello" + i);
        }
        run("rg addmember home Bob");
        List<String> out = run("rg history home");
        assertSaid(out, "History of home:");
        // The creation, 16 flag changes and one member change make 18 entries, but the output is a
        // heading plus fifteen lines, newest first, so the creation line is cut.
        assertEquals(16, out.size());
        assertTrue(out.get(1).contains("member added by CONSOLE"), out::toString);
        assertTrue(out.get(2).contains("flag set by CONSOLE greeting = hello16"), out::toString);
        assertFalse(out.stream().anyMatch(line -> line.contains("created by Alice")), out::toString);
        assertSaid(run("rg history nope"), "No region named nope in world.");
        assertSaid(run("as Bob rg history home"), "You lack the permission shadowregions.history.");
    }
}
