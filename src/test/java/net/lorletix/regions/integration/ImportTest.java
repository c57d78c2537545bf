/*
 * Feeds WorldGuard YAML, GriefPrevention claim files and RedProtect HOCON into rg import, then
 * checks the summary it reports and the regions, owners, flags and parents it creates. Every
 * import goes through importing(), which waits out the asynchronous read, one tick for applying
 * the result and the asynchronous flush before collecting output. The second test covers bad
 * source names, dry runs, the backup folder and the three on-conflict values SKIP, RENAME and
 * OVERWRITE.
 */
package net.lorletix.regions.integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionType;

import org.junit.jupiter.api.Test;

class ImportTest extends ServerTest {

    /**
     * Fixed ids, so the imported owner and member sets can be compared exactly.
     */
    private static final UUID OWNER = UUID.fromString("11111111-2222-3333-4444-555555555555");
    private static final UUID MEMBER = UUID.fromString("66666666-7777-8888-9999-000000000000");

    /** Runs the import line and returns what was said until the read, the apply and the flush are done. */
    private List<String> importing(String line) {
        // Output is taken from here on, so lines said during setup are not matched.
        int start = server.output().size();
        run(line);
        // Waits for the asynchronous read, then ticks once so the main thread can apply the
        // result, then waits again for the flush.
        server.server().awaitAsync(5000);
        run("tick");
        server.server().awaitAsync(5000);
        List<String> out = server.output();
        return out.subList(start, out.size());
    }

    /**
     * Minimum corner, then maximum corner, each as x, y, z, in the order the expected arrays use.
     */
    private static int[] bounds(Area area) {
        return new int[]{area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ()};
    }

    /**
     * Five regions: Spawn, plot and __global__ import, while 'bad id!' (not a usable id) and flat
     * (a polygon of only two points) are skipped, giving 3 imported and 2 skipped.
     */
    private void worldGuardFile() throws Exception {
        write("plugins/WorldGuard/worlds/world/regions.yml", """
            regions:
              Spawn:
                type: cuboid
                min: {x: 0, y: 0, z: 0}
                max: {x: 20, y: 100, z: 20}
                priority: 5
                owners:
                  unique-ids: [%s, not-a-uuid]
                  names: [Steve]
                  groups: [admins]
                members:
                  players: [%s]
                flags:
                  greeting: '&aWelcome &lhome'
                  farewell: 'plain bye'
                  deny-message: '§cNo &#ff8800way'
                  pvp: deny
                  pvp-group: nonmembers
                  weather-lock: thunder-storm
                  fly: force
                  teleport: {x: 10, y: 64, z: -5.5}
                  blocked-cmds: [/home, /spawn]
                  my-addon-flag: allow
              plot:
                type: poly2d
                min-y: 60
                max-y: 80
                points: [{x: 30, z: 30}, {x: 40, z: 30}, {x: 35, z: 40}]
                parent: SPAWN
              'bad id!':
                type: cuboid
                min: {x: 0, y: 0, z: 0}
                max: {x: 1, y: 1, z: 1}
              flat:
                type: poly2d
                points: [{x: 0, z: 0}, {x: 5, z: 5}]
              __global__:
                type: global
                flags:
                  tnt: deny
            """.formatted(OWNER, MEMBER));
    }

