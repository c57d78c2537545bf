/*
 * Checks the public region API against a running server: queries through the registered provider
 * for players with different rights, and the cancellable region events. For the events, a
 * registered Veto listener records each event and cancels the kinds a test switches on. Tests set
 * up the world with console lines, then compare the API's answers, the stored region state or
 * player positions.
 */
package net.lorletix.regions.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.api.event.RegionCreateEvent;
import net.lorletix.regions.api.event.RegionDeleteEvent;
import net.lorletix.regions.api.event.RegionEnterEvent;
import net.lorletix.regions.api.event.RegionExitEvent;
import net.lorletix.regions.api.event.RegionFlagChangeEvent;
import net.lorletix.regions.api.event.RegionRedefineEvent;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class ApiTest extends ServerTest {

    /**
     * Positions are in the world named world, where aliceHome puts the region home.
     */
    private Location at(double x, double y, double z) {
        return new Location(server.server().world("world"), x, y, z);
    }

    @Test
    void providerFromTheServicesManagerAnswersQueries() {
        // The provider registered with the services manager must be the same instance the static
        // accessor gives.
        RegionProvider api = Bukkit.getServicesManager().load(RegionProvider.class);
        assertSame(ShadowRegionsAPI.getIfPresent(), api);
        assertEquals(1, api.apiVersion());
        aliceHome();
        // Bob has no rights and Carl is a member through the vip group. Eve holds the bypass
        // permissions but has not yet turned bypass on.
        run("join Bob", "join Carl", "join Eve", "perm Eve shadowregions.bypass", "perm Eve shadowregions.bypass.toggle",
                "perm Carl group.vip",
                "as Alice rg addmember home g:vip", "as Alice rg flag home entry deny", "as Alice rg flag home greeting Hi");
        Location in = at(5, 65, 5);
        Location out = at(50, 65, 50);
        Player alice = online("Alice");
        Player bob = online("Bob");
        Player carl = online("Carl");

        // Building is allowed for the owner and the group member inside, refused for Bob inside
        // and allowed for him outside any region.
        assertTrue(api.canBuild(alice, in));
        assertFalse(api.canBuild(bob, in));
        assertTrue(api.canBuild(bob, out));
        assertTrue(api.canBuild(carl, in));
        // The entry deny flag refuses Bob both walking in and teleporting in.
        assertFalse(api.canEnter(bob, in));
        assertFalse(api.canTeleport(bob, in));
        assertTrue(api.canEnter(bob, out));
        assertTrue(api.canTeleport(bob, out));
        assertEquals("DENY", api.queryState(bob, in, "entry"));
        // An unknown flag name gives the state UNSET rather than an error, and queryFlag gives
        // null for it.
        assertEquals("UNSET", api.queryState(bob, in, "no-such-flag"));
        assertEquals("Hi", api.queryFlag(bob, in, "greeting"));
        assertNull(api.queryFlag(bob, in, "no-such-flag"));
        assertEquals(List.of("home"), api.regionsAt(in));
        assertEquals(List.of(), api.regionsAt(out));
        assertTrue(api.isOwner(alice, in));
        assertFalse(api.isOwner(carl, in));
        assertTrue(api.isMember(carl, in));
        assertFalse(api.isMember(bob, in));
        assertTrue(api.exists("world", "home"));
        assertFalse(api.exists("world", "nope"));
        // Region ids are per world, so the same id in another world does not exist.
        assertFalse(api.exists("world_nether", "home"));
        // Bounds come as min x, y, z, then max x, y, z.
        assertArrayEquals(new int[]{0, 60, 0, 10, 70, 10}, api.bounds("world", "home"));
        assertNull(api.bounds("world", "nope"));
        assertEquals(1, api.regionCount());

        Player eve = online("Eve");
        // Holding the permission alone does not let Eve in; the rg bypass toggle has to be on.
        assertFalse(api.canEnter(eve, in));
        assertSaid(run("as Eve rg bypass"), "Protection bypass on");
        assertTrue(api.canBuild(eve, in) && api.canEnter(eve, in) && api.canTeleport(eve, in));

        // The same API object also offers the richer queries, and its container is the very object
        // the core holds.
        ShadowRegionsAPI extras = ShadowRegionsAPI.getIfPresent();
        assertEquals(List.of("home"), extras.query(in).ids());
        assertSame(extras.region("world", "home"), extras.world("world").get("home"));
        assertSame(core().container(), extras.container());
        assertSame(Flags.PVP, extras.flag("pvp"));
        assertEquals(List.of("home"), extras.idsOf("world"));
        // An unknown world gives an empty list, not null.
        assertEquals(List.of(), extras.idsOf("nowhere"));

        // Disabling the plugin clears both the static accessor and the services registration.
        server.server().pluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("ShadowRegions"));
        assertNull(ShadowRegionsAPI.getIfPresent());
        assertNull(Bukkit.getServicesManager().load(RegionProvider.class));
    }

    /** Cancels what the test asks for and records every event it sees. */
    public static final class Veto implements Listener {
        /**
         * Each handler appends a line in firing order, whether or not it then cancels the event.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Each switch cancels every later event of its kind until a test turns it off.
         */
        boolean create;
        boolean delete;
        boolean flag;
        boolean redefine;
        boolean enter;
        boolean exit;

        @EventHandler
        public void on(RegionCreateEvent e) {
            seen.add("create " + e.getRegion().id() + " by " + e.getActor().getName());
            e.setCancelled(create);
        }

        @EventHandler
        public void on(RegionDeleteEvent e) {
            seen.add("delete " + e.getRegion().id());
            e.setCancelled(delete);
        }

        @EventHandler
        public void on(RegionFlagChangeEvent e) {
            seen.add("flag " + e.getFlag().name() + " " + e.getOldValue() + " -> " + e.getNewValue());
            e.setCancelled(flag);
        }

        @EventHandler
        public void on(RegionRedefineEvent e) {
            seen.add("redefine " + e.getOldArea().volume() + " -> " + e.getNewArea().volume());
            e.setCancelled(redefine);
        }

        @EventHandler
        public void on(RegionEnterEvent e) {
            seen.add("enter " + e.getRegion().id() + " " + e.getPlayer().getName() + " " + e.getTo().getBlockX());
            e.setCancelled(enter);
        }

        @EventHandler
        public void on(RegionExitEvent e) {
            seen.add("exit " + e.getRegion().id() + " " + e.getFrom().getBlockX());
            e.setCancelled(exit);
        }
    }

    /**
     * Registers a fresh Veto under the plugin so its handlers run for the region events.
     */
    private Veto veto() {
        Veto veto = new Veto();
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowRegions");
        Bukkit.getPluginManager().registerEvents(veto, plugin);
        return veto;
    }

    @Test
    void cancelledChangeEventsLeaveTheRegionAsItWas() {
        Veto veto = veto();
        veto.create = true;
        // With create vetoed, the define inside aliceHome leaves no region, though the event was
        // seen.
        aliceHome();
        assertNull(region("world", "home"));
        veto.create = false;
        run("as Alice rg define home");
        veto.flag = true;
        veto.redefine = true;
        veto.delete = true;
        run("as Alice rg flag home pvp deny", "as Alice rg pos2 20 70 20", "as Alice rg redefine home", "as Alice rg remove home -f",
                "as Alice rg flag home pvp -g members");
        // The second pos2 widens the box to 0..20, 60..70, 0..20, so the redefine event offers 21
        // by 11 by 21, 4851 blocks.
        assertEquals(List.of("create home by Alice", "create home by Alice", "flag pvp null -> DENY",
                "redefine 1331 -> 4851", "delete home"), veto.seen);
        // The pvp flag stays unset while its group is set to members, since the group change fired
        // no flag change event.
        assertNull(region("world", "home").flags().get("pvp"));
        assertEquals(FlagGroup.MEMBERS, region("world", "home").flagGroups().get("pvp"));
        // The vetoed redefine left the old 1331-block box.
        assertEquals(1331, region("world", "home").area().volume());

        veto.flag = false;
        veto.redefine = false;
        veto.delete = false;
        run("as Alice rg flag home pvp deny", "as Alice rg redefine home");
        assertEquals(State.DENY, region("world", "home").flags().get("pvp"));
        assertEquals(4851, region("world", "home").area().volume());
        run("as Alice rg remove home -f");
        assertNull(region("world", "home"));
    }

    @Test
    void enterAndExitEventsFireOnWalkAndCancellingKeepsThePlayerOnHisSide() {
        aliceHome();
        run("join Bob", "tp Bob world 50 65 50");
        Veto veto = veto();
        veto.enter = true;
        run("walk Bob 5 65 5");
        // The cancelled enter keeps Bob at block x 50.
        assertEquals(50, online("Bob").getLocation().getBlockX());
        veto.enter = false;
        run("walk Bob 5 65 5");
        assertEquals(5, online("Bob").getLocation().getBlockX());
        veto.exit = true;
        run("walk Bob 50 65 50");
        // Once inside, the cancelled exit keeps him at x 5.
        assertEquals(5, online("Bob").getLocation().getBlockX());
        veto.exit = false;
        run("walk Bob 50 65 50");
        assertEquals(50, online("Bob").getLocation().getBlockX());
        // Refused and allowed walks each fire one event: enter reports the destination x 5 and
        // exit the starting x 5.
        assertEquals(List.of("enter home Bob 5", "enter home Bob 5", "exit home 5", "exit home 5"), veto.seen);
    }
}
