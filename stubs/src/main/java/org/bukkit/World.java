// Stand-in for Paper's org.bukkit.World (interface).
package org.bukkit;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface World {
    String getName();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
    void removePluginChunkTickets(Plugin plugin);
    long getTime();
    long getFullTime();
    boolean hasStorm();
    boolean isThundering();
    List<Player> getPlayers();

    /**
     * Paper also has CUSTOM; this stub has only these three.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
