/*
 * Checks how protection rules resolve: priority, parent inheritance of flags and members, flag
 * groups, the global region, per-world settings in config, and the deny message and its log line.
 * Most checks place stone as a player and see whether it stayed, or take a player out to 30, 64,
 * 30, walk them to 5, 64, 5 in home and read where they stopped.
 */
package net.lorletix.regions.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class ProtectionRulesTest extends ServerTest {

    private StandinWorld world() {
        return server.server().world("world");
    }

    /** Places stone as the player and tells whether it stayed. */
    private boolean places(String player, int x, int y, int z) {
        // Clearing to air first keeps a stone left by an earlier call from counting as a success.
        world().setType(x, y, z, Material.AIR);
        run("place " + player + " " + x + " " + y + " " + z + " stone");
        return world().getBlockAt(x, y, z).getType() == Material.STONE;
    }

    private void define(String id, int x1, int z1, int x2, int z2) {
        // Every region made here spans y 60 to 70.
        run("as Alice rg pos1 " + x1 + " 60 " + z1, "as Alice rg pos2 " + x2 + " 70 " + z2, "as Alice rg define " + id);
    }

    @Test
    void theHighestPriorityRegionDecidesAndAParentLendsItsFlagsAndMembers() {
        aliceHome();
        define("yard", 2, 2, 8, 8);
        // yard lies inside home; with priority 5 its build allow beats home's deny.
        run("join Bob", "rg flag home build deny", "rg flag yard build allow", "rg setpriority yard 5");
        assertTrue(places("Bob", 5, 60, 5));
        assertFalse(places("Bob", 1, 60, 1));
        run("rg setpriority yard 0");
        // At equal priority 0, home's deny wins.
        assertFalse(places("Bob", 5, 60, 5));
        run("rg setparent yard home");
        // Once yard is a child of home, its own allow wins over the parent's deny.
        assertTrue(places("Bob", 5, 60, 5));

        define("shed", 20, 20, 25, 25);
        // shed is outside home and Bob is not its member, so building is refused.
        assertFalse(places("Bob", 22, 60, 22));
        run("rg flag home build", "rg addmember home Bob", "rg setparent shed home");
        // Bob is a member of home, and as shed's parent home lends that membership.
        assertTrue(places("Bob", 22, 60, 22));
        run("rg flag home block-place deny");
        // block-place deny on the parent outweighs the borrowed membership.
        assertFalse(places("Bob", 22, 60, 22));
        run("rg flag shed block-place allow");
        // The child's own block-place allow overrides the parent's deny.
        assertTrue(places("Bob", 22, 60, 22));
    }

    @Test
    void aFlagGroupLimitsTheFlagToItsPlayersAndGroupMembersCount() {
        aliceHome();
        // Dave gets group vip, which g:vip adds as a member group of home; Alice is the owner.
        run("join Bob", "join Carl", "join Dave", "perm Dave group.vip", "rg addmember home Bob g:vip");
        // Each flag group is mapped to the players it should turn away; Dave counts as a member
        // through his group.
        Map<String, Set<String>> refused = Map.of(
                "members", Set.of("Alice", "Bob", "Dave"),
                "nonmembers", Set.of("Carl"),
                "owners", Set.of("Alice"),
                "nonowners", Set.of("Bob", "Carl", "Dave"));
        for (Map.Entry<String, Set<String>> group : refused.entrySet()) {
            run("rg flag home entry deny -g " + group.getKey());
            Set<String> out = new TreeSet<>();
            for (String player : List.of("Alice", "Bob", "Carl", "Dave")) {
                run("tp " + player + " world 30 64 30", "walk " + player + " 5 64 5");
                // Still being at x=30 means the walk in was refused.
                if (online(player).getLocation().getBlockX() == 30) {
                    out.add(player);
                }
            }
            assertEquals(new TreeSet<>(group.getValue()), out, group.getKey());
        }
    }

    @Test
    void theGlobalRegionSpeaksWhereNoRegionDoes() {
        // rg define -g creates the __global__ region.
        run("join Bob", "join Alice", "op Alice", "as Alice rg define -g");
        assertTrue(places("Bob", 50, 60, 50));
        run("rg flag __global__ block-place deny");
        assertFalse(places("Bob", 50, 60, 50));
        define("home", 0, 0, 10, 10);
        // home has no flag of its own, so the global deny still applies inside it.
        assertFalse(places("Bob", 5, 60, 5));
        run("rg flag home block-place allow");
        assertTrue(places("Bob", 5, 60, 5));
        run("rg flag __global__ block-place deny -g owners");
        // With -g owners the global deny hits only owners, so Bob may place outside again.
        assertTrue(places("Bob", 50, 60, 50));
    }

    @Test
    void protectionIsOffInWorldsTheConfigLeavesOut() throws Exception {
        aliceHome();
        run("join Bob", "walk Bob 30 64 30", "rg flag home entry deny");
        // Each row is enabled worlds, disabled worlds and whether Bob may build and enter, that is
        // whether protection is off in world. An empty enabled list covers all worlds, matching
        // ignores case, and a disabled entry wins over an enabled one.
        for (Object[] worlds : new Object[][] {
                {List.of(), List.of("world"), true}, {List.of("world_nether"), List.of(), true},
                {List.of("World"), List.of(), false}, {List.of("world"), List.of("WORLD"), true}}) {
            config("protection.enabled-worlds", worlds[0], "protection.disabled-worlds", worlds[1]);
            // rg reload applies the new config, and Bob is reset outside before each row.
            run("rg reload", "tp Bob world 30 64 30");
            assertEquals(worlds[2], places("Bob", 5, 60, 5), List.of(worlds).toString());
            run("walk Bob 5 64 5");
            assertEquals(worlds[2], online("Bob").getLocation().getBlockX() == 5, List.of(worlds).toString());
        }
    }

    @Test
    void theDenyMessageIsTheRegionsOwnOrNamesTheOwnersOrIsPlainAndIsLogged() throws Exception {
        config("debug.log-denied", true);
        // The log flag is set before the restart so the plugin starts with it.
        restart();
        List<String> log = logged();
        aliceHome();
        run("join Bob");
        assertSaid(run("place Bob 1 60 1 stone"), "[Bob] You cannot do that here: this area belongs to Alice.");
        // A refusal is logged with the player and the region ids.
        assertTrue(log.contains("[denied] Bob in [home]"), log::toString);
        run("rg removeowner home Alice");
        // Without an owner the message drops the owner clause.
        assertSaid(run("place Bob 1 60 1 stone"), "[Bob] You cannot do that here.");
        run("rg flag home deny-message <red>Ask first, <player>");
        // The region's deny-message replaces both forms, with <player> filled in.
        assertSaid(run("place Bob 1 60 1 stone"), "[Bob] Ask first, Bob");
    }
}
