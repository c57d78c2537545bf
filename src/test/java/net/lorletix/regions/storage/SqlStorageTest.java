/*
 * Runs the plugin with MySQL/MariaDB storage against a local test database and checks what reaches
 * the tables. The tests cover restart round trips, skipping unreadable rows, a rejected table
 * prefix, migration between YAML and the database, and what happens when the server cannot be
 * reached. prepare() drops the te_sql_ tables and writes the connection settings before each test.
 * sql() reads or changes the database directly, snapshot() captures every loaded region in
 * serialized form, and async() waits for work the plugin does off the main thread.
 */
package net.lorletix.regions.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.api.ShadowRegionsAPI;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;
import net.lorletix.standin.Standin;
import net.lorletix.standin.StandinServer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** storage.type MYSQL against the local MariaDB (README: database shadowregions_test on localhost:3306). */
class SqlStorageTest extends ServerTest {

    private static final String URL = "jdbc:mariadb://localhost:3306/shadowregions_test";
    private static final String PREFIX = "te_sql_";
    /**
     * Alice's offline-mode UUID as text, the form it takes in member rows and in the YAML files.
     */
    private static final String ALICE = StandinServer.offlineUuid("Alice").toString();

    @Override
    protected void prepare() throws Exception {
        // Dropping all six tables makes each test start from an empty schema, which the plugin
        // then sets up again on start.
        sql("DROP TABLE IF EXISTS " + tables(PREFIX));
        mysql("MYSQL");
    }

    private static String tables(String prefix) {
        return String.join(", ", List.of(prefix + "meta", prefix + "region", prefix + "region_member",
                prefix + "region_flag", prefix + "region_condition", prefix + "region_meta"));
    }

    private void mysql(String type, Object... more) throws Exception {
        // Key and value pairs in turn; the 2s connection timeout keeps a failed connect short.
        List<Object> settings = new ArrayList<>(List.of("storage.type", type, "storage.mysql.host", "localhost",
                "storage.mysql.database", "shadowregions_test", "storage.mysql.username", "shadowregions",
                "storage.mysql.password", "shadowregions", "storage.table-prefix", PREFIX,
                "storage.pool.connection-timeout", "2s"));
        // The extra pairs come after the defaults, so a key given again, such as
        // storage.table-prefix, appears twice, and the later value is the one the tests expect to
        // take effect.
        settings.addAll(List.of(more));
        config(settings.toArray());
    }

