// Stand-in for Paper's plugin manager (org.bukkit.plugin.SimplePluginManager and the plugin loading around it):
// loads plugins from jars or from the class path, enables and disables them, dispatches events, keeps the
// permissions plugin.yml declares, and holds the commands registered through the COMMANDS lifecycle event.
package net.lorletix.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.Yaml;

public final class StandinPluginManager implements PluginManager {

    private final StandinServer server;
    private final JavaPluginLoader loader = new JavaPluginLoader();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final Map<Plugin, StandinLifecycle> lifecycles = new LinkedHashMap<>();
    private final StandinCommands commands = new StandinCommands();
    private final List<StandinPluginClassLoader> classLoaders = new CopyOnWriteArrayList<>();
    private final Map<Plugin, List<String>> depends = new ConcurrentHashMap<>();

    public StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    // ---- loading ----

    /** Loads every *.jar of the folder, in name order. */
    public List<Plugin> loadPlugins(File folder) {
        List<Plugin> loaded = new ArrayList<>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return loaded;
        }
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            try {
                loaded.add(loadPlugin(jar));
            } catch (Exception e) {
                Logger.getLogger("Standin").log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        return loaded;
    }

    /** Loads a plugin jar as Paper does: plugin.yml, its own class loader, data folder beside the jar. */
    public Plugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        StandinPluginClassLoader classLoader = new StandinPluginClassLoader(jar, getClass().getClassLoader(), classLoaders);
        URL yml = classLoader.getResource("plugin.yml");
        if (yml == null) {
            classLoader.close();
            throw new IOException("Jar does not contain plugin.yml: " + jar);
        }
        classLoaders.add(classLoader);
        return load(yml, classLoader, jar.getParentFile());
    }

    /** Loads the plugin whose plugin.yml is on the class path (the plugin's own tests). */
    public Plugin loadPluginFromClassPath(ClassLoader classLoader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        URL yml = classLoader.getResource("plugin.yml");
        if (yml == null) {
            throw new IOException("No plugin.yml on the class path");
        }
        return load(yml, classLoader, pluginsFolder);
    }

    private Plugin load(URL yml, ClassLoader classLoader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> map;
        try (InputStream in = yml.openStream()) {
            map = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(map.get("name")),
                String.valueOf(map.get("version")), String.valueOf(map.get("main")));
        if (plugins.containsKey(description.getName())) {
            throw new IllegalStateException("Ambiguous plugin name '" + description.getName() + "'");
        }
        StandinLifecycle lifecycle = new StandinLifecycle();
        JavaPlugin plugin = loader.loadPlugin(description, classLoader, new File(pluginsFolder, description.getName()),
                logger(description.getName()), lifecycle);
        addPermissions(map.get("permissions"));
        depends.put(plugin, map.get("depend") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of());
        return add(plugin, lifecycle);
    }

    /** Adds a plugin made by the host itself (the stand-ins of other plugins), not yet enabled. */
    public Plugin addBuiltin(JavaPlugin plugin, String name, String version, File pluginsFolder) {
        StandinLifecycle lifecycle = new StandinLifecycle();
        loader.initialize(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()),
                plugin.getClass().getClassLoader(), new File(pluginsFolder, name), logger(name), lifecycle);
        return add(plugin, lifecycle);
    }

    private synchronized Plugin add(JavaPlugin plugin, StandinLifecycle lifecycle) {
        plugins.put(plugin.getName(), plugin);
        lifecycles.put(plugin, lifecycle);
        plugin.getLogger().info("Loading server plugin " + plugin.getDescription().getFullName());
        return plugin;
    }

    private static Logger logger(String name) {
        Logger logger = Logger.getLogger("Standin." + name);
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) {
            logger.addHandler(new StandinLog(name));
        }
        return logger;
    }

    /** Reads plugin.yml's permissions: node -> {description, default, children}. */
    @SuppressWarnings("unchecked")
    private synchronized void addPermissions(Object section) {
        if (!(section instanceof Map<?, ?> nodes)) {
            return;
        }
        for (Map.Entry<?, ?> entry : nodes.entrySet()) {
            Map<String, Object> data = entry.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            Object def = data.get("default");
            PermissionDefault value = def == null ? null : PermissionDefault.getByName(String.valueOf(def));
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (data.get("children") instanceof Map<?, ?> map) {
                map.forEach((child, set) -> children.put(String.valueOf(child), !Boolean.FALSE.equals(set)));
            } else if (data.get("children") instanceof List<?> list) {
                list.forEach(child -> children.put(String.valueOf(child), true));
            }
            String name = String.valueOf(entry.getKey());
            permissions.putIfAbsent(name.toLowerCase(Locale.ROOT), new Permission(name, value, children));
        }
    }

    // ---- permissions ----

    /** A permission declared in a plugin.yml, or null. */
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The effective permissions of a permissible as Bukkit computes them: the declared permissions whose default
     * holds for {@code op}, with their children, then each explicitly set node with its children (inverted
     * under a false node). Keys are lower case.
     */
    public synchronized Map<String, Boolean> permissions(boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Permission permission : permissions.values()) {
            if (permission.getDefault().getValue(op)) {
                result.put(permission.getName().toLowerCase(Locale.ROOT), true);
                addChildren(result, permission.getChildren(), false);
            }
        }
        for (Map.Entry<String, Boolean> entry : explicit.entrySet()) {
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            result.put(name, entry.getValue());
            Permission permission = permissions.get(name);
            if (permission != null) {
                addChildren(result, permission.getChildren(), !entry.getValue());
            }
        }
        return result;
    }

    private void addChildren(Map<String, Boolean> result, Map<String, Boolean> children, boolean invert) {
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            String name = child.getKey().toLowerCase(Locale.ROOT);
            boolean value = child.getValue() ^ invert;
            result.put(name, value);
            Permission permission = permissions.get(name);
            if (permission != null) {
                addChildren(result, permission.getChildren(), !value);
            }
        }
    }

    // ---- plugins ----

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Enables every loaded plugin in load order. */
    public void enablePlugins() {
        for (Plugin plugin : getPlugins()) {
            enablePlugin(plugin);
        }
    }

    /**
     * Enables the plugins named in its plugin.yml's depend first, then runs onEnable (a throw disables the plugin
     * again), fires PluginEnableEvent, then runs the plugin's COMMANDS lifecycle handlers so its commands can be used.
     */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        for (String name : depends.getOrDefault(plugin, List.of())) {
            Plugin dependency = getPlugin(name);
            if (dependency != null && dependency != plugin) {
                enablePlugin(dependency);
            }
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            loader.enablePlugin(plugin);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
            disablePlugin(plugin);
            return;
        }
        if (!plugin.isEnabled()) {
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
        StandinLifecycle lifecycle;
        synchronized (this) {
            lifecycle = lifecycles.get(plugin);
        }
        if (lifecycle != null) {
            lifecycle.runCommands(commands.registrar(plugin), plugin);
        }
    }

    /** Fires PluginDisableEvent, runs onDisable, then drops the plugin's tasks, services, listeners and commands. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            loader.disablePlugin(plugin);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
        server.cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        commands.unregister(plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            disablePlugin(all[i]);
        }
    }

    // ---- events ----

    /** Registers every @EventHandler method (public or declared) of the listener in its event's handler list. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** The handler list of the nearest class (the event class or a superclass) declaring getHandlerList(). */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> clazz = type; clazz != null && clazz != Event.class; clazz = clazz.getSuperclass()) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    /** Calls the listeners in priority order; a listener that throws is logged and the others still run. */
    @Override
    public void callEvent(Event event) {
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            try {
                registration.callEvent(event);
            } catch (Throwable e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                registration.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    // ---- commands ----

    /** Runs a command line (leading slash optional); false when no command of that label is usable. */
    public boolean dispatch(CommandSender sender, String line) {
        return commands.dispatch(sender, line);
    }

    /** The completions for a command line, as the client would get them while typing. */
    public Collection<String> complete(CommandSender sender, String line) {
        return commands.complete(sender, line);
    }

    public CommandMap commandMap() {
        return commands;
    }
}
