/*
 * Applies region flags to player actions that have no protected block or entity of their own:
 * dropping, picking up, item wear, sleeping, respawn anchors, commands, WorldEdit use and chat.
 * Most handlers check flag usage, then that the world is active, then ask protect whether the
 * player is denied at a chosen location, and cancel if so. Command handlers read the player's
 * applicable regions from the session manager. The chat handlers read state already cached on each
 * PlayerSession rather than querying regions during the async chat event. Chat decoration runs at
 * HIGHEST priority, after the NORMAL chat handler, and wraps whatever renderer is set at that
 * point.
 */
package net.lorletix.regions.listener;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.integration.WorldEditBridge;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.session.PlayerSession;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;

/**
 * Item, interaction and command flags that have no block/entity subject:
 * drop, pickup, durability, sleep, respawn anchors, commands, WorldEdit and chat.
 */
public final class ItemListener implements Listener {

    /**
     * Gives access to usage tracking, sessions, messages and the region container.
     */
    private final RegionsCore core;
    private final Protect protect;

    public ItemListener(RegionsCore core) {
        this.core = core;
        this.protect = core.protect();
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (!this.core.usage().used(Flags.ITEM_DROP)) {
            return;
        }
        Player player = event.getPlayer();
        if (!this.protect.active(player.getWorld())) {
            return;
        }
        // Judged at the player's own location, not where the item lands. The player may be shown a
        // denial message.
        if (this.protect.deniesWithMessage(player, player.getLocation(), Flags.ITEM_DROP)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!this.core.usage().used(Flags.ITEM_PICKUP)) {
            return;
        }
        // Non-player entities such as mobs are never restricted from picking up items.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!this.protect.active(player.getWorld())) {
            return;
        }
        // Checked at the item's location, with no message, since pickup attempts repeat often.
        if (this.protect.denies(player, event.getItem().getLocation(), Flags.ITEM_PICKUP)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDurability(PlayerItemDamageEvent event) {
        if (!this.core.usage().used(Flags.ITEM_DURABILITY)) {
            return;
        }
        Player player = event.getPlayer();
        if (!this.protect.active(player.getWorld())) {
            return;
        }
        // Denial cancels the damage, so the held item loses no durability in denied areas.
        if (this.protect.denies(player, player.getLocation(), Flags.ITEM_DURABILITY)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBed(PlayerBedEnterEvent event) {
        if (!this.core.usage().used(Flags.SLEEP)) {
            return;
        }
        Player player = event.getPlayer();
        if (!this.protect.active(player.getWorld())) {
            return;
        }
        if (this.protect.deniesWithMessage(player, event.getBed().getLocation(), Flags.SLEEP)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAnchor(PlayerInteractEvent event) {
        if (!this.core.usage().used(Flags.RESPAWN_ANCHORS)) {
            return;
        }
        // Only right-clicks on a respawn anchor are gated. Left-clicks and other blocks pass.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.RESPAWN_ANCHOR) {
            return;
        }
        if (!this.protect.active(block.getWorld())) {
            return;
        }
        if (this.protect.deniesWithMessage(event.getPlayer(), block.getLocation(), Flags.RESPAWN_ANCHORS)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!this.core.usage().anyUsed(Flags.BLOCKED_CMDS, Flags.ALLOWED_CMDS)) {
            return;
        }
        Player player = event.getPlayer();
        if (!this.protect.active(player.getWorld())) {
            return;
        }
        // Bypassing players are exempt before any region query is made.
        if (this.core.sessions().bypass(player)) {
            return;
        }

        ApplicableRegionSet regions = this.core.sessions().query(player);
        // Both lists come from the same region set at the player's current position.
        java.util.List<String> allowed = regions.queryList(player, Flags.ALLOWED_CMDS);
        java.util.List<String> denied = regions.queryList(player, Flags.BLOCKED_CMDS);
        // When no region sets either list, the command is not parsed.
        if (allowed.isEmpty() && denied.isEmpty()) {
            return;
        }

        // commandNames is passed as the resolver, so a typed alias can be compared under every
        // name the command map gives it.
        if (CommandFilter.denied(allowed, denied, event.getMessage(), ItemListener::commandNames)) {
            this.core.messages().sendNow(player, "protection.denied-command");
            event.setCancelled(true);
        }
    }

    /**
     * All names a typed label could be known by: the label itself plus the
     * resolved command's name, label and aliases.
     */
    static java.util.Set<String> commandNames(String label) {
        // A set removes duplicates when the label, name and command label coincide.
        java.util.Set<String> names = new java.util.HashSet<>();
        names.add(label);
        try {
            // A label unknown to the command map returns only itself.
            org.bukkit.command.Command command = Bukkit.getCommandMap().getCommand(label);
            if (command == null) {
                return names;
            }
            names.add(command.getName());
            names.add(command.getLabel());
            names.addAll(command.getAliases());
        } catch (RuntimeException ignored) {
            // Resolution failed; the raw label is still returned.
        }
        return names;
    }

    /**
     * Blocks WorldEdit/FAWE commands where the WORLDEDIT flag is denied at the
     * player's location or in a region overlapping their selection.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onWorldEditCommand(PlayerCommandPreprocessEvent event) {
        if (!this.core.usage().used(Flags.WORLDEDIT)) {
            return;
        }
        Player player = event.getPlayer();
        if (!this.protect.active(player.getWorld())) {
            return;
        }
        if (this.core.sessions().bypass(player)) {
            return;
        }
        if (!WorldEditBridge.available()) {
            return;
        }

        if (!isWorldEditCommand(event.getMessage())) {
            return;
        }
        // Command denied at the player's location.
        boolean denied = this.protect.denies(player, player.getLocation(), Flags.WORLDEDIT);
        // Or the player's selection overlaps a denied region.
        if (!denied) {
            net.lorletix.regions.region.Area selection = WorldEditBridge.selectionOf(player);
            net.lorletix.regions.region.RegionManager manager = this.core.container().get(player.getWorld());
            // With no WorldEdit selection, or no region manager for the world, only the location
            // check applies.
            if (selection != null && manager != null) {
                for (net.lorletix.regions.region.Region region : manager.overlapping(selection)) {
                    // Each overlapping region is wrapped in a single-region set and queried alone,
                    // so a DENY in any one of them blocks the command.
                    ApplicableRegionSet one = this.core.container().wrap(java.util.List.of(region), player.getWorld().getName());
                    if (one.queryState(player, Flags.WORLDEDIT) == net.lorletix.regions.flag.State.DENY) {
                        denied = true;
                        break;
                    }
                }
            }
        }
        if (denied) {
            this.core.messages().sendNow(player, "protection.denied-worldedit");
            event.setCancelled(true);
        }
    }

    /**
     * Decide whether a raw command line is a WorldEdit/FAWE command: anything
     * starting with {@code //}, or a label registered by either plugin.
     */
    private static boolean isWorldEditCommand(String message) {
        // A null message becomes an empty string, which has no label and so returns false.
        String text = message == null ? "" : message.trim();
        // Any line starting with a double slash is treated as WorldEdit without consulting the
        // command map.
        if (text.startsWith("//")) {
            return true;
        }
        CommandFilter.Line line = CommandFilter.parse(text);
        if (line.label().isEmpty()) {
            return false;
        }
        try {
            org.bukkit.command.Command command = Bukkit.getCommandMap().getCommand(line.label());
            if (!(command instanceof org.bukkit.command.PluginIdentifiableCommand owned)) {
                return false;
            }
            String owner = owned.getPlugin().getName();
            // Plugin names are compared case-insensitively against the two known WorldEdit builds.
            // Commands owned by other plugins or not plugin-owned return false, as does any
            // runtime failure.
            return owner.equalsIgnoreCase("WorldEdit") || owner.equalsIgnoreCase("FastAsyncWorldEdit");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Paper async chat: gate sending and drop viewers whose chat receiving is denied.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (!this.core.usage().anyUsed(
                Flags.CHAT_SEND,
                Flags.CHAT_RECEIVE)) {
            return;
        }
        Player sender = event.getPlayer();

        // peek is read from the async chat thread. A sender with no session is never blocked from
        // sending.
        PlayerSession session = this.core.sessions().peek(sender.getUniqueId());
        // Bypass is only consulted once a denial is found.
        if (session != null && session.chatSendDenied() && !this.core.sessions().bypass(sender)) {
            this.core.messages().send(sender, "protection.denied-chat");
            event.setCancelled(true);
            return;
        }

        // Non-player viewers such as the console always keep the message. A player is dropped only
        // if their session says receiving is denied.
        event.viewers().removeIf(viewer -> {
            if (!(viewer instanceof Player viewerPlayer)) {
                return false;
            }
            PlayerSession other = this.core.sessions().peek(viewerPlayer.getUniqueId());
            return other != null && other.chatReceiveDenied();
        });
    }

    /**
     * Applies chat_prefix / chat_suffix by wrapping the event renderer.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChatDecorate(AsyncChatEvent event) {
        if (!this.core.usage().anyUsed(
                Flags.CHAT_PREFIX,
                Flags.CHAT_SUFFIX)) {
            return;
        }
        // Players without a session get no decoration.
        PlayerSession session = this.core.sessions().peek(event.getPlayer().getUniqueId());
        if (session == null) {
            return;
        }

        Component prefix = session.chatPrefix();
        Component suffix = session.chatSuffix();
        if (prefix == null && suffix == null) {
            return;
        }

        ChatRenderer original = event.renderer();
        // The wrapper is called once per viewer and keeps the earlier renderer's output intact,
        // placing prefix and suffix around it. Prefix and suffix are the values captured when the
        // event fired.
        event.renderer((source, displayName, message, viewer) -> {
            Component rendered = original.render(source, displayName, message, viewer);
            TextComponent.Builder line = Component.text();
            if (prefix != null) {
                line.append(prefix);
            }
            line.append(rendered);
            if (suffix != null) {
                line.append(suffix);
            }
            return line.build();
        });
    }
}