    private static List<String> sql(String statement) throws Exception {
        List<String> rows = new ArrayList<>();
        // Opens its own connection on each call, apart from the plugin's pool.
        try (Connection c = DriverManager.getConnection(URL, "shadowregions", "shadowregions");
             Statement s = c.createStatement()) {
            // execute returns true only when there is a result set, so DROP and INSERT statements
            // give an empty list.
            if (s.execute(statement)) {
                ResultSet rs = s.getResultSet();
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getString(i));
                    }
                    // Columns are joined with '|' in select order; a NULL column reaches
                    // String.join as null and shows as "null".
                    rows.add(String.join("|", row));
                }
            }
        }
        return rows;
    }

    /** Every region of every world in its storage form, keyed by world:id. */
    private static Map<String, Map<String, Object>> snapshot() {
        Map<String, Map<String, Object>> all = new LinkedHashMap<>();
        for (RegionManager manager : core().container().managers()) {
            // allWithGlobal includes the __global__ region, so it is compared as well.
            for (Region region : manager.allWithGlobal()) {
                // The world:id key keeps regions of different worlds apart.
                all.put(manager.world() + ":" + region.id(), RegionSerializer.toMap(region));
            }
        }
        return all;
    }

    private List<String> async(String line) {
        // Remembers where the output stands, so only the lines caused by this command are
        // returned.
        int start = server.output().size();
        run(line);
        // Waits up to 10,000 ms for async tasks, so the save and migrate messages are in the
        // output before it is read.
        server.server().awaitAsync(10_000);
        List<String> out = server.output();
        // Returns a view into the server's output list, not a copy.
        return out.subList(start, out.size());
    }

    @Test
    void regionsCreatedEditedAndRemovedSurviveRestarts() throws Exception {
        aliceHome();
        run("join Bob", "as Alice rg flag home greeting <green>Hi there", "as Alice rg flag home pvp deny -g nonmembers",
                "as Alice rg addmember home Bob", "as Alice rg setpriority home 4",
                "as Alice rg pos1 20 60 20", "as Alice rg pos2 25 65 25", "as Alice rg define shed",
                "as Alice rg pos1 30 60 30", "as Alice rg define barn");
        restart();
        // home, shed and barn exist; barn used the new pos1 together with shed's pos2.
        assertEquals(3, core().container().totalRegions());
        // shed is removed and defined again before the next flush: the delete runs first, then the write.
        run("join Alice", "op Alice", "as Alice rg remove barn -f", "as Alice rg remove shed -f",
                "as Alice rg pos1 40 60 40", "as Alice rg pos2 41 61 41", "as Alice rg define shed",
                "as Alice rg flag home greeting", "as Alice rg removemember home Bob", "as Alice rg flag home heal-amount 2.5",
                "rg setparent shed home");
        // After barn and shed are removed and shed is defined again, only home and shed remain.
        assertSaid(run("rg storage status"), "Storage: MySQL/MariaDB (localhost:3306/shadowregions_test) | 2 regions");

        // AUTO with a host keeps the database.
        mysql("AUTO");
        restart();
        Region home = region("world", "home");
        assertNull(region("world", "barn"));
        // The new shed spans 40..41 on each axis, so 2 x 2 x 2 = 8.
        assertEquals(8, region("world", "shed").area().volume());
        assertEquals(4, home.priority());
        assertEquals(1331, home.area().volume());
        assertEquals(State.DENY, home.flag(Flags.PVP));
        assertEquals(FlagGroup.NONMEMBERS, home.flagGroups().get("pvp"));
        assertEquals(2.5, home.flag(Flags.HEAL_AMOUNT));
        assertNull(home.flag(Flags.GREETING));
        assertTrue(home.members().players().isEmpty());
        // The rows come back in id order, one per region, and barn is gone from every table.
        assertEquals(List.of("world|home|cuboid|0|60|0|10|70|10", "world|shed|cuboid|40|60|40|41|61|41"),
                sql("SELECT world, id, type, min_x, min_y, min_z, max_x, max_y, max_z FROM " + PREFIX + "region ORDER BY id"));
        // Each region has a single member-table row, naming Alice.
        assertEquals(List.of("home|1|0|" + ALICE + "|Alice", "shed|1|0|" + ALICE + "|Alice"),
                sql("SELECT region, kind, kind_t, value, label FROM " + PREFIX + "region_member ORDER BY region"));
        assertEquals(List.of("2"), sql("SELECT v FROM " + PREFIX + "meta WHERE k = 'schema_version'"));
        assertEquals(List.of(), sql("SELECT flag FROM " + PREFIX + "region_flag WHERE region = 'barn'"));
        // Renaming a parent rewrites its children's link too.
        run("join Alice", "op Alice", "as Alice rg rename home house");
        restart();
        assertEquals("house", region("world", "shed").parent().id());
        // Dropping a table under the running plugin makes the next save fail, and the error
        // reaches whoever ran rg save.
        sql("DROP TABLE " + PREFIX + "region_flag");
        run("join Alice", "op Alice", "as Alice rg flag house pvp allow");
        assertSaid(async("rg save"), "Could not save the changes: ");
    }

    @Test
    void loadingSkipsRowsItCannotRead() throws Exception {
        String region = "INSERT INTO " + PREFIX + "region (world, id, type, max_x, max_y, max_z, points, parent, created_at, "
                + "created_by, updated_at) VALUES ";
        // Inserts three region rows by hand: flat and ball are not loaded, while odd, with an
        // unknown type, a blank parent and a creator that is not a UUID, loads with those fields
        // cleared.
        sql(region + "('world', 'flat', 'polygon', 0, 0, 0, '1,1;2,2', NULL, 1, NULL, 1), "
                + "('world', 'ball', 'sphere', 0, 0, 0, 'sphere:1,2', NULL, 1, NULL, 1), "
                + "('world', 'odd', 'weird', 2, 2, 2, NULL, ' ', 1, 'not-a-uuid', 1)");
        // odd's member value 'nobody' is not a UUID, and flat's row belongs to a region that does
        // not load.
        sql("INSERT INTO " + PREFIX + "region_member VALUES ('world', 'odd', 0, 0, 'nobody', 'x'), ('world', 'flat', 1, 1, 'g', NULL)");
        sql("INSERT INTO " + PREFIX + "region_flag VALUES ('world', 'odd', 'no-such-flag', 'x', NULL), "
                + "('world', 'odd', 'pvp', 'maybe', NULL), ('world', 'odd', 'heal-delay', '4', 'all')");
        sql("INSERT INTO " + PREFIX + "region_meta VALUES ('world', 'odd', 'expires-at', '12x'), ('world', 'odd', 'colour', 'red')");
        restart();
        Region odd = region("world", "odd");
        assertEquals(1, core().container().totalRegions());
        // 27 = 3 x 3 x 3, so odd loads as a box reaching 2,2,2 despite its unknown type.
        assertEquals(27, odd.area().volume());
        assertNull(odd.parentId());
        assertNull(odd.createdBy());
        // Only heal-delay survives, and its 'all' group is not recorded.
        assertEquals(Map.of("heal-delay", 4), odd.flags());
        assertTrue(odd.flagGroups().isEmpty() && odd.members().players().isEmpty());
        // An expires-at of '12x' does not parse and is read as 0.
        assertEquals(0, odd.expiresAt());
    }

    @Test
    void anUnsafeTablePrefixFallsBackToTheDefault() throws Exception {
        sql("DROP TABLE IF EXISTS " + tables("sr_"));
        // A prefix carrying SQL is not used; the tables appear under sr_ instead.
        mysql("MYSQL", "storage.table-prefix", "te_sql_region; DROP TABLE te_sql_meta; --");
        restart();
        aliceHome();
        restart();
        assertEquals(List.of("home"), sql("SELECT id FROM sr_region"));
        // The te_sql_meta table from prepare is still there, so the DROP inside the rejected
        // prefix never ran.
        assertEquals(List.of("2"), sql("SELECT v FROM " + PREFIX + "meta"));
        sql("DROP TABLE " + tables("sr_"));
    }

    @Test
    void migrateCopiesEveryRegionFromYamlIntoMariaDbAndBack() throws Exception {
        // Covers each region type and many kinds of flag value, together with owners, groups,
        // conditions and meta; ALICE fills the three %s slots.
        write("plugins/ShadowRegions/data/regions/world.yml", """
            world: world
            format: 1
            regions:
              home:
                type: cuboid
                min: {x: 0, y: 60, z: 0}
                max: {x: 10, y: 70, z: 10}
                priority: 3
                owners: {players: {%s: Alice}, groups: [admins, builders]}
                members: {players: {}, groups: [guests]}
                flags:
                  pvp: deny
                  greeting: '<green>Hi, friend'
                  blocked-cmds: [/spawn, /home]
                  deny-spawn: [ZOMBIE, CREEPER]
                  blocked-blocks: [TNT]
                  heal-amount: 2.5
                  feed-delay: 3
                  game-mode: CREATIVE
                  teleport: world,1,64,1
                  buyable: true
                flag-groups: {pvp: nonmembers}
                conditions:
                - when: time night
                  flags: {pvp: allow, mob-spawning: deny}
                - when: players >= 5
                  flags: {entry: deny}
                meta: {created-at: 1700000000000, updated-at: 1700000100000, created-by: %s,
                  expires-at: 1900000000000, rented-until: 1800000000000, rented-by: %s}
              plot:
                type: polygon
                points: ['20,20', '30,20', '25,30']
                min-y: 50
                max-y: 90
                parent: home
                owners: {players: {}, groups: []}
                members: {players: {}, groups: []}
                flags: {}
                meta: {created-at: 1, updated-at: 2}
              ball:
                type: sphere
                centre: {x: 100, y: 64, z: 100}
                radius: 6
                flags: {}
                meta: {created-at: 1, updated-at: 2}
              tower:
                type: cylinder
                centre: {x: -50, y: 0, z: -50}
                radius-x: 4
                radius-z: 7
                min-y: 0
                max-y: 120
                flags: {}
                meta: {created-at: 1, updated-at: 2}
              __global__:
                type: global
                flags: {fire-spread: deny}
                meta: {created-at: 1, updated-at: 2}
            """.formatted(ALICE, ALICE, ALICE));
        write("plugins/ShadowRegions/data/regions/world_nether.yml", """
            regions:
              cellar:
                type: cuboid
                min: {x: 0, y: 10, z: 0}
                max: {x: 5, y: 20, z: 5}
                meta: {created-at: 1, updated-at: 2}
            """);
        mysql("YAML");
        restart();
        Map<String, Map<String, Object>> before = snapshot();
        // Five regions come from world.yml, counting __global__, plus cellar from
        // world_nether.yml.
        assertEquals(6, before.size());

        assertSaid(run("rg storage migrate"), "Copy every region from YAML to MySQL?");
        // Without -f, migrate only asks and writes no rows.
        assertEquals(List.of(), sql("SELECT id FROM " + PREFIX + "region"));
        assertSaid(async("rg storage migrate -f"), "6 regions copied to MySQL.");
        assertEquals(6, sql("SELECT id FROM " + PREFIX + "region").size());
        // Migrating copies the data but leaves the storage type as it was.
        assertSaid(run("rg storage"), "Storage: YAML");

        mysql("MYSQL");
        restart();
        // Loading from the database gives the same serialized regions that YAML did, including the
        // parent link.
        assertEquals(before, snapshot());
        assertEquals("home", region("world", "plot").parent().id());

        // The YAML files are deleted so that the reverse migration has to write them anew.
        for (File file : new File(dir, "plugins/ShadowRegions/data/regions").listFiles()) {
            assertTrue(file.delete());
        }
        assertSaid(async("rg storage migrate -f"), "6 regions copied to YAML.");
        mysql("YAML");
        restart();
        assertEquals(before, snapshot());
    }

    @Test
    void unreachableServerMakesThePluginReadOnlyOrDisablesIt() throws Exception {
        int closed;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so connects to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        mysql("MYSQL", "storage.mysql.port", closed, "storage.pool.connection-timeout", "1s");
        restart();
        aliceHome();
        // With the default fail-safe the plugin stays up but read-only: define is refused and the
        // API is still there.
        assertSaid(run("as Alice rg define home"), "Storage is read-only after a failure, so changes are refused.");
        assertNull(region("world", "home"));
        assertTrue(ShadowRegionsAPI.getIfPresent() != null);

        mysql("MYSQL", "storage.mysql.port", closed, "storage.pool.connection-timeout", "1s", "storage.fail-safe", false);
        server.stop();
        // The history file is written while the server is stopped, to check that it is still there
        // after the plugin disables itself.
        File history = write("plugins/ShadowRegions/data/history.yml", "world:home: {0: {world: world, region: home, action: create, actor: Alice, detail: '', at: 1}}\n");
        server = Standin.start(dir);
        // With storage.fail-safe false, the failed connection disables the plugin and removes the
        // API.
        assertFalse(Bukkit.getPluginManager().getPlugin("ShadowRegions").isEnabled());
        assertNull(ShadowRegionsAPI.getIfPresent());
        assertTrue(history.exists());
    }
}
