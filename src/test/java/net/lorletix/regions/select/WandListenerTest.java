/*
 * Drives the selection wand by simulated clicks and by firing Bukkit interact and break events
 * directly. Each test then reads Alice's stored Selection to check its corners, polygon vertices
 * and world. The tests cover cuboid corners, the polygon point cap, permission and item checks,
 * and dropping a selection when clicks come from another world.
 */
package net.lorletix.regions.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.region.BlockVec;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

class WandListenerTest extends ServerTest {

    private Selection selection() {
        return core().selections().of(online("Alice"));
    }

    @Test
    void leftAndRightClicksSetTheCornersAndSneakLeftClickClears() {
        run("join Alice", "as Alice rg wand");
        assertSaid(run("use Alice left 1 60 1"), "[Alice] First corner set at 1, 60, 1.");
        List<String> out = run("use Alice right 5 65 5");
        assertSaid(out, "[Alice] Second corner set at 5, 65, 5.");
        // 1..5 by 60..65 by 1..5 counts both ends, so 5 x 6 x 5 = 150 blocks.
        assertSaid(out, "[Alice] Selection: 5 x 6 x 5 (150 blocks)");
        assertEquals(new BlockVec(1, 60, 1), selection().pos1());
        assertEquals(new BlockVec(5, 65, 5), selection().pos2());

        // A left click while sneaking clears both corners instead of setting the first.
        assertSaid(run("sneak Alice", "use Alice left 1 60 1"), "[Alice] Selection cleared.");
        assertNull(selection().pos1());
        assertNull(selection().pos2());
    }

    @Test
    void theWandClickAndBreakAreCancelledButAPlainAxeOrNoPermissionDoNothing() {
        run("join Alice", "as Alice rg wand");
        Block block = online("Alice").getWorld().getBlockAt(3, 60, 3);
        PlayerInteractEvent click = new PlayerInteractEvent(online("Alice"), Action.RIGHT_CLICK_BLOCK,
                online("Alice").getInventory().getItemInMainHand(), block, BlockFace.UP, EquipmentSlot.HAND);
        // The events are fired through the plugin manager so their cancelled flag can be read
        // afterwards; both the wand right-click and the break with the wand come back cancelled.
        Bukkit.getPluginManager().callEvent(click);
        assertTrue(click.isCancelled());
        BlockBreakEvent wandBreak = new BlockBreakEvent(block, online("Alice"));
        Bukkit.getPluginManager().callEvent(wandBreak);
        assertTrue(wandBreak.isCancelled());

        run("perm Alice shadowregions.wand false");
        // Without shadowregions.wand the click gives no output, and the break is not cancelled.
        assertEquals(List.of(), run("use Alice left 1 60 1"));
        BlockBreakEvent deniedBreak = new BlockBreakEvent(block, online("Alice"));
        Bukkit.getPluginManager().callEvent(deniedBreak);
        assertFalse(deniedBreak.isCancelled());

        run("perm Alice shadowregions.wand true", "hold Alice wooden_axe");
        // A plain wooden axe, held instead of the item from rg wand, is ignored even with the
        // permission.
        assertEquals(List.of(), run("use Alice left 1 60 1"));
        assertNull(selection().pos1());
    }

    @Test
    void polygonClicksAddAndRemoveVerticesUpToTheCap() throws Exception {
        // The cap is set before rg reload so that the three-point limit applies.
        config("selection.max-polygon-points", 3);
        run("rg reload", "join Alice", "as Alice rg wand", "as Alice rg sel poly", "use Alice right 0 60 0",
                "use Alice right 10 60 0");
        List<String> third = run("use Alice right 10 62 10");
        assertSaid(third, "[Alice] Point 3 added at 10, 10.");
        // The three points span x 0..10, y 60..62 and z 0..10, which gives 11 x 3 x 11.
        assertSaid(third, "[Alice] Selection: 11 x 3 x 11");
        // The clicked blocks and the edges between them belong to the area.
        assertTrue(selection().toArea().contains(10, 61, 5) && selection().toArea().contains(10, 62, 10));
        // A fourth point is refused, and the vertex count stays at the cap of 3.
        assertSaid(run("use Alice right 20 60 20"), "[Alice] A polygon can have at most 3 points.");
        assertEquals(3, selection().vertices().size());
        // A left click with no block removes the newest vertex and keeps the first two in order.
        assertSaid(run("use Alice left"), "[Alice] Last point removed, 2 left.");
        assertEquals(List.of(new BlockVec(0, 60, 0), new BlockVec(10, 60, 0)), selection().vertices());
    }

    @Test
    void aClickInAnotherWorldDropsTheOldCorners() {
        String changed = "[Alice] You changed world, so the points of your old selection were dropped.";
        run("join Alice", "as Alice rg wand", "use Alice left 1 60 1", "use Alice right 5 60 5", "tp Alice world_nether 0 64 0");
        // The selection belongs to world, so define run in world_nether finds none.
        assertSaid(run("perm Alice shadowregions.define", "as Alice rg define base"), "[Alice] You have no selection.");
        List<String> left = run("use Alice left 3 60 3");
        assertSaid(left, changed);
        assertSaid(left, "[Alice] First corner set at 3, 60, 3.");
        // The left click starts a fresh selection in world_nether with only the first corner set.
        assertNull(selection().pos2());
        assertEquals("world_nether", selection().world());

        List<String> right = run("tp Alice world 0 64 0", "use Alice right 3 60 3");
        assertSaid(right, changed);
        // The same drop happens on the way back, so the right click leaves the selection without a
        // first corner.
        assertSaid(right, "[Alice] The selection is not complete: set both corners.");
        assertNull(selection().pos1());

        // Setting a corner by command also drops a selection from another world.
        assertSaid(run("tp Alice world_nether 0 64 0", "as Alice rg pos1 1 40 1"), changed);
        List<String> after = run("use Alice right 6 45 6");
        assertSaid(after, "[Alice] Second corner set at 6, 45, 6.");
        // Both corners are now in world_nether, so no drop message appears.
        assertFalse(after.toString().contains(changed), after::toString);
        // Polygon mode also drops points on a change of world, while switching back to cuboid in
        // the same world does not.
        assertSaid(run("as Alice rg sel poly", "tp Alice world 0 64 0", "use Alice right 0 60 0"), changed);
        assertFalse(run("as Alice rg sel cuboid", "use Alice right 0 60 0").toString().contains(changed));
    }
}
