package net.lorletix.regions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.lorletix.regions.api.ShadowRegionsAPI;
import net.lorletix.regions.region.Region;
import net.lorletix.standin.Standin;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in host in a fresh folder with the plugin enabled, as a server does, and drives it with
 * console lines (see net.lorletix.standin.ConsoleLines). Subclasses write files before the start in prepare().
 */
public abstract class ServerTest {

    @TempDir
    protected File dir;
    protected Standin server;

    @BeforeEach
    void startServer() throws Exception {
        prepare();
        server = Standin.start(dir);
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs before the start: write plugins/ShadowRegions/config.yml or other files here. */
    protected void prepare() throws Exception {
    }

    /** Stops and starts the server again in the same folder. */
    protected void restart() throws Exception {
        server.stop();
        server = Standin.start(dir);
    }

    /** Writes a file under the server's folder. */
    protected File write(String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Writes plugins/ShadowRegions/config.yml: the shipped config.yml with each key set to the value after it. */
    protected void config(Object... keysAndValues) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = ServerTest.class.getResourceAsStream("/config.yml")) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            yaml.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        write("plugins/ShadowRegions/config.yml", yaml.saveToString());
    }

    protected String read(String path) throws IOException {
        return Files.readString(new File(dir, path).toPath());
    }

    /** Runs console lines and returns everything printed meanwhile, one "[receiver] text" line each. */
    protected List<String> run(String... lines) {
        List<String> out = new java.util.ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    /** Joins an op named Alice who selects 0 60 0 to 10 70 10 and defines the region home. */
    protected void aliceHome() {
        run("join Alice", "op Alice", "as Alice rg pos1 0 60 0", "as Alice rg pos2 10 70 10", "as Alice rg define home");
    }

    protected static RegionsCore core() {
        return ((ShadowRegionsPlugin) Bukkit.getPluginManager().getPlugin("ShadowRegions")).core();
    }

    protected static Region region(String world, String id) {
        return ShadowRegionsAPI.getIfPresent().region(world, id);
    }

    /** Asserts that some printed line contains the text. */
    protected static void assertSaid(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "no line contains \"" + text + "\" in " + out);
    }

    /** An online player of the stand-in host. */
    protected net.lorletix.standin.StandinPlayer online(String name) {
        return server.server().player(name);
    }

    /** Collects, from now on, the messages the plugin logs. */
    protected static List<String> logged() {
        List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
        core().logger().addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(java.util.logging.LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    /** Fires an event through the plugin manager, as the host does, and returns it to read what the handlers did. */
    protected static <T extends org.bukkit.event.Event> T fire(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }
}
