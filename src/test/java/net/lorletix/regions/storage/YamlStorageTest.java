/*
 * Exercises the plugin's YAML storage end to end: each test edits the config, restarts the server,
 * drives it with console and player commands, then reads the files under the plugin's data folder
 * back with YamlConfiguration or as text. Writes happen off the main thread, so awaitFile polls
 * until a flushed file shows the expected text, and save runs "rg save", waits for async work and
 * returns only the console lines printed after the command. A test that changes the config must
 * call restart before the new values apply.
 */
package net.lorletix.regions.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class YamlStorageTest extends ServerTest {

    /**
     * Folder of the plugin's data, relative to the test's dir; data, read and write all take paths
     * below it.
     */
    private static final String DATA = "plugins/ShadowRegions/data/";

    private File data(String path) {
        return new File(dir, DATA + path);
    }

    /**
     * Polls up to 100 times at 50 ms (about 5 seconds) until the file exists and contains text; on
     * timeout it returns quietly and the assertions that follow report the failure.
     */
    private void awaitFile(String path, String text) throws Exception {
        for (int i = 0; i < 100 && !(data(path).isFile() && read(DATA + path).contains(text)); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Counting the output first keeps lines printed before the command from satisfying a later
     * assertSaid.
     */
    private List<String> save() {
        int start = server.output().size();
        run("rg save");
        server.server().awaitAsync(5000);
        List<String> out = server.output();
        return out.subList(start, out.size());
    }

    @Test
    void theFlushTimerWritesOneFilePerWorld() throws Exception {
        // A 1s flush interval lets the timer write the files with no explicit save.
        config("storage.flush-interval", "1s");
        restart();
        aliceHome();
        run("tp Alice world_nether 0 64 0", "as Alice rg pos1 0 10 0", "as Alice rg pos2 5 20 5", "as Alice rg define cellar");
        awaitFile("regions/world_nether.yml", "cellar:");
        awaitFile("regions/world.yml", "home:");

        YamlConfiguration world = YamlConfiguration.loadConfiguration(data("regions/world.yml"));
        String alice = StandinServer.offlineUuid("Alice").toString();
        assertEquals("world", world.getString("world"));
        assertEquals(1, world.getInt("format"));
        assertEquals(List.of("home"), List.copyOf(world.getConfigurationSection("regions").getKeys(false)));
        assertEquals("cuboid", world.getString("regions.home.type"));
        // These coordinates come from aliceHome; the region spans 11 blocks on each axis, as the
        // 1331 volume below shows.
        assertEquals(60, world.getInt("regions.home.min.y"));
        assertEquals(10, world.getInt("regions.home.max.z"));
        assertEquals("Alice", world.getString("regions.home.owners.players." + alice));
        assertEquals(alice, world.getString("regions.home.meta.created-by"));
        YamlConfiguration nether = YamlConfiguration.loadConfiguration(data("regions/world_nether.yml"));
        assertEquals(List.of("cellar"), List.copyOf(nether.getConfigurationSection("regions").getKeys(false)));
        // The cellar's pos1 and pos2 above give min.y 10 and max.y 20.
        assertEquals(10, nether.getInt("regions.cellar.min.y"));
        // Sorted because File.list gives no order; exactly one file per world holding regions.
        assertArrayEquals(new String[]{"world.yml", "world_nether.yml"}, sorted(data("regions").list()));
    }

    @Test
    void aFailedWriteWaitsForTheNextFlush() throws Exception {
        // A directory at the temporary-file path makes the write fail, so world.yml is never
        // created and the world stays queued.
        assertTrue(data("regions/world.yml.tmp").mkdirs());
        aliceHome();
        save();
        assertFalse(data("regions/world.yml").exists());
        assertSaid(run("rg storage"), "waiting to save: 1");

        // With the directory gone, the next save writes the queued world and the queue empties.
        assertTrue(data("regions/world.yml.tmp").delete());
        save();
        assertSaid(run("rg storage"), "waiting to save: 0");
        assertTrue(read(DATA + "regions/world.yml").contains("home:"));
    }

    @Test
    void startupBackupCopiesTheFilesAndKeepsTheNewest() throws Exception {
        String file = """
            world: world
            regions:
              home:
                min: {x: 0, y: 0, z: 0}
                max: {x: 3, y: 3, z: 3}
            """;
        write(DATA + "regions/world.yml", file);
        // Four dated backup folders, so pruning to keep 3 has something to remove.
        for (String old : List.of("20200101-000000", "20200102-000000", "20200103-000000", "20200104-000000")) {
            write(DATA + "backups/" + old + "/world.yml", "old");
        }
        // With startup backups off, nothing is copied or pruned and all four folders stay.
        config("storage.backup.keep", 3, "storage.backup.on-startup", false);
        restart();
        assertEquals(4, data("backups").list().length);

        // Startup now adds one new folder and prunes to 3: the two oldest seeded folders go, the
        // two newest stay, and the new one sorts last.
        config("storage.backup.keep", 3);
        restart();
        String[] kept = sorted(data("backups").list());
        assertEquals(3, kept.length);
        assertEquals(List.of("20200103-000000", "20200104-000000"), List.of(kept).subList(0, 2));
        // The new folder has the date-time shape and sorts after every seeded name.
        assertTrue(kept[2].matches("\\d{8}-\\d{6}") && kept[2].compareTo("2025") > 0, kept[2]);
        assertEquals(file, read(DATA + "backups/" + kept[2] + "/world.yml"));
        // The copied file's region spans 0..3 on each axis: 4 × 4 × 4 = 64.
        assertEquals(64, region("world", "home").area().volume());
    }

    @Test
    void historyStatsAndBlockLogAreWrittenWithinTheirLimits() throws Exception {
        write(DATA + "history.yml", "world:old: {0: {world: world, region: old, action: create, actor: Bob, detail: '', at: 1}}\n");
        write(DATA + "blocklog.txt", "1|-|?|world|1|1|1|minecraft:air|minecraft:dirt\n");
        // keep-per-region 2 caps each region's history at two entries, keys 0 and 1.
        config("rollback.enabled", true, "history.keep-per-region", 2);
        restart();
        aliceHome();
        run("rg flag home pvp deny", "rg flag home tnt deny", "place Alice 5 61 5 STONE");
        assertSaid(save(), "Saved");
        YamlConfiguration history = YamlConfiguration.loadConfiguration(data("history.yml"));
        // The seeded entry for world:old, a region this test never creates, is gone after the
        // save.
        assertEquals(List.of("world:home"), List.copyOf(history.getKeys(false)));
        assertEquals("flag-set", history.getString("world:home.1.action"));
        assertEquals(Set.of("0", "1"), history.getConfigurationSection("world:home").getKeys(false));
        // A save does not write stats; stats.yml shows up only after the next restart, holding the
        // one placement.
        assertFalse(data("stats.yml").exists());

        restart();
        assertSaid(run("rg history home"), "flag set by CONSOLE tnt = deny");
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(data("stats.yml"));
        assertEquals(1, stats.getInt("world:home.placed"));
        String alice = StandinServer.offlineUuid("Alice").toString();
        // The whole file must be this one line (time|uuid|name|world|x|y|z|before|after), so the
        // seeded line was not kept.
        assertTrue(read(DATA + "blocklog.txt").matches("\\d+\\|" + alice + "\\|Alice\\|world\\|5\\|61\\|5\\|minecraft:air\\|minecraft:stone\\R"),
                read(DATA + "blocklog.txt"));
    }

    @Test
    void loadingSkipsUnreadableRegionsAndTakesTheWorldFromTheFile() throws Exception {
        // The file name is not a world name; the world comes from the world key, and Cellar is
        // found below as cellar.
        write(DATA + "regions/copy.yml", """
            world: world_nether
            regions:
              Cellar:
                min: {x: 0, y: 0, z: 0}
                max: {x: 1, y: 1, z: 1}
              flat:
                type: polygon
                points: ['0,0', '5,5', 'x,y']
              ball:
                type: sphere
                centre: {x: 0, y: 0, z: 0}
            """);
        restart();
        // 0..1 on each axis gives 2 × 2 × 2 = 8.
        assertEquals(8, region("world_nether", "cellar").area().volume());
        assertEquals(1, core().container().totalRegions());
        // The polygon's 'x,y' point and the sphere's missing size make both unreadable; each is
        // skipped and reported as file -> region, leaving one region loaded.
        assertEquals(List.of("copy.yml -> flat: unreadable shape", "copy.yml -> ball: unreadable shape"),
                core().storage().loadProblems());
    }

    @Test
    void theStorageTypeAndHostChooseTheBackend() throws Exception {
        // MYSQL with no host set still runs on YAML.
        config("storage.type", "MYSQL");
        restart();
        assertSaid(run("rg storage"), "Storage: YAML");
        aliceHome();

        // Port 1 with a 1s connection timeout makes the migration fail quickly, while the active
        // storage stays YAML.
        config("storage.type", "files", "storage.mysql.host", "localhost", "storage.mysql.port", 1,
                "storage.pool.connection-timeout", "1s");
        restart();
        assertSaid(run("rg storage"), "Storage: YAML");
        assertEquals(1331, region("world", "home").area().volume());
        run("rg storage migrate -f");
        server.server().awaitAsync(10_000);
        assertTrue(server.output().stream().anyMatch(line -> line.startsWith("[CONSOLE] Migration failed: ")), server.output()::toString);
    }

    /**
     * Sorts in place and returns the same array.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
