/*
 * Tests creating, changing and deleting regions with define, claim, redefine, edit, rename, remove
 * and copy, and the rules that refuse them. Each test drives commands as players or the console,
 * then checks the region objects, the history kept by the core, and the world file written after a
 * save. Refusal tests change config values and reload, so later checks in a test run under the
 * settings made earlier in it. History lists the newest entry first, and the expected action lists
 * follow that order.
 */
package net.lorletix.regions.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionHistory;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class RegionLifecycleTest extends ServerTest {

    /**
     * Works only for online players, since getPlayerExact looks them up by exact name.
     */
    private static UUID uuid(String name) {
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    /**
     * Maps the region's history to its action names, newest first.
     */
    private static List<String> actions(String region) {
        return core().history().of("world", region).stream().map(RegionHistory.Entry::action).toList();
    }

    /**
     * Saves, waits for the async write, then returns the text of the world file.
     */
    private String saved() throws Exception {
        run("rg save");
        server.server().awaitAsync(5000);
        return read("plugins/ShadowRegions/data/regions/world.yml");
    }

    @Test
    void defineCreatesTheRegionWithItsCreatorAndTheNamedOwners() throws Exception {
        run("join Bob", "join Alice", "op Alice", "as Alice rg pos1 0 60 0", "as Alice rg pos2 10 70 10");
        // The name is lowercased to home. The extra arguments become owners, and the g: prefix
        // names the group builders.
        assertSaid(run("as Alice rg define Home Bob g:builders"), "[Alice] Region home created: 11 x 11 x 11 (1,331 blocks).");
        Region home = region("world", "home");
        assertTrue(home.owners().containsPlayer(uuid("Alice")));
        assertTrue(home.owners().containsPlayer(uuid("Bob")));
        assertTrue(home.owners().containsGroup("builders"));
        // The creator is recorded, besides being an owner.
        assertEquals(uuid("Alice"), home.createdBy());
        assertEquals(List.of("create"), actions("home"));
        String file = saved();
        assertTrue(file.contains("home:") && file.contains("builders"), file);
    }

    @Test
    void defineDashGEnsuresTheGlobalRegion() {
        run("join Alice", "op Alice");
        assertNull(region("world", "__global__"));
        // define -g needs no selection and creates the world's global region.
        assertSaid(run("as Alice rg define -g"), "[Alice] The global region of world is ready.");
        Region global = region("world", "__global__");
        assertTrue(global.isGlobal());
        run("as Alice rg define -g");
        // A second define -g keeps the same object rather than making a new one.
        assertTrue(global == region("world", "__global__"));
    }

    @Test
    void claimCreatesARegionOwnedByTheClaimer() {
        run("join Bob", "as Bob rg pos1 0 60 0", "as Bob rg pos2 10 70 10");
        assertSaid(run("as Bob rg claim plot"), "[Bob] Region plot created: 11 x 11 x 11 (1,331 blocks).");
        assertTrue(region("world", "plot").owners().containsPlayer(uuid("Bob")));
        assertSaid(run("as Bob rg claim"), "[Bob] Usage: /rg claim <name>");
    }

    @Test
    void redefineGivesTheRegionTheSelection() {
        aliceHome();
        run("as Alice rg pos2 20 70 20");
        // With pos2 moved to 20,70,20, the area 0..20 by 60..70 by 0..20 is 21 x 11 x 21.
        assertSaid(run("as Alice rg redefine home"), "[Alice] Region home now covers 21 x 11 x 21.");
        assertEquals(new BlockVec(20, 70, 20), region("world", "home").area().max());
        // Redefine adds its own entry on top of create.
        assertEquals(List.of("redefine", "create"), actions("home"));
        assertSaid(run("as Alice rg redefine nosuch"), "[Alice] No region named nosuch in world.");
    }

    @Test
    void editRefusesTheGlobalRegion() {
        run("join Alice", "op Alice", "as Alice rg define -g");
        assertSaid(run("as Alice rg edit __global__"), "[Alice] __global__ is reserved for the global region.");
    }

    @Test
    void renameMovesTheRegionToTheNewId() throws Exception {
        aliceHome();
        run("as Alice rg flag home pvp deny", "as Alice rg pos2 5 65 5", "as Alice rg define shed", "as Alice rg define -g");
        // The new name is lowercased, and the flags, owners and history move with the region.
        assertSaid(run("as Alice rg rename home House"), "[Alice] Region home renamed to house.");
        assertNull(region("world", "home"));
        Region house = region("world", "house");
        assertEquals(State.DENY, house.flag(Flags.PVP));
        assertTrue(house.owners().containsPlayer(uuid("Alice")));
        assertEquals("rename", core().history().of("world", "house").get(0).action());
        // The rename entry records the old name as its detail.
        assertEquals("home", core().history().of("world", "house").get(0).detail());

        assertSaid(run("as Alice rg rename house bad!name"), "[Alice] That name cannot be used.");
        assertSaid(run("as Alice rg rename house shed"), "[Alice] A region named shed already exists.");
        assertSaid(run("as Alice rg rename __global__ other"), "[Alice] __global__ is reserved for the global region.");
        // After a restart the region loads under its new name only, so the rename was saved.
        restart();
        assertNull(region("world", "home"));
        assertEquals(State.DENY, region("world", "house").flag(Flags.PVP));
    }

    @Test
    void removeAsksPlayersToConfirmAndConsoleRemovesAtOnce() throws Exception {
        aliceHome();
        run("as Alice rg flag home pvp deny", "as Alice rg pos2 5 65 5", "as Alice rg define shed", "as Alice rg define -g");
        List<String> ask = run("as Alice rg remove home");
        // Alice counts as the one owner or member.
        assertSaid(ask, "[Alice] Delete home? It has 1 flags and 1 owners and members.");
        assertSaid(ask, "[Alice] Type /rg remove home -f to confirm.");
        // Without -f nothing is deleted.
        assertNotNull(region("world", "home"));
        assertSaid(run("as Alice rg remove home -f"), "[Alice] Region home deleted.");
        assertNull(region("world", "home"));
        assertEquals("delete", actions("home").get(0));
        // The console deletes without asking.
        assertSaid(run("rg remove shed"), "[CONSOLE] Region shed deleted.");
        assertNull(region("world", "shed"));
        assertSaid(run("rg remove __global__"), "[CONSOLE] __global__ is reserved for the global region.");
        String file = saved();
        assertFalse(file.contains("home:") || file.contains("shed:"), file);
    }

    @Test
    void copyReplacesTheTargetsFlagsAndPeopleButNotItsAreaOrPriority() {
        aliceHome();
        // shed starts with build denied, without Alice as owner and at priority 5, so the copy's
        // effect on each can be seen.
        run("join Bob", "as Alice rg flag home pvp deny -g members", "as Alice rg addmember home Bob",
                "as Alice rg pos2 5 65 5", "as Alice rg define shed", "as Alice rg flag shed build deny",
                "as Alice rg removeowner shed Alice", "as Alice rg setpriority shed 5");
        // 1 flag comes from home, and 2 people: Alice as owner and Bob as member.
        assertSaid(run("as Alice rg copy home shed"), "[Alice] Copied 1 flags and 2 owners and members from home to shed.");
        Region shed = region("world", "shed");
        assertEquals(State.DENY, shed.flag(Flags.PVP));
        assertEquals(FlagGroup.MEMBERS, shed.flagGroup(Flags.PVP));
        // Copying replaces shed's flags, so its own build flag is gone.
        assertNull(shed.flag(Flags.BUILD));
        assertTrue(shed.owners().containsPlayer(uuid("Alice")));
        assertTrue(shed.members().containsPlayer(uuid("Bob")));
        // The priority and area stay shed's own.
        assertEquals(5, shed.priority());
        assertEquals(new BlockVec(5, 65, 5), shed.area().max());
        // The copy leaves no copy entry in shed's history.
        assertFalse(actions("shed").contains("copy"));
        assertSaid(run("as Alice rg copy home nosuch"), "[Alice] No region named nosuch in world.");
        assertSaid(run("as Alice rg copy nosuch home"), "[Alice] No region named nosuch in world.");
        // Copying a region onto itself reports the counts and leaves the flag and the member in
        // place.
        assertSaid(run("as Alice rg copy shed shed"), "[Alice] Copied 1 flags and 2 owners and members from shed to shed.");
        assertEquals(State.DENY, shed.flag(Flags.PVP));
        assertTrue(shed.members().containsPlayer(uuid("Bob")));
    }

    @Test
    void defineRefusalsComeInOrder() throws Exception {
        run("join Alice", "perm Alice shadowregions.define");
        assertSaid(run("as Alice rg define"), "[Alice] Usage: /rg define <name>");
        // With no selection yet, the selection check answers before the bad name is looked at.
        assertSaid(run("as Alice rg define bad.name"), "[Alice] You have no selection.");
        run("as Alice rg pos1 0 60 0", "as Alice rg pos2 10 70 10", "as Alice rg define home");
        // Once a selection exists, the checks run in order: name, reserved name, then an existing
        // name, with case ignored.
        assertSaid(run("as Alice rg define bad.name"), "[Alice] That name cannot be used. Use letters, numbers, - and _.");
        assertSaid(run("as Alice rg define __GLOBAL__"), "[Alice] __global__ is reserved for the global region.");
        assertSaid(run("as Alice rg define HOME"), "[Alice] A region named home already exists.");

        // With min-size 2 and pos2 at y 60, the selection is 1 block tall, so both define and
        // redefine refuse.
        config("limits.min-size", 2);
        run("rg reload", "as Alice rg pos2 10 60 10");
        assertSaid(run("as Alice rg define flat"), "[Alice] Every side must be at least 2 blocks long.");
        assertSaid(run("as Alice rg redefine home"), "[Alice] Every side must be at least 2 blocks long.");
        // The failed redefine leaves home's old bounds.
        assertEquals(new BlockVec(10, 70, 10), region("world", "home").area().max());

        config("protection.disabled-worlds", List.of("world"));
        run("rg reload", "as Alice rg pos2 10 70 10");
        // A world on the disabled list refuses new regions.
        assertSaid(run("as Alice rg define other"), "[Alice] Protection is disabled in world.");

        // With storage read-only, the read-only refusal comes before the name check, so even
        // bad.name gets it.
        core().storage().readOnly(true);
        assertSaid(run("as Alice rg define bad.name"), "[Alice] Storage is read-only after a failure");
        assertSaid(run("as Alice rg redefine home"), "[Alice] Storage is read-only after a failure");
        assertSaid(run("as Alice rg remove home -f"), "[Alice] Storage is read-only after a failure");
        // The refused remove leaves home in place.
        assertNotNull(region("world", "home"));
    }

    @Test
    void claimRulesBoundWidthWorldsAndOverlap() throws Exception {
        aliceHome();
        run("join Bob", "as Bob rg pos1 5 60 5", "as Bob rg pos2 15 70 15");
        // Bob's claim overlaps Alice's home and is refused, while Alice's own claim over the same
        // area succeeds below.
        assertSaid(run("as Bob rg claim plot"), "[Bob] Your claim overlaps the region home.");
        run("as Alice rg pos1 5 60 5", "as Alice rg pos2 15 70 15");
        assertSaid(run("as Alice rg claim annex"), "[Alice] Region annex created");
        run("as Bob rg pos1 20 60 20", "as Bob rg pos2 23 70 40");
        // From 20 to 23 is 4 blocks wide, below the minimum of 5.
        assertSaid(run("as Bob rg claim plot"), "[Bob] A claim must be at least 5 blocks wide.");
        run("as Bob rg pos2 520 60 24");
        // From 20 to 520 is 501 blocks wide, over the maximum of 500.
        assertSaid(run("as Bob rg claim plot"), "[Bob] A claim can be at most 500 blocks wide.");

        // Overlap is now allowed, but the claim worlds list names only World_Nether, so claims in
        // world are refused.
        config("limits.claim.overlap-allowed", true, "limits.claim.worlds", List.of("World_Nether"));
        run("rg reload", "as Bob rg pos1 5 60 5", "as Bob rg pos2 15 70 15");
        assertSaid(run("as Bob rg claim plot"), "[Bob] Claiming is not allowed here.");
        config("limits.claim.overlap-allowed", true);
        run("rg reload");
        // With only the overlap setting given, Bob's overlapping claim now succeeds.
        assertSaid(run("as Bob rg claim plot"), "[Bob] Region plot created");
        config("limits.claim.enabled", false);
        run("rg reload", "as Bob rg pos1 100 60 100", "as Bob rg pos2 110 70 110");
        // Turning claims off refuses even a free area, and no region is made.
        assertSaid(run("as Bob rg claim plot2"), "[Bob] Claiming is not allowed here.");
        assertNull(region("world", "plot2"));
    }

    @Test
    void claimLimitsTakeTheHighestPermissionOverTheConfigUnlessBypassed() throws Exception {
        config("limits.max-regions-per-player", 1, "limits.max-volume-per-player", 900);
        run("rg reload", "join Bob", "as Bob rg pos1 0 60 0", "as Bob rg pos2 9 69 9");
        // 0..9 on each side is 10 x 10 x 10 = 1,000 blocks, above the config limit of 900.
        assertSaid(run("as Bob rg claim a"), "[Bob] This area has 1,000 blocks; your limit is 900.");
        // The highest volume permission, 2,000, applies even though the config says 900.
        run("perm Bob shadowregions.limits.volume.500", "perm Bob shadowregions.limits.volume.2000");
        assertSaid(run("as Bob rg claim a"), "[Bob] Region a created");
        // The config's limit of one region still holds.
        assertSaid(run("as Bob rg claim b"), "[Bob] You already have the most regions you may own (1).");
        // The highest granted region permission, 3, applies. regions.9 is set to false and does
        // not count.
        run("perm Bob shadowregions.limits.regions.3", "perm Bob shadowregions.limits.regions.2",
                "perm Bob shadowregions.limits.regions.9 false", "as Bob rg claim b", "as Bob rg claim c");
        assertNotNull(region("world", "c"));
        // a, b and c make three, which reaches that limit.
        assertSaid(run("as Bob rg claim d"), "[Bob] You already have the most regions you may own (3).");
        run("perm Bob shadowregions.limits.bypass");
        // The bypass permission lifts the limits.
        assertSaid(run("as Bob rg claim d"), "[Bob] Region d created");
    }
}
