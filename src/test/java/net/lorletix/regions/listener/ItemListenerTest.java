/*
 * Checks how flags on Alice's home region govern item drops and pickups, durability, beds, respawn
 * anchors, commands, WorldEdit and chat. Item and interaction checks fire a Bukkit event and read
 * its cancelled state. Command, WorldEdit and chat checks run text commands through run and
 * inspect the returned lines, where a line starting with [Bob] is one Bob was sent.
 */
package net.lorletix.regions.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinEntity;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ItemListenerTest extends ServerTest {

    private StandinWorld world() {
        return server.server().world("world");
    }

    /**
     * Gives the spawned item a stack of one diamond by setting the itemStack field through
     * StandinEntity.of, so drop and pickup events have something to carry.
     */
    private Item item(int x, int y, int z) {
        Item item = (Item) world().spawn(EntityType.ITEM, new Location(world(), x, y, z));
        StandinEntity.of(item).itemStack = new ItemStack(Material.DIAMOND, 1);
        return item;
    }

    @Test
    void dropPickupDurabilitySleepAndAnchorsFollowTheirFlags() {
        aliceHome();
        run("join Bob", "rg flag home item-drop deny", "rg flag home item-pickup deny", "rg flag home item-durability deny",
                "rg flag home sleep deny", "rg flag home respawn-anchors deny");
        // Bob has just joined at x=0 inside home as a non-member, so dropping at 1, 64, 1 is
        // cancelled and he is told the owner.
        assertTrue(fire(new PlayerDropItemEvent(online("Bob"), item(1, 64, 1))).isCancelled());
        assertSaid(online("Bob").messages(), "You cannot do that here: this area belongs to Alice.");
        assertTrue(fire(new EntityPickupItemEvent(online("Bob"), item(1, 64, 1), 0)).isCancelled());
        // A pickup of an item at 30, 64, 30, outside home, passes.
        assertFalse(fire(new EntityPickupItemEvent(online("Bob"), item(30, 64, 30), 0)).isCancelled());
        LivingEntity zombie = (LivingEntity) world().spawn(EntityType.ZOMBIE, new Location(world(), 1, 64, 1));
        // A zombie picking up inside home is not cancelled; only players are held by item-pickup
        // here.
        assertFalse(fire(new EntityPickupItemEvent(zombie, item(1, 64, 1), 0)).isCancelled());
        // The damage event carries no location, so the check rests on where Bob stands, inside
        // home.
        assertTrue(fire(new PlayerItemDamageEvent(online("Bob"), new ItemStack(Material.IRON_SWORD, 1), 1)).isCancelled());
        world().setType(2, 60, 2, Material.RED_BED);
        assertTrue(fire(new PlayerBedEnterEvent(online("Bob"), world().getBlockAt(2, 60, 2),
                PlayerBedEnterEvent.BedEnterResult.OK)).isCancelled());
        world().setType(3, 60, 3, Material.RESPAWN_ANCHOR);
        Block anchor = world().getBlockAt(3, 60, 3);
        // Right-clicking a respawn anchor with an empty hand, given as a null item, is cancelled
        // by respawn-anchors.
        assertTrue(fire(new PlayerInteractEvent(online("Bob"), Action.RIGHT_CLICK_BLOCK, null, anchor, BlockFace.UP,
                EquipmentSlot.HAND)).isCancelled());
    }

    @Test
    void blockedAndAllowedCommandsAreMatchedThroughAliasesAndArguments() {
        aliceHome();
        // blocked-cmds takes a comma list; each entry is a command label with optional leading
        // arguments.
        run("join Bob", "rg flag home blocked-cmds region help,rg list");
        assertSaid(run("as Bob rg help"), "[Bob] You cannot use that command here.");
        // sr list is refused through the rg list entry, so aliases of a blocked label count.
        assertSaid(run("as Bob sr list"), "[Bob] You cannot use that command here.");
        // rg helper is not refused, so arguments match as whole words, not as a text prefix.
        assertFalse(run("as Bob rg helper").stream().anyMatch(line -> line.contains("cannot use that command")));

        // Clearing blocked-cmds and setting allowed-cmds turns the list into the only commands Bob
        // may run inside.
        run("rg flag home blocked-cmds", "rg flag home allowed-cmds shadowregions:rg wand");
        // rg list is not on the allowed list, so it is refused.
        assertSaid(run("as Bob rg list"), "[Bob] You cannot use that command here.");
        // regions wand passes against shadowregions:rg wand, matched across the namespace and the
        // alias.
        assertFalse(run("as Bob regions wand").stream().anyMatch(line -> line.contains("cannot use that command")));
        // At 30, 64, 30 outside home the allowed list no longer applies.
        assertFalse(run("walk Bob 30 64 30", "as Bob rg list").stream().anyMatch(line -> line.contains("cannot use")));
    }

    @Test
    void worldEditIsRefusedAtTheDeniedPlaceOrOverADeniedSelection() {
        aliceHome();
        run("join Bob", "walk Bob 30 64 30", "rg flag home worldedit deny");
        // Bob stands at 30, 64, 30 outside home, so //pos1 passes even though worldedit is denied.
        assertFalse(run("as Bob //pos1").stream().anyMatch(line -> line.contains("WorldEdit cannot")));
        // The cuboid from 5, 60, 5 to 15, 65, 15 overlaps home.
        run("we Bob cuboid 5 60 5 15 65 15");
        // //set is refused because the selection reaches into home, although Bob is outside.
        assertSaid(run("as Bob //set stone"), "[Bob] WorldEdit cannot be used here.");
        assertSaid(run("as Bob we clear"), "[Bob] WorldEdit cannot be used here.");
        // Commands that are not WorldEdit are not affected by the worldedit flag.
        assertFalse(run("as Bob rg list").stream().anyMatch(line -> line.contains("WorldEdit cannot")));
        run("we Bob cuboid 20 60 20 25 65 25");
        // With a selection from 20 to 25 clear of home, we clear succeeds.
        assertSaid(run("as Bob we clear"), "[Bob] Selection cleared.");
        // Standing inside home at 5, 64, 5 refuses //set even though the selection is outside.
        assertSaid(run("walk Bob 5 64 5", "as Bob //set stone"), "[Bob] WorldEdit cannot be used here.");
    }

    @Test
    void chatFlagsSilenceDeafenAndDecorateThePlayersInside() {
        aliceHome();
        // Carl stands outside home; tick 20 lets the server run so each player's region is known
        // before anyone chats.
        run("join Bob", "join Carl", "walk Carl 30 64 30", "rg flag home chat-send deny", "tick 20");
        // Bob inside home gets only the refusal, and no other line is sent to anyone.
        assertEquals(List.of("[Bob] You cannot chat from here."), run("chat Bob hello"));
        // Carl outside can still chat, and Bob inside still receives it.
        assertSaid(run("chat Carl hi"), "[Bob] <Carl> hi");

        // chat-receive deny stops delivery to players inside, and chat-prefix tags senders inside;
        // the gold tag shows as plain [Home] in the output.
        run("rg flag home chat-send", "rg flag home chat-receive deny", "rg flag home chat-prefix <gold>[Home]", "tick 20");
        List<String> out = run("chat Bob hello");
        assertSaid(out, "[Carl] [Home]<Bob> hello");
        // Neither Bob nor Alice receives the line.
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[Bob]") || line.startsWith("[Alice]")), out::toString);
        // Once Bob is outside he hears his own message, with no prefix.
        assertSaid(run("walk Bob 30 64 30", "chat Bob bye"), "[Bob] <Bob> bye");
    }
}
