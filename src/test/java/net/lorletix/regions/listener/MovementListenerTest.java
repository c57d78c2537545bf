/*
 * Checks the entry and exit rules of Alice's home region against walking, teleports, ender pearls,
 * chorus fruit, respawns and riding. Most checks move Bob through run commands and then read his
 * block x to see whether the move stood or was undone. Pearl, respawn and vehicle checks fire
 * Bukkit events directly and read the event or the entity afterwards.
 */
package net.lorletix.regions.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinPlayer;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.junit.jupiter.api.Test;

class MovementListenerTest extends ServerTest {

    private StandinWorld world() {
        return server.server().world("world");
    }

    private Location at(double x, double y, double z) {
        return new Location(world(), x, y, z);
    }

    /**
     * Block x alone tells the positions apart, because the tests only compare points such as 0, 5,
     * 11 and 30 on that axis.
     */
    private int blockX(String player) {
        return online(player).getLocation().getBlockX();
    }

    @Test
    void entryDeniedKeepsThePlayerOutsideWithTheStandardOrCustomMessage() {
        aliceHome();
        run("join Bob", "walk Bob 30 64 30", "rg flag home entry deny");
        // Walking in is refused, and Bob stays at x=30.
        assertSaid(run("walk Bob 5 64 5"), "[Bob] You cannot enter this area.");
        assertEquals(30, blockX("Bob"));
        // The custom message replaces the standard one; <player> becomes the name and the <red>
        // tag does not show in the output.
        run("rg flag home entry-deny-message <red>Members only, <player>");
        // A teleport into home is refused by entry as well.
        assertSaid(run("tp Bob world 5 64 5"), "[Bob] Members only, Bob");
        assertEquals(30, blockX("Bob"));
        // Clearing entry lets the same walk in succeed.
        run("rg flag home entry");
        run("walk Bob 5 64 5");
        assertEquals(5, blockX("Bob"));
    }

    @Test
    void exitDeniedHoldsThePlayerUnlessOverriddenOrLeftByTeleport() {
        aliceHome();
        run("join Bob", "rg flag home exit deny");
        // Bob joined at x=0 inside home, so walking out is refused and he stays there.
        assertSaid(run("walk Bob 30 64 30"), "[Bob] You cannot leave this area.");
        assertEquals(0, blockX("Bob"));
        // While exit-via-teleport is unset, a teleport leaves despite exit deny.
        run("tp Bob world 30 64 30");
        assertEquals(30, blockX("Bob"));

        // Denying exit-via-teleport also holds Bob against teleports, and the custom exit message
        // is used.
        run("tp Bob world 5 64 5", "rg flag home exit-via-teleport deny");
        assertSaid(run("rg flag home exit-deny-message Stay, <player>", "tp Bob world 30 64 30"), "[Bob] Stay, Bob");
        assertEquals(5, blockX("Bob"));
        // exit-override true lets Bob walk out although exit is still denied.
        run("rg flag home exit-override true", "walk Bob 30 64 30");
        assertEquals(30, blockX("Bob"));
    }

    @Test
    void pearlsAndChorusFruitCannotLeaveOrEnterWhereDenied() {
        aliceHome();
        run("join Bob", "walk Bob 30 64 30", "rg flag home enderpearl deny", "rg flag home chorus-fruit-teleport deny");
        StandinPlayer bob = online("Bob");
        // A pearl thrown from 30, 64, 30 landing at 5, 64, 5 inside home is cancelled, and Bob is
        // told the owner.
        assertTrue(fire(new PlayerTeleportEvent(bob, bob.getLocation(), at(5, 64, 5), TeleportCause.ENDER_PEARL))
                .isCancelled());
        assertSaid(bob.messages(), "You cannot do that here: this area belongs to Alice.");
        // A pearl between two points outside home passes.
        assertFalse(fire(new PlayerTeleportEvent(bob, bob.getLocation(), at(40, 64, 40), TeleportCause.ENDER_PEARL))
                .isCancelled());
        // Chorus fruit, given as CONSUMABLE_EFFECT, leaving home from 5 to 40 is cancelled, so the
        // flag covers the start point too.
        assertTrue(fire(new PlayerTeleportEvent(bob, at(5, 64, 5), at(40, 64, 40), TeleportCause.CONSUMABLE_EFFECT))
                .isCancelled());
        // A command teleport with the same ends is not governed by either flag.
        assertFalse(fire(new PlayerTeleportEvent(bob, at(5, 64, 5), at(40, 64, 40), TeleportCause.COMMAND))
                .isCancelled());
    }

    @Test
    void aRespawnGoesToTheSpawnFlagOfTheDeathRegionAndCrossesOutOfIt() {
        aliceHome();
        // The spawn value reads world, x, y, z, yaw, pitch, giving the location at 100, 65, 100
        // with yaw 90 and pitch 0.
        run("join Bob", "tick 5", "rg flag home spawn world,100,65,100,90,0", "rg flag home farewell Bye <player>");
        StandinPlayer bob = online("Bob");
        // The death location inside home picks whose spawn flag applies; the event's own location
        // at 0, 64, 200 is outside.
        bob.setLastDeathLocation(at(5, 64, 5));
        PlayerRespawnEvent respawn = fire(new PlayerRespawnEvent(bob, at(0, 64, 200), false));
        assertEquals(new Location(world(), 100, 65, 100, 90, 0), respawn.getRespawnLocation());
        // Moving Bob to the spawn outside home and ticking lets his session see him leave, so
        // home's farewell is sent.
        bob.setLocation(respawn.getRespawnLocation());
        assertSaid(run("tick"), "[Bob] Bye Bob");

        bob.setLastDeathLocation(at(50, 64, 50));
        // A death at 50, 64, 50 is outside home, so the event's respawn location is kept.
        assertEquals(at(0, 64, 200), fire(new PlayerRespawnEvent(bob, at(0, 64, 200), false)).getRespawnLocation());
    }

    @Test
    void aRefusedRiderIsTakenOffAndSentBack() {
        aliceHome();
        run("join Bob", "walk Bob 30 64 30", "rg flag home entry deny");
        Entity horse = world().spawn(EntityType.HORSE, at(30, 64, 30));
        StandinPlayer bob = online("Bob");
        bob.mount(horse);
        // The horse's move from x=11 to x=10 crosses into home, which entry denies.
        fire(new VehicleMoveEvent((Vehicle) horse, at(11, 64, 5), at(10, 64, 5)));
        // The refused rider is taken off the horse at once.
        assertTrue(horse.getPassengers().isEmpty());
        run("tick");
        // After a tick Bob is back at x=11, the move's start point.
        assertEquals(11, blockX("Bob"));
    }
}
