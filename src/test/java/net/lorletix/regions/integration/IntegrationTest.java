/*
 * Checks the hooks into other server plugins through console commands that report what each hook
 * received: PlaceholderAPI values, dynmap markers and style, WorldEdit selections, and the suite
 * announcement and status line.
 */
package net.lorletix.regions.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.region.RegionType;

import org.junit.jupiter.api.Test;

class IntegrationTest extends ServerTest {

    @Test
    void placeholdersAnswerForTheRegionThePlayerStandsIn() {
        aliceHome();
        run("join Bob", "as Alice rg flag home pvp deny", "as Alice rg addmember home Bob", "tp Alice world 5 65 5",
                "as Alice rg bypass");
        // Alice stands inside home, which she owns and where pvp is denied, with bypass on; being
        // owner makes is_member yes as well.
        assertSaid(run("papi Alice %shadowregions_current%|%shadowregions_count%|%shadowregions_owners%|%shadowregions_priority%"
                + "|%shadowregions_is_owner%|%shadowregions_is_member%|%shadowregions_flag_pvp%|%shadowregions_world_total%"
                + "|%shadowregions_bypass%"), "[CONSOLE] home|1|Alice|0|yes|yes|deny|1|yes");
        // An unset flag gives an empty value, and an unknown placeholder is left as written.
        assertSaid(run("papi Alice %shadowregions_members%|%shadowregions_flag_nope%|%shadowregions_whatever%"),
                "[CONSOLE] Bob||%shadowregions_whatever%");
        run("tp Alice world 100 65 100");
        // Outside every region, current and owner give -, while current_name is empty.
        assertSaid(run("papi Alice %shadowregions_current%|[%shadowregions_current_name%]|%shadowregions_owner%|%shadowregions_is_owner%"),
                "[CONSOLE] -|[]|-|no");
        run("quit Alice");
        // Once Alice is offline, her counts still answer: home is 11 x 11 x 11, so owned_blocks is
        // 1,331 with a grouping comma, while current stays unresolved.
        assertSaid(run("papi Alice %shadowregions_owned%|%shadowregions_owned_blocks%|%shadowregions_total%|%shadowregions_current%"),
                "[CONSOLE] 1|1,331|1|%shadowregions_current%");
    }

    @Test
    void dynmapDrawsRegionsAtEnableReloadAndImportWithTheConfiguredStyle() throws Exception {
        aliceHome();
        // Markers are drawn at enable, reload and import: home, made after enable, is not drawn
        // yet, and the reload below draws both home and ball.
        assertEquals(List.of("[CONSOLE] set shadowregions \"Region\" (0 area markers)"), run("dynmap"));
        run("as Alice rg sel sphere", "as Alice rg pos1 100 64 100", "as Alice rg pos2 105 64 100", "as Alice rg define ball");
        String config = read("plugins/ShadowRegions/config.yml");
        write("plugins/ShadowRegions/config.yml", config.replace("label: Region", "label: Claims")
                .replace("line-weight: 2", "line-weight: 4"));
        run("rg reload");
        List<String> out = run("dynmap");
        assertSaid(out, "set shadowregions \"Claims\" (2 area markers)");
        // Marker edges run one past the last block, so home's blocks 0..10 and 60..70 give x up to
        // 11.0 and ytop 71.0.
        assertSaid(out, "area world_home \"home\" in world x=[0.0, 11.0, 11.0, 0.0] z=[0.0, 0.0, 11.0, 11.0] ytop=71.0 ybottom=60.0");
        assertSaid(out, "fill=#7B2FF7/0.25 line=4/#F107A3/0.8");
        String ball = out.stream().filter(line -> line.contains("world_ball")).findFirst().orElseThrow();
        // The sphere's outline is sent as 20 x points.
        assertEquals(20, ball.substring(ball.indexOf("x=[") + 3, ball.indexOf(']', ball.indexOf("x=["))).split(",").length, ball);
        assertSaid(run("rg status"), "dynmap: 2 areas drawn");

        run("as Alice rg remove home -f");
        // Removing home does not redraw, so the count stays at 2; the import then redraws with
        // ball and shop, again 2.
        assertSaid(run("dynmap"), "(2 area markers)");
        write("plugins/WorldGuard/worlds/world/regions.yml", "regions:\n  shop:\n    min: {x: 50, y: 0, z: 50}\n    max: {x: 60, y: 9, z: 60}\n");
        run("rg import wg");
        server.server().awaitAsync(5000);
        run("tick");
        out = run("dynmap");
        assertSaid(out, "(2 area markers)");
        assertSaid(out, "area world_shop \"shop\"");
    }

    @Test
    void worldEditSelectionBecomesTheWandSelection() {
        run("join Alice", "op Alice");
        assertSaid(run("as Alice rg sel we"), "No WorldEdit selection found.");
        run("we Alice cuboid 4 60 4 0 64 9");
        // The cuboid spans x 0..4, y 60..64 and z 4..9, so 5 x 5 x 6 = 150 blocks.
        assertSaid(run("as Alice rg sel we"), "WorldEdit selection loaded: 5 x 5 x 6 (150 blocks).");
        run("as Alice rg define yard");
        assertEquals(150, region("world", "yard").area().volume());

        run("we Alice poly 60 70 0 0 10 0 5 10", "as Alice rg sel we", "as Alice rg define tri");
        assertEquals(RegionType.POLYGON, region("world", "tri").area().type());
        assertEquals(70, region("world", "tri").area().maxY());
        run("we Alice sphere 100 64 100 3", "as Alice rg sel we", "as Alice rg define ball");
        assertEquals(RegionType.SPHERE, region("world", "ball").area().type());
        // A sphere given three radii becomes a cylinder, and minY 62 is the centre at 64 less 2.
        run("we Alice sphere 200 64 200 4 2 6", "as Alice rg sel we", "as Alice rg define egg");
        assertEquals(RegionType.CYLINDER, region("world", "egg").area().type());
        assertEquals(62, region("world", "egg").area().minY());
        run("we Alice cyl 300 300 3 5 60 70", "as Alice rg sel we", "as Alice rg define tube");
        assertEquals(RegionType.CYLINDER, region("world", "tube").area().type());
        // maxZ 305 is the centre z of 300 plus 5.
        assertEquals(305, region("world", "tube").area().maxZ());
    }

    @Test
    void suiteAnnouncesOnceAndStatusNamesTheShadowPlugins() {
        // Status names each Shadow plugin with whether it is installed, and the suite hook gets
        // one announcement carrying the core version and api 1.
        assertSaid(run("rg status"), "Suite: ShadowEssentials installed, ShadowEconomy missing, ShadowPermissions missing");
        assertEquals(List.of("[CONSOLE] announced shadowregions \"ShadowRegions\" version " + core().version() + " api 1"), run("suite"));
    }
}
