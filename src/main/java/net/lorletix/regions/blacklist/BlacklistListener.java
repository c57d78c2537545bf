package net.lorletix.regions.blacklist;

import net.lorletix.regions.RegionsCore;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Hands every blacklist trigger (break, place, use, interact, drop, pickup) to
 * {@link BlacklistService#check} and cancels what it refuses.
 */
public final class BlacklistListener implements Listener {

    private final RegionsCore core;

    public BlacklistListener(RegionsCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (core.blacklist().check(event.getPlayer(), block.getType(), BlacklistRule.Trigger.BREAK,
                block.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        if (core.blacklist().check(event.getPlayer(), block.getType(), BlacklistRule.Trigger.PLACE,
                block.getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Using the held item. No ignoreCancelled: air clicks arrive already cancelled, so the
     * item-in-hand result is checked instead.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.useItemInHand() == Event.Result.DENY || event.getItem() == null) return;
        Player player = event.getPlayer();
        if (core.blacklist().check(player, event.getItem().getType(), BlacklistRule.Trigger.USE,
                player.getLocation())) {
            event.setCancelled(true);
        }
    }

    /** Right-clicking a block: the clicked block's material is checked. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        if (core.blacklist().check(event.getPlayer(), block.getType(), BlacklistRule.Trigger.INTERACT,
                block.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (core.blacklist().check(player, event.getItemDrop().getItemStack().getType(),
                BlacklistRule.Trigger.DROP, player.getLocation())) {
            event.setCancelled(true);
        }
    }

    /** Only players pick up under the blacklist; mobs are left alone. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (core.blacklist().check(player, event.getItem().getItemStack().getType(),
                BlacklistRule.Trigger.PICKUP, event.getItem().getLocation())) {
            event.setCancelled(true);
        }
    }
}
