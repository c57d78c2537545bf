package net.lorletix.regions.listener;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.session.PlayerSession;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Drives the player lifecycle into the session engine: creates the session on
 * join and applies the initial transition and join location after a short
 * delay, forgets state on quit, and runs the transition/effect pass on world
 * changes.
 */
public final class SessionListener implements Listener
{
    private final RegionsCore core;

    public SessionListener(RegionsCore core)
    {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event)
    {
        Player player = event.getPlayer();
        // The session exists from join onward, before the delayed region pass runs.
        core.sessions().of(player);
        // Region entry and the join location are applied after a short delay.
        core.scheduler().entityLater(player, () -> {
            // Entry transitions are applied at the join position before any join-location teleport
            // moves the player.
            refresh(player);
            sendToJoinLocation(player);
        }, 5L);
    }

    private void sendToJoinLocation(Player player)
    {
        if (!core.usage().used(Flags.JOIN_LOCATION)) return;
        // Rechecked because the player can leave, or be in a disabled world, by the time the
        // delayed task runs.
        if (!player.isOnline() || !core.worldEnabled(player.getWorld())) return;
        ApplicableRegionSet set = core.container().query(player.getLocation());
        Location target = MovementListener.parseLocation(set.queryString(player, Flags.JOIN_LOCATION));
        // A missing or unparseable value yields null, and the player stays where they joined.
        if (target != null) player.teleportAsync(target);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event)
    {
        // Both the session and the history for this player are dropped on quit.
        core.sessions().forget(event.getPlayer());
        core.history().forget(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event)
    {
        Player player = event.getPlayer();
        PlayerSession session = core.sessions().of(player);
        // The cache is invalidated before the online check, so old-world state is never reused
        // even if the player has left.
        session.invalidate();
        if (!player.isOnline()) return;
        // The known regions are used as the transition source only when they all
        // belong to the new world; otherwise the transition starts from empty.
        String world = player.getWorld().getName();
        List<Region> known = new ArrayList<>(session.currentRegions());
        // An empty list counts as not crossed. One region from another world discards the whole
        // list; world names are compared ignoring case. For example, regions in "world" after
        // moving to "world_nether" give an empty source, so every region at the new position
        // counts as entered.
        boolean crossedAlready = !known.isEmpty();
        for (Region region : known)
        {
            if (!region.world().equalsIgnoreCase(world))
            {
                crossedAlready = false;
                break;
            }
        }
        ApplicableRegionSet from = crossedAlready ? core.container().wrap(known, world) : core.container().empty();
        ApplicableRegionSet current = core.container().query(player.getLocation());
        core.sessions().applyTransition(player, from, current, player.getLocation(), player.getLocation(), true);
        // Effects are applied from the new world's set after the transition has run.
        core.sessions().applyEffects(player, current);
    }

    private void refresh(Player player)
    {
        if (!player.isOnline()) return;
        ApplicableRegionSet empty = core.container().empty();
        ApplicableRegionSet current = core.container().query(player.getLocation());
        // The source is empty, so every region at the join position is treated as entered.
        core.sessions().applyTransition(player, empty, current, player.getLocation(), player.getLocation(), true);
    }
}
