// Stand-in runtime (not Paper API): the server - worlds, players, op list and permission nodes, the tick loop with its
// schedulers, inventories and block data; the plugin manager, services and console are separate classes (StandinPluginManager,
// StandinServicesManager, StandinConsole). Everything a player or the console receives goes through out(receiver, text).
package net.lorletix.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds worlds and online players in maps keyed by lower-cased name, guarded by the server's own
 * monitor, while ops, permission nodes and known names sit in concurrent collections keyed by
 * UUID. join() restores a returning player from lastSession, and quit() stores the player there.
 * tick(n) first drains work handed over through runOnMain, then runs due scheduler tasks, world
 * time and player effects. Permission checks combine explicit nodes with the defaults declared
 * through the plugin manager.
 */
public final class StandinServer implements Server {
    private static volatile BiConsumer<String, String> sink = (receiver, text) -> System.out.println("[" + receiver + "] " + text);

    private final Thread mainThread = Thread.currentThread();
    private final StandinPluginManager pluginManager;
    private final StandinServicesManager servicesManager;
    private final StandinConsole console;
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinAsyncScheduler asyncScheduler = new StandinAsyncScheduler();
    private final ConcurrentLinkedQueue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandinPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> lastSession = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();

    /** A server with the worlds "world", "world_nether" and "world_the_end", installed as Bukkit's server. */
    public StandinServer() {
        createWorld("world", World.Environment.NORMAL);
        createWorld("world_nether", World.Environment.NETHER);
        createWorld("world_the_end", World.Environment.THE_END);
        Bukkit.setServer(this);
        this.pluginManager = new StandinPluginManager(this);
        this.servicesManager = new StandinServicesManager();
        this.console = new StandinConsole();
    }

    // output
    /** Prints what a player or the console receives, "[receiver] text" by default. */
    public static void out(String receiver, String text) { sink.accept(receiver, text); }
    /** Replaces the printing of out (e.g. to collect it in a test). */
    public static void sink(BiConsumer<String, String> newSink) { sink = newSink; }

