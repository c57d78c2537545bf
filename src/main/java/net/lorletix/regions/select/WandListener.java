/*
 * Turns wand clicks into selection edits. onInteract accepts only main-hand clicks with a wand by
 * players holding the wand permission, and cancels them. It then clears the selection on a
 * sneaking left click, passes polygon mode to handlePolygon, or otherwise sets corner 1 or 2 from
 * the clicked block. Each setter goes through Selection, which drops old points when the world
 * changes, so takeWorldReset is read right after the setter because reading it clears the flag.
 * report shows size and a preview only once the selection is complete.
 */
package net.lorletix.regions.select;

import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;

import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Handles wand interaction: block breaking (cancelled only while wielding a wand) and
 * position picking on click. Interaction is main-hand only so each click fires once.
 */
public final class WandListener implements Listener {

    /**
     * Supplies the selection service, messages and preview used by every handler.
     */
    private final RegionsCore core;

    public WandListener(RegionsCore core) {
        this.core = core;
    }

    /** Cancels block breaking only when the breaker is wielding a wand (no global breaking). */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Checks the main-hand item, so a wand held only in the off hand never stops breaking; a
        // wand holder without permission also breaks normally.
        if (!core.selections().isWand(player.getInventory().getItemInMainHand())) {
            return;
        }
        if (!player.hasPermission(Permissions.WAND)) {
            return;
        }
        // LOWEST priority runs this before other handlers, which then see the event already
        // cancelled.
        event.setCancelled(true);
    }

    /** Sets a position (left => 1, right => 2) when clicking with the wand in hand. */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        // Main-hand only, so a held wand fires exactly once per click.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        // The item actually used in the click; isWand returns false for null or air.
        if (!core.selections().isWand(event.getItem())) return;
        if (!player.hasPermission(Permissions.WAND)) return;

        Action action = event.getAction();
        boolean left = action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR;
        boolean right = action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR;
        // Physical actions such as treading on a pressure plate are neither click, so they pass
        // through uncancelled.
        if (!left && !right) return;

        Block block = event.getClickedBlock();
        Selection sel = core.selections().of(player);
        // Cancelled before any branch, so air clicks and refused vertices still never act as the
        // tool.
        event.setCancelled(true); // never use the wand as a regular tool

        // Takes precedence over polygon vertex removal; clear also resets the mode to cuboid but
        // keeps the world and vertical span.
        if (left && player.isSneaking()) {
            sel.clear();
            core.messages().send(player, "selection.cleared");
            player.playSound(player.getLocation(), Sound.BLOCK_LEVER_CLICK, 0.6f, 0.8f);
            return;
        }

        // Runs before the null-block check because a left click in air still removes a vertex.
        if (sel.polygonMode()) {
            handlePolygon(player, sel, block, left);
            return;
        }

        if (block == null) return; // air clicks set no corner

        BlockVec point = new BlockVec(block.getX(), block.getY(), block.getZ());

        if (left) {
            sel.pos1(player.getWorld().getName(), point);
            // On a world change the old corners were dropped but the new pos1 stays, leaving pos2
            // empty.
            if (sel.takeWorldReset()) {
                core.messages().send(player, "selection.different-worlds");
            }
            core.messages().send(player, "selection.wand-pos1",
                    "x", point.x(), "y", point.y(), "z", point.z());
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.6f, 1.6f);
        } else {
            sel.pos2(player.getWorld().getName(), point);
            // Here pos1 was dropped and only the new pos2 remains, so report would show nothing
            // anyway.
            if (sel.takeWorldReset()) {
                // Changing worlds dropped the first corner, so the selection is incomplete.
                core.messages().send(player, "selection.different-worlds");
                core.messages().send(player, "selection.incomplete");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
                return;
            }
            core.messages().send(player, "selection.wand-pos2",
                    "x", point.x(), "y", point.y(), "z", point.z());
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.6f, 1.9f);
        }

        report(player, sel);
    }

    private void handlePolygon(Player player, Selection sel, Block block, boolean left) {
        if (left) {
            // On an empty list this returns 0. Going from 3 vertices to 2 leaves report silent,
            // since a polygon needs three.
            int n = sel.removeLastVertex();
            core.messages().send(player, "selection.poly-removed", "n", n);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.9f);
            report(player, sel);
            return;
        }
        // A right click in air adds nothing and sends no message.
        if (block == null) return;
        // configure clamps the cap to 3..512, so with a cap of 512 the 513th vertex is refused.
        if (sel.vertices().size() >= core.selections().maxPolygonPoints()) {
            core.messages().send(player, "selection.poly-too-many",
                    "max", core.selections().maxPolygonPoints());
            return;
        }
        BlockVec point = new BlockVec(block.getX(), block.getY(), block.getZ());
        // If the world changed, the list was cleared first, so n is 1.
        int n = sel.addVertex(player.getWorld().getName(), point);
        if (sel.takeWorldReset()) {
            core.messages().send(player, "selection.different-worlds");
        }
        // Y is omitted; it only widens the polygon's vertical span inside addVertex.
        core.messages().send(player, "selection.poly-added",
                "n", n, "x", point.x(), "z", point.z());
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.6f, 1.4f);
        report(player, sel);
    }

    private void report(Player player, Selection sel) {
        // Null until two corners or three vertices exist.
        Area area = sel.toArea();
        if (area == null) return;
        core.messages().send(player, "selection.size-bar",
                "size-x", area.sizeX(), "size-y", area.sizeY(), "size-z", area.sizeZ(),
                "volume", TextUtil.number(area.volume()));
        core.preview().flash(player, area, core.preview().normalColor());
    }
}
