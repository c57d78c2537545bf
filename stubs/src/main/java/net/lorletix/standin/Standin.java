// Stand-in for a running Paper server as a whole: builds the server with the host's built-in plugins (the stand-ins of
// PlaceholderAPI, dynmap, WorldEdit, ShadowEssentials and Vault), loads the plugins to test, enables them, and runs
// console lines (README.md, "Start") while collecting what is printed. Main uses it for plugins/*.jar; the plugin's
// tests use start(workDir), which loads the plugin whose plugin.yml is on the class path.
package net.lorletix.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.lorletix.standin.plugins.ShadowEssentialsPlugin;
import net.lorletix.standin.plugins.VaultPlugin;
import net.lorletix.standin.plugins.dynmap.DynmapPlugin;
import net.lorletix.standin.plugins.worldedit.WorldEditPlugin;

import org.bukkit.plugin.java.JavaPlugin;

public final class Standin {

    private record Builtin(String version, Supplier<? extends JavaPlugin> factory) {
    }

    private static final Map<String, Builtin> BUILTINS = new LinkedHashMap<>();

    static {
        builtin("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin::new);
        builtin("dynmap", "3.7", DynmapPlugin::new);
        builtin("WorldEdit", "7.3.0", WorldEditPlugin::new);
        builtin("ShadowEssentials", "1.0.0", ShadowEssentialsPlugin::new);
        builtin("Vault", "1.7.3", VaultPlugin::new);
    }

    private final StandinServer server;
    private final ConsoleLines lines;
    private final List<String> output = new ArrayList<>();

    private Standin(File workDir, boolean print) {
        StandinServer.sink((receiver, text) -> {
            String line = "[" + receiver + "] " + text;
            if (print) {
                System.out.println(line);
                return;
            }
            synchronized (output) {
                output.add(line);
            }
        });
        this.server = new StandinServer();
        this.lines = new ConsoleLines(server);
        File pluginsFolder = new File(workDir, "plugins");
        BUILTINS.forEach((name, builtin) -> server.pluginManager().addBuiltin(builtin.factory().get(), name, builtin.version(), pluginsFolder));
    }

    /**
     * Adds (or replaces) a built-in plugin that every later start registers and enables before the tested plugins,
     * e.g. another plugin's stand-in.
     */
    public static synchronized void builtin(String name, String version, Supplier<? extends JavaPlugin> factory) {
        BUILTINS.put(name, new Builtin(version, factory));
    }

    /** A server in workDir running the built-ins and the plugin whose plugin.yml is on the context class path. */
    public static Standin start(File workDir) throws Exception {
        Standin standin = new Standin(workDir, false);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        standin.server.pluginManager().loadPluginFromClassPath(loader != null ? loader : Standin.class.getClassLoader(),
                new File(workDir, "plugins"));
        standin.server.pluginManager().enablePlugins();
        return standin;
    }

    /** A server in workDir running the built-ins and every jar in workDir/plugins; it prints instead of collecting. */
    static Standin startFromJars(File workDir) {
        Standin standin = new Standin(workDir, true);
        standin.server.pluginManager().loadPlugins(new File(workDir, "plugins"));
        standin.server.pluginManager().enablePlugins();
        return standin;
    }

    public StandinServer server() {
        return server;
    }

    /** Runs one console line; false after "stop". */
    boolean line(String line) {
        return lines.run(line);
    }

    /** Runs one console line (see ConsoleLines) and returns the lines "[receiver] text" printed meanwhile. */
    public List<String> run(String line) {
        int start;
        synchronized (output) {
            start = output.size();
        }
        lines.run(line);
        synchronized (output) {
            return new ArrayList<>(output.subList(start, output.size()));
        }
    }

    /** Every line "[receiver] text" printed since the start. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Disables every plugin (the last loaded first) and stops the async threads. */
    public void stop() {
        lines.run("stop");
    }
}
