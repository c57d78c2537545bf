/*
 * Fires build and block-use events at Alice's home region and checks whether the protection
 * cancels them, or whether the blocks in the world changed. The tests cover membership, specific
 * flags that override the build rule, material allow and deny lists, and separate flags for
 * containers, doors and ender chests. They also cover trampling, buckets, blocked items, pistons
 * and dispensers across the region border, block drops, bucket fills, harvests and armor stands.
 * Flags set with no value are cleared, which returns that action to its default.
 */
package net.lorletix.regions.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerHarvestBlockEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class BuildListenerTest extends ServerTest {

    private StandinWorld world() {
        return server.server().world("world");
    }

    /** Alice owns home (0 60 0 to 10 70 10); Bob, no member, stands inside. */
    private void homeAndBob() {
        aliceHome();
        run("join Bob");
    }

    /**
     * Sets the block to the given material first, so the event targets it. It then fires a
     * main-hand right click on the top face and reports whether the event was cancelled.
     */
    private boolean rightClick(String player, Material type, int x, int y, int z) {
        world().setType(x, y, z, type);
        Block block = world().getBlockAt(x, y, z);
        return fire(new PlayerInteractEvent(online(player), Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP,
                EquipmentSlot.HAND)).isCancelled();
    }

    @Test
    void aNonMemberCannotBreakOrPlaceWhileAMemberCan() {
        homeAndBob();
        world().setType(5, 60, 5, Material.STONE);
        // Bob, who is not a member, is refused with a message naming the owner. The stone stays,
        // and the place at 6 60 6 leaves air.
        assertSaid(run("break Bob 5 60 5"), "[Bob] You cannot do that here: this area belongs to Alice.");
        run("place Bob 6 60 6 dirt");
        assertEquals(Material.STONE, world().getBlockAt(5, 60, 5).getType());
        assertEquals(Material.AIR, world().getBlockAt(6, 60, 6).getType());

        run("rg addmember home Bob", "break Bob 5 60 5", "place Bob 6 60 6 dirt");
        assertEquals(Material.AIR, world().getBlockAt(5, 60, 5).getType());
        assertEquals(Material.DIRT, world().getBlockAt(6, 60, 6).getType());

        // Once removed as a member, Bob can still place at 50 60 50, which lies outside the
        // region.
        run("rg removemember home Bob", "place Bob 50 60 50 dirt");
        assertEquals(Material.DIRT, world().getBlockAt(50, 60, 50).getType());
    }

    @Test
    void specificFlagsAndMaterialListsDecideBeforeTheBuildRule() {
        homeAndBob();
        world().setType(1, 60, 1, Material.STONE);
        world().setType(2, 60, 2, Material.DIRT);
        // `block-break` allow beats `build` deny, so the stone is broken.
        run("rg flag home build deny", "rg flag home block-break allow", "break Bob 1 60 1");
        assertEquals(Material.AIR, world().getBlockAt(1, 60, 1).getType());

        world().setType(1, 60, 1, Material.STONE);
        // With both flags cleared, `allow-block-break STONE` lets the non-member break stone but
        // not the dirt at 2 60 2.
        run("rg flag home block-break", "rg flag home build", "rg flag home allow-block-break STONE",
                "break Bob 1 60 1", "break Bob 2 60 2");
        assertEquals(Material.AIR, world().getBlockAt(1, 60, 1).getType());
        assertEquals(Material.DIRT, world().getBlockAt(2, 60, 2).getType());

        // A deny list applies even to a member: Bob, now a member, cannot place dirt but can place
        // stone.
        run("rg addmember home Bob", "rg flag home deny-block-place DIRT", "place Bob 3 60 3 dirt", "place Bob 4 60 4 stone");
        assertEquals(Material.AIR, world().getBlockAt(3, 60, 3).getType());
        assertEquals(Material.STONE, world().getBlockAt(4, 60, 4).getType());

        // The `allowed-blocks` list without DIRT and the `blocked-blocks` list with DIRT each stop
        // the dirt. With neither list set, it is placed.
        run("rg flag home deny-block-place", "rg flag home allowed-blocks STONE", "place Bob 3 60 3 dirt");
        assertEquals(Material.AIR, world().getBlockAt(3, 60, 3).getType());
        run("rg flag home allowed-blocks", "rg flag home blocked-blocks DIRT", "place Bob 3 60 3 dirt");
        assertEquals(Material.AIR, world().getBlockAt(3, 60, 3).getType());
        run("rg flag home blocked-blocks", "place Bob 3 60 3 dirt");
        assertEquals(Material.DIRT, world().getBlockAt(3, 60, 3).getType());
    }

    @Test
    void blockUsesAreGatedByTheirOwnFlags() {
        homeAndBob();
        // By default a non-member is stopped at a chest, a door and an ender chest, while the
        // owner opens the chest.
        assertTrue(rightClick("Bob", Material.CHEST, 2, 60, 2));
        assertTrue(rightClick("Bob", Material.OAK_DOOR, 3, 60, 3));
        assertTrue(rightClick("Bob", Material.ENDER_CHEST, 4, 60, 4));
        assertFalse(rightClick("Alice", Material.CHEST, 2, 60, 2));
        run("rg flag home chest-access allow", "rg flag home use allow", "rg flag home enderchest-access allow");
        assertFalse(rightClick("Bob", Material.CHEST, 2, 60, 2));
        assertFalse(rightClick("Bob", Material.OAK_DOOR, 3, 60, 3));
        assertFalse(rightClick("Bob", Material.ENDER_CHEST, 4, 60, 4));
        // With `use` cleared and `interact` denied, the door is refused again.
        run("rg flag home interact deny", "rg flag home use");
        assertTrue(rightClick("Bob", Material.OAK_DOOR, 3, 60, 3));

        world().setType(5, 60, 5, Material.FARMLAND);
        Block farmland = world().getBlockAt(5, 60, 5);
        // A PHYSICAL action on farmland is trampling; it goes through until `trample` is denied.
        assertFalse(fire(new PlayerInteractEvent(online("Bob"), Action.PHYSICAL, null, farmland, null)).isCancelled());
        run("rg flag home trample deny");
        assertTrue(fire(new PlayerInteractEvent(online("Bob"), Action.PHYSICAL, null, farmland, null)).isCancelled());

        Block water = world().getBlockAt(6, 60, 6);
        // Emptying a bucket inside the region is cancelled for the non-member with no flag set.
        assertTrue(fire(new PlayerBucketEmptyEvent(online("Bob"), water, water.getRelative(BlockFace.DOWN), BlockFace.UP,
                Material.WATER_BUCKET, new ItemStack(Material.WATER_BUCKET, 1), EquipmentSlot.HAND)).isCancelled());

        // A held item on the `blocked-items` list cancels even a right click in the air, with no
        // block involved.
        run("rg flag home blocked-items FLINT_AND_STEEL", "hold Bob flint_and_steel");
        assertTrue(fire(new PlayerInteractEvent(online("Bob"), Action.RIGHT_CLICK_AIR,
                online("Bob").getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND)).isCancelled());
    }

    @Test
    void pistonsAndDropsAreStoppedWhereDenied() {
        aliceHome();
        run("rg flag home pistons deny");
        Block outside = world().getBlockAt(11, 60, 5);
        Block pushed = world().getBlockAt(10, 60, 5);
        // A piston at 14 60 5 pushing the block at 13 60 5 acts wholly outside home, so it is not
        // cancelled. The piston at 11 60 5 pushing into 10 60 5 crosses the border and is
        // cancelled.
        assertFalse(fire(new BlockPistonExtendEvent(world().getBlockAt(14, 60, 5), List.of(world().getBlockAt(13, 60, 5)),
                BlockFace.WEST)).isCancelled());
        assertTrue(fire(new BlockPistonExtendEvent(outside, List.of(pushed), BlockFace.WEST)).isCancelled());

        // With `pistons` cleared, the `farm` protection domain still stops the push from outside.
        // A piston inside home pushing inside home is allowed.
        run("rg flag home nonplayer-protection-domains farm", "rg flag home pistons");
        assertTrue(fire(new BlockPistonExtendEvent(outside, List.of(pushed), BlockFace.WEST)).isCancelled());
        assertFalse(fire(new BlockPistonExtendEvent(world().getBlockAt(5, 60, 5), List.of(world().getBlockAt(4, 60, 5)),
                BlockFace.WEST)).isCancelled());

        // `block-drop` deny empties the drop list instead of cancelling the event.
        run("join Bob", "rg flag home block-drop deny");
        Block block = world().getBlockAt(5, 60, 5);
        List<Item> drops = new ArrayList<>(List.of((Item) world().spawn(EntityType.ITEM, block.getLocation())));
        BlockDropItemEvent drop = fire(new BlockDropItemEvent(block, block.getState(), online("Bob"), drops));
        assertTrue(drop.getItems().isEmpty());
        assertFalse(drop.isCancelled());
    }

    @Test
    void fillsHarvestsStandsRetractsAndDispensersFollowTheirFlags() {
        homeAndBob();
        Block water = world().getBlockAt(6, 60, 6);
        ArmorStand stand = (ArmorStand) world().spawn(EntityType.ARMOR_STAND, new Location(world(), 7, 60, 7));
        // A LinkedHashMap keeps the cases in a fixed order. Each supplier fires a fresh event on
        // every call, pairing the event with the flag that governs it; for example, a bucket fill
        // is judged by `block-break` and a harvest by `interact`.
        Map<String, Supplier<Cancellable>> cases = new LinkedHashMap<>();
        cases.put("block-break", () -> fire(new PlayerBucketFillEvent(online("Bob"), water)));
        cases.put("interact", () -> fire(new PlayerHarvestBlockEvent(online("Bob"), water)));
        cases.put("armor-stand-manipulate", () -> fire(new PlayerArmorStandManipulateEvent(online("Bob"), stand)));
        // Each case is cancelled for the non-member by default and allowed once its flag is set to
        // allow. The flag is then cleared, so the next case starts from defaults.
        for (Map.Entry<String, Supplier<Cancellable>> entry : cases.entrySet()) {
            assertTrue(entry.getValue().get().isCancelled(), entry.getKey());
            run("rg flag home " + entry.getKey() + " allow");
            assertFalse(entry.getValue().get().isCancelled(), entry.getKey());
            run("rg flag home " + entry.getKey());
        }

        run("rg flag home pistons deny");
        Block piston = world().getBlockAt(12, 60, 5);
        List<Block> pulled = List.of(world().getBlockAt(10, 60, 5));
        // A piston at 12 60 5 pulling a block from 10 60 5 is cancelled under `pistons` deny, and
        // also under the `farm` domain once `pistons` is cleared.
        assertTrue(fire(new BlockPistonRetractEvent(piston, pulled, BlockFace.WEST)).isCancelled());
        run("rg flag home pistons", "rg flag home nonplayer-protection-domains farm");
        assertTrue(fire(new BlockPistonRetractEvent(piston, pulled, BlockFace.WEST)).isCancelled());
        Block dispenser = world().getBlockAt(11, 60, 5);
        // The dispenser at 11 60 5 sits just outside home. Facing west it points into the region
        // and is cancelled; facing east, away from it, it is allowed.
        dispenser.setBlockData(Bukkit.createBlockData("dispenser[facing=west]"), false);
        assertTrue(fire(new BlockDispenseEvent(dispenser)).isCancelled());
        dispenser.setBlockData(Bukkit.createBlockData("dispenser[facing=east]"), false);
        assertFalse(fire(new BlockDispenseEvent(dispenser)).isCancelled());
    }
}
