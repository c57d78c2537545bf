/*
 * Tests the item blacklist. It writes a blacklist.yml with default and per-world rules before the
 * server starts, then drives place, break, use, drop and pickup through console commands and fired
 * events. Each test checks the world, the messages and the log that the configured actions
 * produce. The nether rule applies only after a teleport there, so the same action can pass in one
 * world and kick in another.
 */
package net.lorletix.regions.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinEntity;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class BlacklistListenerTest extends ServerTest {

    @Override
    protected void prepare() throws Exception {
        // Each entry lists items, the triggers under "on" and the actions to take. The key "on" is
        // quoted because YAML 1.1 parsers read a bare on as a boolean. The name "gold block", with
        // a space, is checked below to match GOLD_BLOCK.
        write("plugins/ShadowRegions/blacklist.yml", """
            config-version: 1
            enabled: true
            default:
              - items: [BEDROCK]
                "on": [piazza, break]
                actions: [deny, notify]
              - items: [DIAMOND, "gold block"]
                "on": [drop]
                actions: [tell]
                message: "<red>Keep your <item>"
              - items: [CHEST]
                "on": [interact, pickup]
                actions: [deny, log]
            worlds:
              world_nether:
                - items: ["*"]
                  "on": [use]
                  actions: [kick]
            """);
    }

    private StandinWorld world() {
        return server.server().world("world");
    }

    @Test
    void aDeniedPlaceIsUndoneToldAndReportedOnceWithinTwoSeconds() {
        // Alice holds the notify permission, so the notify action reaches her while Bob gets the
        // deny message.
        run("join Alice", "join Bob", "perm Alice shadowregions.notify");
        List<String> out = run("place Bob 5 60 5 bedrock");
        // The denied place is rolled back, which leaves air.
        assertEquals(Material.AIR, world().getBlockAt(5, 60, 5).getType());
        assertSaid(out, "[Bob] You cannot use BEDROCK here.");
        assertSaid(out, "[Alice] Bob tried to place BEDROCK.");
        // A repeat within the two-second window prints nothing at all, yet the block is still
        // removed, so only the messages are throttled.
        assertEquals(List.of(), run("place Bob 5 60 5 bedrock"));
        assertEquals(Material.AIR, world().getBlockAt(5, 60, 5).getType());
        // Stone matches no rule, which shows that the spot itself is not blocked.
        run("place Bob 5 60 5 stone");
        assertEquals(Material.STONE, world().getBlockAt(5, 60, 5).getType());

        // The bypass permission skips the rules, so the bedrock stays.
        run("perm Bob shadowregions.blacklist.bypass", "place Bob 6 60 6 bedrock");
        assertEquals(Material.BEDROCK, world().getBlockAt(6, 60, 6).getType());
    }

    @Test
    void tellOnlyWarnsAndWorldRulesApplyInTheirWorld() {
        run("join Bob");
        Item diamond = (Item) world().spawn(EntityType.ITEM, online("Bob").getLocation());
        StandinEntity.of(diamond).itemStack = new ItemStack(Material.DIAMOND, 1);
        // The tell action only messages the player, and the drop event is not cancelled.
        assertFalse(fire(new PlayerDropItemEvent(online("Bob"), diamond)).isCancelled());
        assertSaid(online("Bob").messages(), "Keep your DIAMOND");
        StandinEntity.of(diamond).itemStack = new ItemStack(Material.GOLD_BLOCK, 1);
        assertFalse(fire(new PlayerDropItemEvent(online("Bob"), diamond)).isCancelled());
        assertSaid(online("Bob").messages(), "Keep your GOLD_BLOCK");

        // In the default world the nether wildcard rule does not apply, so using a stick leaves
        // Bob online.
        run("hold Bob stick", "use Bob right", "tick");
        assertTrue(online("Bob").isOnline());
        assertSaid(run("tp Bob world_nether 0 64 0", "use Bob right", "tick"), "[Bob] [kick] You were kicked for using STICK.");
        // After the kick, online returns null for Bob.
        assertNull(online("Bob"));
    }

    @Test
    void breakInteractAndPickupAreCheckedAndLogged() {
        // The list collects log entries from here on. The bedrock break is denied without a log
        // action, so only the chest rule's interact and pickup entries appear at the end.
        List<String> log = logged();
        run("join Bob");
        world().setType(1, 60, 1, Material.BEDROCK);
        world().setType(2, 60, 2, Material.CHEST);
        assertSaid(run("break Bob 1 60 1"), "[Bob] You cannot use BEDROCK here.");
        assertEquals(Material.BEDROCK, world().getBlockAt(1, 60, 1).getType());
        assertSaid(run("use Bob right 2 60 2"), "[Bob] You cannot use CHEST here.");
        Item chest = (Item) world().spawn(EntityType.ITEM, online("Bob").getLocation());
        StandinEntity.of(chest).itemStack = new ItemStack(Material.CHEST, 1);
        // Pickup is a trigger of the chest rule, and that rule denies, so the event comes back
        // cancelled.
        assertTrue(fire(new EntityPickupItemEvent(online("Bob"), chest, 0)).isCancelled());
        assertEquals(List.of("[blacklist] Bob interact CHEST", "[blacklist] Bob pickup CHEST"), log);
    }
}
