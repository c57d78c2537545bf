// Stand-in runtime (not Paper API): a world without generation or physics: blocks kept in a map (AIR when unset),
// time that advances one unit per tick, weather flags, plugin chunk tickets; entities are spawned into it.
package net.lorletix.standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stores only non-air blocks in a map under a packed coordinate key, so any unset position reads
 * as AIR and writing AIR deletes the entry. Sign text lives in a second map, which a write of any
 * non-sign block clears for that position. Chunk tickets are sets of plugins per packed chunk key,
 * and a set is dropped once it is empty. The day clock is a single counter that tick() raises by
 * one.
 */
public final class StandinWorld implements World {
    private static final BlockData AIR = StandinBlockData.of(Material.AIR);

    private final StandinServer server;
    private final String name;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Component[][]> signs = new ConcurrentHashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();
    private volatile long fullTime;
    private volatile boolean storm;
    private volatile boolean thundering;

    StandinWorld(StandinServer server, String name, Environment environment) {
        this.server = server; this.name = name; this.environment = environment;
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
    }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }
    private static long chunkKey(int x, int z) { return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32; }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    BlockData dataAt(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), AIR); }

    void setData(int x, int y, int z, BlockData data) {
        if (y < minHeight || y >= maxHeight) return;
        long k = key(x, y, z);
        if (data.getMaterial() == Material.AIR) blocks.remove(k); else blocks.put(k, data);
        if (!data.getMaterial().name().endsWith("_SIGN")) signs.remove(k);
    }

    /** Sets a block's material (its default data), without events. */
    public void setType(int x, int y, int z, Material type) { setData(x, y, z, StandinBlockData.of(type)); }

    Component[] signLines(StandinBlock block, Side side) {
        Component[][] text = signs.computeIfAbsent(key(block.getX(), block.getY(), block.getZ()), k -> {
            Component[][] lines = new Component[Side.values().length][4];
            for (Component[] l : lines) java.util.Arrays.fill(l, Component.empty());
            return lines;
        });
        return text[side.ordinal()];
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = maxHeight - 1; y >= minHeight; y--) {
            Material type = dataAt(x, y, z).getMaterial();
            if (type != Material.AIR) return y;
        }
        return minHeight - 1;
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(new Chunk() {
            @Override
            public boolean addPluginChunkTicket(Plugin plugin) {
                if (!plugin.isEnabled()) throw new IllegalStateException("Chunk tickets cannot be added by disabled plugins");
                return tickets.computeIfAbsent(chunkKey(x, z), k -> ConcurrentHashMap.newKeySet()).add(plugin);
            }
        });
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> holders = tickets.get(chunkKey(x, z));
        boolean removed = holders != null && holders.remove(plugin);
        if (holders != null && holders.isEmpty()) tickets.remove(chunkKey(x, z));
        return removed;
    }

    @Override
    public void removePluginChunkTickets(Plugin plugin) {
        tickets.values().forEach(h -> h.remove(plugin));
        tickets.values().removeIf(Set::isEmpty);
    }

    /** The chunk keys (x in the low, z in the high 32 bits) where the plugin holds a ticket. */
    public Set<Long> pluginTickets(Plugin plugin) {
        Set<Long> keys = new HashSet<>();
        tickets.forEach((k, h) -> { if (h.contains(plugin)) keys.add(k); });
        return keys;
    }

    @Override
    public long getTime() {
        long time = fullTime % 24000;
        return time < 0 ? time + 24000 : time;
    }

    @Override public long getFullTime() { return fullTime; }

    /** Sets the time of day (0..23999), moving forward as Paper does. */
    public void setTime(long time) {
        long margin = (time - fullTime) % 24000;
        if (margin < 0) margin += 24000;
        fullTime += margin;
    }

    public void setFullTime(long time) { fullTime = time; }
    @Override public boolean hasStorm() { return storm; }
    public void setStorm(boolean value) { storm = value; }
    @Override public boolean isThundering() { return thundering; }
    public void setThundering(boolean value) { thundering = value; }

    /**
     * Advances on every tick unconditionally, whereas vanilla and Paper stop the day clock while
     * the daylight-cycle game rule is off.
     */
    void tick() { fullTime++; }

    @Override
    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) result.add(p);
        return result;
    }

    /** Spawns an entity of that type (with the interfaces Paper gives it) at the location, without events. */
    public Entity spawn(EntityType type, Location location) {
        return StandinEntity.create(server, type, location.clone());
    }

    @Override public String toString() { return "StandinWorld{" + name + "}"; }
}