    @Test
    void worldGuardImportBringsShapesDomainsFlagsAndParents() throws Exception {
        worldGuardFile();
        List<String> out = importing("rg import worldguard");
        assertSaid(out, "Importing from WorldGuard...");
        // Nine flags: eight on Spawn (greeting, farewell, deny-message, pvp, weather-lock, fly,
        // teleport, blocked-cmds) plus tnt on __global__. pvp-group becomes a flag group, and
        // my-addon-flag has no counterpart.
        assertSaid(out, "3 regions imported, 2 skipped, 9 flags.");
        assertSaid(out, "Flags with no match here were skipped: my-addon-flag.");

        // Region ids are lower-cased, so Spawn becomes spawn and plot's parent SPAWN still
        // resolves to it.
        Region spawn = region("world", "spawn");
        assertArrayEquals(new int[]{0, 0, 0, 20, 100, 20}, bounds(spawn.area()));
        assertEquals(5, spawn.priority());
        // not-a-uuid is dropped from the owner ids, and the name Steve becomes the group
        // name:steve.
        assertEquals(Set.of(OWNER), spawn.owners().players().keySet());
        assertEquals(Set.of("name:steve", "admins"), spawn.owners().groups());
        assertTrue(spawn.members().containsPlayer(MEMBER));
        // Colour codes written with & or § and the &#rrggbb form turn into MiniMessage tags.
        assertEquals("<green>Welcome <bold>home", spawn.flags().get("greeting"));
        assertEquals("plain bye", spawn.flags().get("farewell"));
        assertEquals("<red>No </red><#ff8800>way", spawn.flags().get("deny-message"));
        assertEquals(State.DENY, spawn.flags().get("pvp"));
        assertEquals(FlagGroup.NONMEMBERS, spawn.flagGroups().get("pvp"));
        // WorldGuard values are mapped: thunder-storm becomes THUNDER, force becomes ALLOW, and
        // the teleport point is stored with the world, two decimals, and zero yaw and pitch.
        assertEquals("THUNDER", spawn.flags().get("weather-lock"));
        assertEquals(State.ALLOW, spawn.flags().get("fly"));
        assertEquals("world,10.00,64.00,-5.50,0.0,0.0", String.valueOf(spawn.flags().get("teleport")));
        assertEquals("[/home, /spawn]", String.valueOf(spawn.flags().get("blocked-cmds")));

        Region plot = region("world", "plot");
        assertEquals(RegionType.POLYGON, plot.area().type());
        // The polygon's x and z bounds come from its points and its y bounds from min-y and max-y,
        // giving x 30..40, y 60..80, z 30..40.
        assertArrayEquals(new int[]{30, 60, 30, 40, 80, 40}, bounds(plot.area()));
        assertSame(spawn, plot.parent());
        assertNull(region("world", "bad id!"));
        assertNull(region("world", "flat"));
        assertEquals(State.DENY, region("world", "__global__").flags().get("tnt"));

        assertTrue(read("plugins/ShadowRegions/data/regions/world.yml").contains("plot:"));
        // Exactly one import-worldguard- entry is left in the plugin folder after the import.
        assertEquals(1, new File(dir, "plugins/ShadowRegions").list((d, name) -> name.startsWith("import-worldguard-")).length);
    }

    @Test
    void importRefusesUnknownOrMissingSourcesAndDryRunsAndConflictsFollowTheConfig() throws Exception {
        // An unknown source is answered with the three accepted ones. gp is taken as a short name
        // but fails here, because no GriefPrevention data has been written yet.
        assertSaid(run("rg import towny"), "Unknown source towny. Use one of: worldguard, griefprevention, redprotect.");
        assertSaid(run("rg import gp"), "No GriefPrevention data found at ");

        worldGuardFile();
        // wg is a short name for worldguard; the dry run reports the same counts but creates no
        // region.
        List<String> dry = importing("rg import wg --dry-run");
        assertSaid(dry, "Dry run: nothing is changed.");
        assertSaid(dry, "3 regions imported, 2 skipped");
        assertNull(region("world", "spawn"));

        aliceHome();
        importing("rg save");
        // This file's home clashes with Alice's home. With on-conflict: SKIP in config.yml it is
        // skipped, and the old area, starting at x 0, is kept.
        write("plugins/WorldGuard/worlds/world/regions.yml", """
            regions:
              home:
                min: {x: 100, y: 0, z: 100}
                max: {x: 110, y: 10, z: 110}
            """);
        assertSaid(importing("rg import wg world"), "0 regions imported, 1 skipped");
        assertEquals(0, region("world", "home").area().minX());
        // By now a single backup folder exists, holding a copy of world.yml.
        File[] backups = new File(dir, "plugins/ShadowRegions/data/backups").listFiles();
        assertEquals(1, backups.length);
        assertTrue(new File(backups[0], "world.yml").isFile());

        String config = read("plugins/ShadowRegions/config.yml");
        // Both replacements start from the config text read once, so each reload sees exactly one
        // on-conflict value.
        write("plugins/ShadowRegions/config.yml", config.replace("on-conflict: SKIP", "on-conflict: RENAME"));
        run("rg reload");
        assertSaid(importing("rg import wg"), "1 regions imported, 0 skipped");
        assertEquals(0, region("world", "home").area().minX());
        // RENAME keeps the old home and stores the import as home_imp; OVERWRITE then replaces
        // home with the imported area at x 100.
        assertEquals(100, region("world", "home_imp").area().minX());
        write("plugins/ShadowRegions/config.yml", config.replace("on-conflict: SKIP", "on-conflict: OVERWRITE"));
        run("rg reload");
        assertSaid(importing("rg import wg"), "1 regions imported, 0 skipped");
        assertEquals(100, region("world", "home").area().minX());
        // A world with no WorldGuard file yields no regions and no skips.
        assertSaid(importing("rg import wg world_nether"), "0 regions imported, 0 skipped");
    }

