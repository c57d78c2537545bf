/*
 * Checks the selection commands by running them as Alice and reading her Selection back from the
 * core's selection store, so each test compares both the chat reply and the stored corners. The
 * select helper makes Alice join without operator status and sets a cube from 0 60 0 to 10 70 10.
 * Most tests build on that cube, and the geometry tests chain their steps, so each expected area
 * follows from the one before.
 */
package net.lorletix.regions.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.PolygonArea;
import net.lorletix.regions.region.RegionType;
import net.lorletix.regions.select.Selection;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class SelectionCommandTest extends ServerTest {

    /**
     * Looks up Alice's selection on each call, so it reflects every command run so far.
     */
    private Selection selection() {
        return core().selections().of(online("Alice"));
    }

    /** Alice, not an operator, with the corners 0 60 0 and 10 70 10. */
    private void select() {
        run("join Alice", "as Alice rg pos1 0 60 0", "as Alice rg pos2 10 70 10");
    }

    /**
     * Compares only the minimum and maximum corners, both inclusive block positions.
     */
    private void assertArea(Area area, int x1, int y1, int z1, int x2, int y2, int z2) {
        assertEquals(new BlockVec(x1, y1, z1), area.min());
        assertEquals(new BlockVec(x2, y2, z2), area.max());
    }

    @Test
    void wandCommandGivesTheTaggedWand() {
        run("join Alice");
        assertSaid(run("as Alice rg wand"), "[Alice] You got the region wand.");
        ItemStack wand = online("Alice").getInventory().getItemInMainHand();
        assertEquals(Material.WOODEN_AXE, wand.getType());
        // The store must recognise the very item it handed out, not just any wooden axe.
        assertTrue(core().selections().isWand(wand));
    }

    @Test
    void posCommandsUseTheBlockPositionOrTheGivenCoordinates() {
        run("join Alice", "tp Alice world 4.5 64 -2.5");
        // With no coordinates, the player's block position is used: 4.5 floors to 4 and -2.5
        // floors to -3.
        assertSaid(run("as Alice rg pos1"), "[Alice] First corner set at 4, 64, -3.");
        List<String> out = run("as Alice rg pos2 10 70 10");
        assertSaid(out, "[Alice] Second corner set at 10, 70, 10.");
        // Once both corners are set, the size is printed: x 4..10 is 7, y 64..70 is 7, z -3..10 is
        // 14, and 7 x 7 x 14 = 686.
        assertSaid(out, "[Alice] Selection: 7 x 7 x 14 (686 blocks)");
        assertEquals(new BlockVec(10, 70, 10), selection().pos2());
        // A bad coordinate is refused, and the first corner keeps its old value.
        assertSaid(run("as Alice rg pos1 a b c"), "[Alice] Not a valid number or duration: a.");
        assertEquals(new BlockVec(4, 64, -3), selection().pos1());
    }

    @Test
    void selWordsChooseTheShape() {
        select();
        // poly and polygon are the same toggle: the first call turns polygon mode on, and the
        // second turns it off again.
        assertSaid(run("as Alice rg sel poly"), "[Alice] Polygon mode on");
        assertEquals(RegionType.POLYGON, selection().mode());
        assertSaid(run("as Alice rg sel polygon"), "[Alice] Polygon mode off: back to a cuboid.");
        assertEquals(RegionType.CUBOID, selection().mode());
        // Alias words set a shape directly; each pair is the word typed and the shape name shown
        // in the reply.
        String[][] words = {{"sfera", "sphere"}, {"cyl", "cylinder"}, {"cubo", "cuboid"}};
        for (String[] word : words) {
            assertSaid(run("as Alice rg sel " + word[0]), "[Alice] Selection shape: " + word[1] + ".");
        }
        // sel mode steps to the next shape: from cuboid it goes to polygon, then to sphere.
        assertSaid(run("as Alice rg sel mode"), "[Alice] Selection shape: polygon.");
        assertSaid(run("as Alice rg sel mode"), "[Alice] Selection shape: sphere.");
        assertEquals(RegionType.SPHERE, selection().mode());
    }

    @Test
    void selAndSizeShowTheSelection() {
        select();
        // 0..10 inclusive on each axis gives 11 x 11 x 11 = 1,331 blocks, printed with a thousands
        // separator.
        String info = "[Alice] Selection in world: from 0, 60, 0 to 10, 70, 10, 1,331 blocks.";
        List<String> sel = run("as Alice rg sel");
        assertSaid(sel, info);
        assertSaid(sel, "[Alice] Selection: 11 x 11 x 11 (1,331 blocks)");
        // An unknown word falls back to the plain report, and size prints only the info line.
        assertSaid(run("as Alice rg sel whatever"), info);
        assertEquals(List.of(info), run("as Alice rg size"));
    }

    @Test
    void selClearEmptiesTheSelectionAndStopsThePreview() {
        select();
        // The preview is started so that clearing can be shown to stop it.
        run("as Alice rg show");
        assertTrue(core().preview().isWatching(online("Alice")));
        assertSaid(run("as Alice rg sel clear"), "[Alice] Selection cleared.");
        assertNull(selection().toArea());
        assertFalse(core().preview().isWatching(online("Alice")));
        assertSaid(run("as Alice rg size"), "[Alice] You have no selection.");
    }

    @Test
    void expandAndContractMoveOneFaceOfTheSelection() {
        select();
        // North lowers the minimum z by 5, from 0 to -5, so the z span becomes 16.
        assertSaid(run("as Alice rg expand 5 north"), "[Alice] Selection grown by 5 north: now 11 x 11 x 16.");
        assertArea(selection().toArea(), 0, 60, -5, 10, 70, 10);
        // Up lowers the maximum y from 70 to 68, leaving 9 blocks of height.
        assertSaid(run("as Alice rg contract 2 up"), "[Alice] Selection shrunk by 2 up: now 11 x 9 x 16.");
        assertArea(selection().toArea(), 0, 60, -5, 10, 68, 10);
        // With no direction the selection grows south, raising the maximum z from 10 to 13; only a
        // fragment of the reply is checked.
        assertSaid(run("as Alice rg expand 3"), "[Alice] Selection grown by 3 south");
        assertArea(selection().toArea(), 0, 60, -5, 10, 68, 13);
        // vert stretches y to the world's limits, -64 and 319 here, and keeps x and z.
        assertSaid(run("as Alice rg expand vert"), "[Alice] Selection now reaches from y -64 to 319.");
        assertArea(selection().toArea(), 0, -64, -5, 10, 319, 13);

        assertSaid(run("as Alice rg expand 5 sideways"), "[Alice] Unknown direction sideways.");
        // Shrinking the x span of 11 by 999 would leave nothing, so it is refused and the area
        // stays as it was.
        assertSaid(run("as Alice rg contract 999 east"), "[Alice] The selection cannot get that small.");
        assertArea(selection().toArea(), 0, -64, -5, 10, 319, 13);
        // A triangle 10 blocks wide on x shows that the same refusal applies to polygon areas.
        selection().setArea(new PolygonArea(List.of(new BlockVec(0, 60, 0), new BlockVec(10, 60, 0), new BlockVec(5, 60, 10)), 60, 70));
        assertSaid(run("as Alice rg contract 20 east"), "[Alice] The selection cannot get that small.");
    }

    @Test
    void shiftMovesTheWholeSelection() {
        select();
        // Shifting adds the distance to both corners, so x 0..10 becomes 3..13 and the size stays
        // 11.
        assertSaid(run("as Alice rg shift 3 east"), "[Alice] Selection moved 3 east.");
        assertArea(selection().toArea(), 3, 60, 0, 13, 70, 10);
        assertSaid(run("as Alice rg shift 2 down"), "[Alice] Selection moved 2 down.");
        assertArea(selection().toArea(), 3, 58, 0, 13, 68, 10);
        assertSaid(run("as Alice rg shift 3 sideways"), "[Alice] Unknown direction sideways.");
    }

    @Test
    void selectLoadsARegionIntoTheSelection() {
        aliceHome();
        // The stray first corner at 50 50 50 is replaced by the whole area of the region.
        run("as Alice rg pos1 50 50 50");
        assertSaid(run("as Alice rg select home"), "[Alice] Selected the area of home.");
        assertArea(selection().toArea(), 0, 60, 0, 10, 70, 10);
        assertSaid(run("as Alice rg select nosuch"), "[Alice] No region named nosuch in world.");
    }

    @Test
    void showTogglesTheLivePreview() throws Exception {
        aliceHome();
        // aliceHome leaves Alice with a selection, so show without a name outlines it, and a
        // second call hides it.
        assertSaid(run("as Alice rg show"), "[Alice] Showing the outline of selection.");
        assertSaid(run("as Alice rg show"), "[Alice] Outline hidden.");
        assertFalse(core().preview().isWatching(online("Alice")));
        assertSaid(run("as Alice rg show home"), "[Alice] Showing the outline of home.");
        assertEquals("home", core().preview().watchOf(online("Alice")).label());
        // Naming a region again keeps it shown rather than toggling it off.
        assertSaid(run("as Alice rg show home"), "[Alice] Showing the outline of home.");

        // The setting is only read again on reload, so the reload must come before the disabled
        // check.
        config("preview.enabled", false);
        run("rg reload");
        assertSaid(run("as Alice rg show"), "[Alice] Outlines are disabled on this server.");
    }

    @Test
    void selectionErrorsComeInOrder() throws Exception {
        run("join Alice", "as Alice rg sel poly");
        // In polygon mode with no points, the polygon error comes before the plain no-selection
        // message; switching back to cuboid gives that message.
        assertSaid(run("as Alice rg size"), "[Alice] A polygon needs at least 3 points.");
        run("as Alice rg sel poly");
        assertSaid(run("as Alice rg size"), "[Alice] You have no selection.");
        run("as Alice rg pos2 10 70 10");
        // One corner alone reports an incomplete selection.
        assertSaid(run("as Alice rg sel"), "[Alice] The selection is not complete: set both corners.");

        config("selection.max-volume", 1000);
        run("rg reload", "as Alice rg pos1 0 60 0");
        // With pos1 set, the cube is 1,331 blocks, above the reloaded limit of 1,000; the bypass
        // permission below lifts the limit.
        assertSaid(run("as Alice rg size"), "[Alice] The selection has 1,331 blocks; the limit is 1,000.");
        run("perm Alice shadowregions.limits.bypass");
        assertSaid(run("as Alice rg size"), "[Alice] Selection in world: from 0, 60, 0 to 10, 70, 10, 1,331 blocks.");
    }
}