    // worlds
    public synchronized StandinWorld createWorld(String name, World.Environment environment) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandinWorld(this, name, environment));
    }

    public synchronized StandinWorld world(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }
    @Override public World getWorld(String name) { return world(name); }
    @Override public synchronized List<World> getWorlds() { return List.copyOf(worlds.values()); }

    // players
    /** The UUID of a name on an offline-mode server, as Paper makes it. */
    public static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** A player joins (at the spawn, or where they left): PlayerJoinEvent fires. */
    public StandinPlayer join(String name) {
        StandinPlayer player;
        synchronized (this) {
            if (online.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalStateException(name + " is already online");
            UUID id = offlineUuid(name);
            World world = world("world");
            player = new StandinPlayer(this, name, id, new Location(world, 0.5, Math.max(64, world.getHighestBlockYAt(0, 0) + 1), 0.5));
            StandinPlayer last = lastSession.get(id);
            if (last != null) player.restore(last);
            knownNames.put(id, name);
            online.put(name.toLowerCase(Locale.ROOT), player);
        }
        player.fire(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves: the open menu closes, PlayerQuitEvent fires, their entity tasks retire. */
    public void quit(String name) {
        StandinPlayer player = player(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        quit(player);
    }

    void quit(StandinPlayer player) {
        if (!player.online) return;
        player.closeInventory();
        player.fire(new PlayerQuitEvent(player));
        synchronized (this) { online.remove(player.getName().toLowerCase(Locale.ROOT)); }
        player.online = false;
        lastSession.put(player.getUniqueId(), player);
    }

    public synchronized StandinPlayer player(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * Returns a snapshot, so players who join later do not appear in it, whereas Bukkit returns a
     * live unmodifiable view of the online players.
     */
    @Override public synchronized Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayerExact(String name) { return player(name); }

    @Override
    public synchronized Player getPlayer(String name) {
        Player exact = player(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandinPlayer p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        for (StandinPlayer p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    private record Offline(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override public boolean isOnline() { return Bukkit.getPlayer(getUniqueId) != null; }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = getOfflinePlayerIfCached(name);
        return known != null ? known : new Offline(name, offlineUuid(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(knownNames.get(id), id);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (Map.Entry<UUID, String> e : knownNames.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return new Offline(e.getValue(), e.getKey());
        return null;
    }

    // op and permissions
    boolean isOp(UUID id) { return ops.contains(id); }

    /** Makes a player (online or not) an operator, or takes it away. */
    public void setOp(String name, boolean value) {
        UUID id = offlineUuid(name);
        if (value) ops.add(id); else ops.remove(id);
    }

    Map<String, Boolean> explicitPermissions(UUID id) { return permissions.getOrDefault(id, Map.of()); }

    void setPermission(UUID id, String node, Boolean value) {
        Map<String, Boolean> nodes = permissions.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        if (value == null) nodes.remove(node.toLowerCase(Locale.ROOT)); else nodes.put(node.toLowerCase(Locale.ROOT), value);
    }

    /** The permissions a permissible has set: plugin.yml defaults for its op status plus explicit nodes, with children. */
    Map<String, Boolean> permissions(Permissible who, Map<String, Boolean> explicit) { return pluginManager.permissions(who.isOp(), explicit); }

    boolean hasPermission(Permissible who, Map<String, Boolean> explicit, String node) {
        String name = node.toLowerCase(Locale.ROOT);
        Boolean value = permissions(who, explicit).get(name);
        if (value != null) return value;
        Permission declared = pluginManager.getPermission(name);
        return (declared != null ? declared.getDefault() : Permission.DEFAULT_PERMISSION).getValue(who.isOp());
    }

    Set<PermissionAttachmentInfo> effectivePermissions(Permissible who, Map<String, Boolean> explicit) {
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        permissions(who, explicit).forEach((k, v) -> result.add(new PermissionAttachmentInfo(k, v)));
        return result;
    }

    // ticks and schedulers
    /** Runs n ticks on the main thread: queued main-thread work, due tasks, world time, potion effects. */
    public void tick(int n) {
        if (!isPrimaryThread()) throw new IllegalStateException("tick() must run on the main thread");
        for (int i = 0; i < n; i++) {
            for (Runnable r; (r = mainQueue.poll()) != null; ) StandinScheduler.guard(null, r);
            scheduler.tick();
            List<StandinWorld> ws;
            List<StandinPlayer> ps;
            synchronized (this) { ws = new ArrayList<>(worlds.values()); ps = new ArrayList<>(online.values()); }
            ws.forEach(StandinWorld::tick);
            ps.forEach(StandinEntity::tickEffects);
        }
    }

    StandinScheduler scheduler() { return scheduler; }
    void runOnMain(Runnable r) { mainQueue.add(r); }

    /** Cancels every task of the plugin (global, region, entity, async), as Paper does when disabling it. */
    public void cancelTasks(Plugin plugin) {
        scheduler.cancel(plugin, true);
        asyncScheduler.cancelTasks(plugin);
    }

    /** Waits until no one-shot async task is pending or running; false on timeout. */
    public boolean awaitAsync(long timeoutMs) { return asyncScheduler.awaitIdle(timeoutMs); }

    /** Stops the async threads. */
    public void shutdown() { asyncScheduler.shutdown(); }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }

    // the rest of the Server
    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "1.21.9-standin (MC: 1.21.9)"; }
    @Override public String getMinecraftVersion() { return "1.21.9"; }
    /**
     * Always false in this stub, whereas Paper reports the online-mode setting the server was
     * configured with.
     */
    @Override public boolean getOnlineMode() { return false; }
    public StandinPluginManager pluginManager() { return pluginManager; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return pluginManager.dispatch(sender, commandLine); }
    @Override public CommandMap getCommandMap() { return pluginManager.commandMap(); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public BlockData createBlockData(String data) { return StandinBlockData.parse(data); }
    @Override public PlayerProfile createProfile(String name) { return new StandinProfile(name, null); }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(holder, size, title);
    }
}