    @Test
    void griefPreventionClaimsBecomeFullHeightRegionsWithTrustAndSubclaims() throws Exception {
        // Claim 100 is a top-level claim and 101 its subclaim with an empty owner. 102 has no
        // corners and 103 a corner with too few parts, so both are skipped, giving 2 imported and
        // 2 skipped.
        write("plugins/GriefPrevention/ClaimData/100.yml", """
            Lesser Boundary Corner: world;-10;64;-20
            Greater Boundary Corner: world;15.7;64;25
            Owner: %s
            Builders: [%s, Steve, public]
            Managers: [Mod]
            Containers: [Chesty]
            Accessors: [public]
            Parent Claim ID: -1
            """.formatted(OWNER, MEMBER));
        write("plugins/GriefPrevention/ClaimData/101.yml", """
            Lesser Boundary Corner: world;0;64;0
            Greater Boundary Corner: world;5;64;5
            Owner: ''
            Parent Claim ID: 100
            """);
        write("plugins/GriefPrevention/ClaimData/102.yml", "Owner: " + OWNER + "\n");
        write("plugins/GriefPrevention/ClaimData/103.yml", """
            Lesser Boundary Corner: world;0;0
            Greater Boundary Corner: world;5;64;5
            """);
        List<String> out = importing("rg import griefprevention");
        assertSaid(out, "2 regions imported, 2 skipped, 2 flags.");

        Region claim = region("world", "gp_100");
        // Claims take the whole world height, -64 to 319, whatever y the corners give, and x 15.7
        // becomes 15.
        assertArrayEquals(new int[]{-10, -64, -20, 15, 319, 25}, bounds(claim.area()));
        // The owner and the UUID builder become owners. The named builder and manager become name:
        // groups, public is dropped, and the container name becomes a member group.
        assertEquals(Set.of(OWNER, MEMBER), claim.owners().players().keySet());
        assertEquals(Set.of("name:steve", "name:mod"), claim.owners().groups());
        assertEquals(Set.of("name:chesty"), claim.members().groups());
        assertTrue(claim.members().players().isEmpty());
        assertEquals(State.DENY, claim.flags().get("chest-access"));
        assertEquals(FlagGroup.NONMEMBERS, claim.flagGroups().get("chest-access"));
        assertNull(claim.parent());

        Region sub = region("world", "gp_101");
        assertSame(claim, sub.parent());
        assertEquals(1, sub.priority());
        assertTrue(sub.owners().isEmpty());
    }

    @Test
    void redProtectHoconBlocksBecomeRegionsWithMappedFlags() throws Exception {
        // Regions from data_world.conf land in world. Of four blocks, Bob House and farm import,
        // while bad.name (an id with a dot) and shapeless (no x or z bounds) are skipped.
        write("plugins/RedProtect/data/data_world.conf", """
            # RedProtect regions
            "Bob House" {
                name = "Bob House"
                minMbrX = -5
                maxMbrX = 5
                minMbrZ = 10
                maxMbrZ = 20
                minY = 40
                maxY = 90
                prior = 3,
                creator = "%s"
                admins = "%s:Anna;Carl"
                members = "Dave"
                welcome = "&bHi there"
                flags {
                    build = false
                    pvp = "true"
                    explosions = false
                    spawn-monsters = false
                    laser-beams = true
                    nested {
                        deep = 1
                    }
                }
            }
            farm = {
                minMbrX = 100
                maxMbrX = 110
                minMbrZ = 100
                maxMbrZ = 110
            }
            "bad.name" {
                minMbrX = 0
                maxMbrX = 1
                minMbrZ = 0
                maxMbrZ = 1
            }
            shapeless {
                minY = 0
            }
            """.formatted(OWNER, MEMBER));
        List<String> out = importing("rg import rp");
        // Seven flags: greeting from welcome, build, pvp, three from explosions, and mob-spawning
        // from spawn-monsters. laser-beams and the nested block have no match.
        assertSaid(out, "2 regions imported, 2 skipped, 7 flags.");
        assertSaid(out, "Flags with no match here were skipped: laser-beams, nested.");

        Region house = region("world", "bob_house");
        assertArrayEquals(new int[]{-5, 40, 10, 5, 90, 20}, bounds(house.area()));
        assertEquals(3, house.priority());
        // In admins, a UUID:name entry adds that player under the name (here MEMBER as Anna), and
        // a bare name becomes a name: group; the creator is an owner too.
        assertEquals(Set.of(OWNER, MEMBER), house.owners().players().keySet());
        assertEquals("Anna", house.owners().players().get(MEMBER));
        assertEquals(Set.of("name:carl"), house.owners().groups());
        assertEquals(Set.of("name:dave"), house.members().groups());
        assertEquals("<aqua>Hi there", house.flags().get("greeting"));
        // The string "true" and the plain booleans are both read: true gives ALLOW and false gives
        // DENY.
        assertEquals(State.DENY, house.flags().get("build"));
        assertEquals(State.ALLOW, house.flags().get("pvp"));
        for (String flag : List.of("other-explosion", "creeper-explosion", "tnt", "mob-spawning")) {
            assertEquals(State.DENY, house.flags().get(flag), flag);
        }
        // With no y bounds given, farm spans 0 to 255.
        assertArrayEquals(new int[]{100, 0, 100, 110, 255, 110}, bounds(region("world", "farm").area()));
        assertFalse(core().container().get("world").has("shapeless"));
    }
}
