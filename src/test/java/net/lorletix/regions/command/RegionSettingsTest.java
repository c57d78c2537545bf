/*
 * Drives the region settings commands through the run helper as the players Alice and Bob. Each
 * reply is checked with assertSaid, and each stored value is checked by reading the region back.
 * Most tests start from aliceHome, so Alice owns home before any command runs. The permission test
 * grants and unsets permissions on Bob step by step, so its order matters: each reply depends on
 * what the earlier lines left behind.
 */
package net.lorletix.regions.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionHistory;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class RegionSettingsTest extends ServerTest {

    /**
     * Bob must have joined first, since getPlayerExact only finds connected players by their exact
     * name.
     */
    private static UUID uuid(String name) {
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    /** Alice (operator) owns home, 0 60 0 to 10 70 10, and shed, 0 60 0 to 5 65 5. */
    private void homeAndShed() {
        aliceHome();
        // pos1 stays at 0 60 0 from aliceHome, so only the second corner moves, and shed ends up
        // inside home.
        run("as Alice rg pos2 5 65 5", "as Alice rg define shed");
    }

    @Test
    void setPriorityStoresTheNumber() throws Exception {
        aliceHome();
        assertSaid(run("as Alice rg setpriority home 7"), "[Alice] Priority of home set to 7.");
        assertEquals(7, region("world", "home").priority());
        // A missing number and a decimal are both refused, and the second read shows that neither
        // touched the stored priority of 7.
        assertSaid(run("as Alice rg setpriority home"), "[Alice] Usage: /rg setpriority <region> <n>");
        assertSaid(run("as Alice rg setpriority home 1.5"), "[Alice] Not a valid number or duration: 1.5.");
        assertEquals(7, region("world", "home").priority());
        // Saving runs off the main thread, so the test waits up to 5000 ms for async work before
        // reading world.yml; reading at once could see the old file.
        run("rg save");
        server.server().awaitAsync(5000);
        assertTrue(read("plugins/ShadowRegions/data/regions/world.yml").contains("priority: 7"));
    }

    @Test
    void setParentLinksOrClearsTheParentAndRefusesLoops() {
        homeAndShed();
        assertSaid(run("as Alice rg setparent shed home"), "[Alice] shed now inherits from home.");
        assertEquals("home", region("world", "shed").parentId());
        // shed is already under home, so making home a child of shed would close the chain home,
        // shed, home; it is refused and home keeps no parent.
        assertSaid(run("as Alice rg setparent home shed"), "[Alice] That parent would make a loop of parents.");
        assertNull(region("world", "home").parentId());
        assertSaid(run("as Alice rg setparent home home"), "[Alice] A region cannot be its own parent.");
        assertSaid(run("as Alice rg setparent shed nosuch"), "[Alice] No region named nosuch in world.");
        assertEquals("home", region("world", "shed").parentId());
        // Giving no parent clears it rather than printing usage.
        assertSaid(run("as Alice rg setparent shed"), "[Alice] shed has no parent any more.");
        assertNull(region("world", "shed").parentId());
    }

    @Test
    void ownerAndMemberVerbsChangeTheDomainsPerEntry() {
        aliceHome();
        run("join Bob");
        // A raw UUID adds a player who never joined, and the G: prefix marks a group, which is
        // stored under the name without the prefix.
        String carl = "4b5e0b8e-0000-4000-8000-000000000001";
        // Several entries in one command each get their own reply line.
        List<String> added = run("as Alice rg addmember home Bob G:Builders " + carl);
        assertSaid(added, "[Alice] Bob is now a member of home.");
        assertSaid(added, "[Alice] G:Builders is now a member of home.");
        // home is fetched once and checked after later commands, which relies on the commands
        // changing this same object.
        Region home = region("world", "home");
        assertTrue(home.members().containsPlayer(uuid("Bob")));
        assertTrue(home.members().containsGroup("Builders"));
        assertTrue(home.members().containsPlayer(UUID.fromString(carl)));
        // Adding an entry already present is reported, and as the history below shows, it records
        // nothing.
        assertSaid(run("as Alice rg addmember home Bob"), "[Alice] Bob is already there.");

        List<String> removed = run("as Alice rg removemember home Bob Nobody");
        assertSaid(removed, "[Alice] Bob is no longer a member of home.");
        assertSaid(removed, "[Alice] Nobody is not there.");
        assertFalse(home.members().containsPlayer(uuid("Bob")));

        assertSaid(run("as Alice rg addowner home Bob"), "[Alice] Bob is now an owner of home.");
        assertTrue(home.owners().containsPlayer(uuid("Bob")));
        assertSaid(run("as Alice rg removeowner home Bob"), "[Alice] Bob is no longer an owner of home.");
        assertFalse(home.owners().containsPlayer(uuid("Bob")));
        assertSaid(run("as Alice rg removeowner home Bob"), "[Alice] Bob is not there.");
        assertSaid(run("as Alice rg addowner home"), "[Alice] Usage: /rg addowner <region> <who...>");

        // History comes back newest first, with only the five real changes. The duplicate add, the
        // removal of an owner no longer there and the usage error add no entries, and removing Bob
        // and Nobody counts once.
        List<String> history = core().history().of("world", "home").stream().map(RegionHistory.Entry::action).toList();
        assertEquals(List.of("remove-owner", "add-owner", "remove-member", "add-member", "create"), history);
        // Index 3 is the add-member entry; its detail keeps the entries as typed, joined by
        // spaces.
        assertEquals("Bob G:Builders " + carl, core().history().of("world", "home").get(3).detail());
    }

    @Test
    void manageScopeNeedsAllOrAdminOrOwnOrMemberWithTheMatchingRole() {
        aliceHome();
        run("join Bob");
        // With no grant, Bob is told the wildcard node for the whole family of priority scopes
        // tried below.
        assertSaid(run("as Bob rg setpriority home 1"), "[Bob] You lack the permission shadowregions.priority.*.");
        run("perm Bob shadowregions.priority.all");
        assertSaid(run("as Bob rg setpriority home 1"), "[Bob] Priority of home set to 1.");
        // Each grant is unset before the next, so only one scope applies at a time: all, then
        // admin, then member.
        run("perm Bob shadowregions.priority.all unset", "perm Bob shadowregions.admin");
        assertSaid(run("as Bob rg setpriority home 2"), "[Bob] Priority of home set to 2.");
        run("perm Bob shadowregions.admin unset", "as Alice rg addmember home Bob");
        // Being a member is not enough on its own; the member scope permission must also be set.
        assertSaid(run("as Bob rg setpriority home 3"), "[Bob] You lack the permission shadowregions.priority.*.");
        run("perm Bob shadowregions.priority.member");
        assertSaid(run("as Bob rg setpriority home 3"), "[Bob] Priority of home set to 3.");
        // The member grant covers only priority, so setparent is still refused.
        assertSaid(run("as Bob rg setparent home"), "[Bob] You lack the permission shadowregions.parent.*.");

        run("as Alice rg removemember home Bob", "as Alice rg addowner home Bob");
        // As owner, Bob can set the parent with no explicit grant, so the own scope applies by
        // default until it is set to false below.
        assertSaid(run("as Bob rg setparent home"), "[Bob] home has no parent any more.");
        run("perm Bob shadowregions.parent.own false");
        assertSaid(run("as Bob rg setparent home"), "[Bob] You lack the permission shadowregions.parent.*.");
        // Denying parent.own leaves other verbs alone: rename still works, and the priority of 3
        // carries over to the renamed region.
        assertSaid(run("as Bob rg rename home house"), "[Bob] Region home renamed to house.");
        assertEquals(3, region("world", "house").priority());
    }
}
