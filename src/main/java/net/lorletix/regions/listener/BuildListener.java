/*
 * Decides whether players and block mechanics may change or use blocks where region protection
 * applies, by cancelling or trimming Bukkit events. Nearly every handler first asks protect
 * whether the world is protected at all, then asks about the relevant flags at the affected
 * location. Breaks and places pass three checks in turn: the material blocklist, a per-material
 * allow/deny exception, then the general build check. Allowed changes go on to the stats and block
 * log. Flag-specific handlers return early when core.usage() reports the flag unused, and pistons
 * and dispensers are checked for moves across region borders.
 */
package net.lorletix.regions.listener;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flags;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Block build protection: breaking, placing, and material blocklists.
 */
public final class BuildListener implements Listener {

    /**
     * Used for the usage, stats and block-log services; all protection queries go through the
     * protect field instead.
     */
    private final RegionsCore core;
    private final Protect protect;

    public BuildListener(RegionsCore core) {
        this.core = core;
        // The protect service is looked up once here, and every handler uses this cached instance.
        this.protect = core.protect();
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!this.protect.active(block.getWorld())) return;
        Player player = event.getPlayer();
        // The blocklist is checked before the exception flags, so a blocked material is cancelled
        // even where an allow flag would otherwise permit it.
        if (this.protect.blockedMaterial(player, block.getLocation(), block.getType())) {
            event.setCancelled(true);
            return;
        }
        // Tri-state result: TRUE permits the break outright, FALSE forbids it, and null leaves the
        // decision to the general build check below.
        Boolean allowance = this.protect.materialException(player, block.getLocation(),
                block.getType(), Flags.ALLOW_BLOCK_BREAK, Flags.DENY_BLOCK_BREAK);
        // Trace: TRUE passes both clauses and skips denyBuild; null passes the first clause and
        // then denyBuild decides; FALSE fails the first clause and reaches the cancel.
        if (allowance != Boolean.FALSE && (allowance != null
                || !this.protect.denyBuild(player, block.getLocation(), Flags.BLOCK_BREAK))) {
            // The block still holds its pre-break state while this handler runs, so its data
            // string is the "before", and air is the "after".
            recordChange(player, block, block.getBlockData().getAsString(), "minecraft:air", false);
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        if (!this.protect.active(block.getWorld())) return;
        Player player = event.getPlayer();
        if (this.protect.blockedMaterial(player, block.getLocation(), block.getType())) {
            event.setCancelled(true);
            return;
        }
        Boolean allowance = this.protect.materialException(player, block.getLocation(),
                block.getType(), Flags.ALLOW_BLOCK_PLACE, Flags.DENY_BLOCK_PLACE);
        if (allowance != Boolean.FALSE && (allowance != null
                || !this.protect.denyBuild(player, block.getLocation(), Flags.BLOCK_PLACE))) {
            // The before state is the replaced state, such as water or air, not the new block,
            // which is already the event block's state.
            recordChange(player, block, event.getBlockReplacedState().getBlockData().getAsString(),
                    block.getBlockData().getAsString(), true);
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Feeds the block logger and the build stats from one player break/place.
     */
    private void recordChange(Player player, Block block, String before, String after,
                              boolean placed) {
        // Both services are checked first so that the region lookup is skipped entirely when
        // nothing would consume it.
        boolean logging = this.core.blockLog().enabled();
        boolean counting = this.core.stats().enabled();
        if (!logging && !counting) return;
        net.lorletix.regions.region.ApplicableRegionSet set =
                this.protect.setAt(player, block.getLocation());
        net.lorletix.regions.region.Region region = set.highest();
        // Changes at a location with no highest region are neither counted nor logged.
        if (region == null) return;
        if (counting) {
            this.core.stats().onBuild(region, placed);
        }
        if (logging) {
            this.core.blockLog().record(player, block, before, after);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDrop(BlockDropItemEvent event) {
        // Returns before any region lookup when no region uses the block-drop flag.
        if (!this.core.usage().used(Flags.BLOCK_DROP)) return;
        if (!this.protect.active(event.getBlock().getWorld())) return;
        if (this.protect.denies(event.getPlayer(), event.getBlock().getLocation(),
                Flags.BLOCK_DROP)) {
            // The break itself still goes ahead; only the dropped items are removed.
            event.getItems().clear();
        }
    }

    /**
     * Not registered with ignoreCancelled, so it also runs for interactions already cancelled for
     * the block, and relies on the item-use result instead.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onUseItem(org.bukkit.event.player.PlayerInteractEvent event) {
        // Stepping on blocks and swinging at air never count as using the held item.
        if (event.getAction() == org.bukkit.event.block.Action.PHYSICAL) return;
        if (event.getAction() == org.bukkit.event.block.Action.LEFT_CLICK_AIR) return;
        // Item use that is already denied needs no further check.
        if (event.useItemInHand() == org.bukkit.event.Event.Result.DENY) return;
        if (event.getItem() == null) return;
        Player player = event.getPlayer();
        if (!this.protect.active(player.getWorld())) return;
        // The check is made at the player's own location, not at the clicked block.
        if (this.protect.blockedItem(player, player.getLocation(), event.getItem().getType())) {
            event.setCancelled(true);
        }
    }

    /**
     * World interaction: usable blocks, containers, trampling, dripleaves.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Physical actions: trampling, dripleaves and other stepped-on blocks.
        Block block = event.getClickedBlock();
        // Physical actions are handled wholly inside this branch, and the hand check below never
        // applies to them.
        if (event.getAction() == org.bukkit.event.block.Action.PHYSICAL) {
            if (block == null) return;
            if (!this.protect.active(block.getWorld())) return;
            org.bukkit.Material type = block.getType();
            // Farmland and turtle eggs share the trample flag, which is consulted only when some
            // region uses it.
            if (type == org.bukkit.Material.FARMLAND
                    || type == org.bukkit.Material.TURTLE_EGG) {
                if (this.core.usage().used(Flags.TRAMPLE)
                        && this.protect.denies(player, block.getLocation(), Flags.TRAMPLE)) {
                    event.setCancelled(true);
                    return;
                }
                // Farmland stops here, but a turtle egg whose trample was not denied falls through
                // to the generic use check below.
                if (type == org.bukkit.Material.FARMLAND) return;
            }
            if (type == org.bukkit.Material.BIG_DRIPLEAF) {
                // Dripleaf is decided by its own flag alone; when that flag is unused or allows
                // the step, the generic use check is skipped.
                if (this.core.usage().used(Flags.USE_DRIPLEAF)
                        && this.protect.denies(player, block.getLocation(), Flags.USE_DRIPLEAF)) {
                    event.setCancelled(true);
                }
                return;
            }
            // Other stepped-on blocks, such as pressure plates, are checked against the use flag
            // with no usage gate.
            if (this.protect.denies(player, block.getLocation(), Flags.USE)) {
                event.setCancelled(true);
            }
            return;
        }
        // Only the main hand is checked.
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        // Block interactions require a clicked block.
        if (block == null) return;
        if (!this.protect.active(block.getWorld())) return;
        // Left clicks on blocks are not treated as interactions here; breaking is handled by
        // onBreak.
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        org.bukkit.Material type = block.getType();
        // Ender chests have their own access flag.
        if (type == org.bukkit.Material.ENDER_CHEST) {
            // The ender chest flag and INTERACT are passed together; how several flags combine is
            // up to denyBuild.
            if (this.protect.denyBuild(player, block.getLocation(),
                    Flags.ENDERCHEST_ACCESS, Flags.INTERACT)) {
                event.setCancelled(true);
            }
            return;
        }
        // Containers: chests, barrels, shulker boxes, furnaces, shelves...
        if (isContainer(type)) {
            // Chest access comes before the more general flags, and INTERACT is the last one
            // passed.
            if (this.protect.denyBuild(player, block.getLocation(),
                    Flags.CHEST_ACCESS, Flags.INTERACT)) {
                event.setCancelled(true);
            }
            return;
        }
        // Anvils: a dedicated use-anvil flag, or a general use-deny.
        if (isAnvil(type)) {
            // The categories are tested in order: ender chest, container, anvil, then usable. A
            // material is therefore judged by the first group it falls into.
            if (this.protect.denyBuild(player, block.getLocation(),
                    Flags.USE_ANVIL, Flags.USE, Flags.INTERACT)) {
                event.setCancelled(true);
            }
            return;
        }
        // Other usable blocks: the use flag.
        if (isUsable(type)) {
            if (this.protect.denyBuild(player, block.getLocation(), Flags.USE,
                    Flags.INTERACT)) {
                event.setCancelled(true);
            }
            return;
        }
        // Any other right-clicked block, such as one with no use function, is gated by INTERACT
        // alone.
        if (this.protect.denyBuild(player, block.getLocation(), Flags.INTERACT)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBucketEmpty(org.bukkit.event.player.PlayerBucketEmptyEvent event) {
        Block block = event.getBlock();
        if (!this.protect.active(block.getWorld())) return;
        // Emptying a bucket puts a fluid into the world, so it is judged as a block placement.
        if (this.protect.denyBuild(event.getPlayer(), block.getLocation(),
                Flags.BLOCK_PLACE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBucketFill(org.bukkit.event.player.PlayerBucketFillEvent event) {
        Block block = event.getBlock();
        if (!this.protect.active(block.getWorld())) return;
        // Filling a bucket removes a fluid, so it is judged as a block break.
        if (this.protect.denyBuild(event.getPlayer(), block.getLocation(),
                Flags.BLOCK_BREAK)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHarvest(org.bukkit.event.player.PlayerHarvestBlockEvent event) {
        Block block = event.getHarvestedBlock();
        if (!this.protect.active(block.getWorld())) return;
        // Harvesting from a block is treated as an interaction, not a break.
        if (this.protect.denyBuild(event.getPlayer(), block.getLocation(), Flags.INTERACT)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onArmorStand(org.bukkit.event.player.PlayerArmorStandManipulateEvent event) {
        // Armor stands are entities, so their location stands in for a block location in the
        // protection check.
        org.bukkit.Location location = event.getRightClicked().getLocation();
        if (!this.protect.active(location.getWorld())) return;
        if (this.protect.denyBuild(event.getPlayer(), location, Flags.ARMOR_STAND,
                Flags.INTERACT)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPistonExtend(org.bukkit.event.block.BlockPistonExtendEvent event) {
        boolean pistons = this.core.usage().used(Flags.PISTONS);
        boolean domains = this.core.usage().used(Flags.NONPLAYER_PROTECTION_DOMAINS);
        // Neither flag is used anywhere, so no lookups are needed.
        if (!pistons && !domains) return;
        if (!this.protect.active(event.getBlock().getWorld())) return;
        org.bukkit.Location piston = event.getBlock().getLocation();
        // The piston's own position is tested before any moved block, and the first denial cancels
        // the whole push.
        if (pistons && this.protect.deniesHere(piston, Flags.PISTONS)) {
            event.setCancelled(true);
            return;
        }
        for (Block moved : event.getBlocks()) {
            if (pistons && this.protect.deniesHere(moved.getLocation(), Flags.PISTONS)) {
                event.setCancelled(true);
                return;
            }
            // Each block is compared at its destination against the piston. Example: a piston at
            // x=0 facing east pushes a block at x=1; the check is crossBorder(x=0, x=2).
            if (domains && this.protect.crossBorder(piston,
                    moved.getRelative(event.getDirection()).getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
        // The extending head enters the block next to the piston, so this also runs when the push
        // moves no blocks.
        if (domains && this.protect.crossBorder(piston,
                event.getBlock().getRelative(event.getDirection()).getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPistonRetract(org.bukkit.event.block.BlockPistonRetractEvent event) {
        boolean pistons = this.core.usage().used(Flags.PISTONS);
        boolean domains = this.core.usage().used(Flags.NONPLAYER_PROTECTION_DOMAINS);
        if (!pistons && !domains) return;
        if (!this.protect.active(event.getBlock().getWorld())) return;
        org.bukkit.Location piston = event.getBlock().getLocation();
        if (pistons && this.protect.deniesHere(piston, Flags.PISTONS)) {
            event.setCancelled(true);
            return;
        }
        for (Block moved : event.getBlocks()) {
            if (pistons && this.protect.deniesHere(moved.getLocation(), Flags.PISTONS)) {
                event.setCancelled(true);
                return;
            }
            // Retracting pulls blocks toward the piston, so each block's current location is
            // compared with the piston's location.
            if (domains && this.protect.crossBorder(piston, moved.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDispense(org.bukkit.event.block.BlockDispenseEvent event) {
        if (!this.core.usage().used(Flags.NONPLAYER_PROTECTION_DOMAINS)) return;
        Block block = event.getBlock();
        if (!this.protect.active(block.getWorld())) return;
        // Only dispensers whose block data has a facing are checked; the target is the block
        // directly in front of them.
        if (block.getBlockData() instanceof org.bukkit.block.data.Directional directional
                && this.protect.crossBorder(block.getLocation(),
                    block.getRelative(directional.getFacing()).getLocation())) {
            event.setCancelled(true);
        }
    }

    /** Containers guarded by chest-access: storage you manipulate items in. */
    static boolean isContainer(org.bukkit.Material type) {
        // Suffix tests cover every color and variant name. For example, RED_SHULKER_BOX and plain
        // SHULKER_BOX both end with "SHULKER_BOX".
        String name = type.name();
        if (name.endsWith("SHULKER_BOX") || name.endsWith("COPPER_CHEST")
                || name.endsWith("_SHELF")) return true;
        // Single materials that have no shared name suffix are listed explicitly.
        return switch (type) {
            case CHEST, TRAPPED_CHEST, BARREL, HOPPER, DROPPER, DISPENSER, FURNACE,
                 BLAST_FURNACE, SMOKER, BREWING_STAND, BEACON, CHISELED_BOOKSHELF,
                 DECORATED_POT, LECTERN, CRAFTER, VAULT -> true;
            default -> false;
        };
    }

    /** Anvils (any wear state), gated by use-anvil. */
    static boolean isAnvil(org.bukkit.Material type) {
        return type == org.bukkit.Material.ANVIL
                || type == org.bukkit.Material.CHIPPED_ANVIL
                || type == org.bukkit.Material.DAMAGED_ANVIL;
    }

    /**
     * Other blocks a player "uses" - doors, levers, beds, crafting stations -
     * gated by the use and interact flags.
     */
    static boolean isUsable(org.bukkit.Material type) {
        String name = type.name();
        // Suffixes cover wood and metal families. For example, OAK_DOOR ends with "_DOOR" and
        // OAK_WALL_SIGN ends with "_SIGN"; IRON_TRAPDOOR fails "_DOOR" but matches "_TRAPDOOR".
        if (name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR")
                || name.endsWith("_BUTTON") || name.endsWith("_FENCE_GATE")
                || name.endsWith("_PRESSURE_PLATE") || name.endsWith("_BED")
                || name.endsWith("_SIGN")) return true;
        // Redstone parts, crafting stations and other single blocks are listed by name; anything
        // else returns false, so onInteract gates it with INTERACT only.
        return switch (type) {
            case LEVER, NOTE_BLOCK, JUKEBOX, REPEATER, COMPARATOR,
                 DAYLIGHT_DETECTOR, CAKE, CRAFTING_TABLE, ENCHANTING_TABLE,
                 GRINDSTONE, LOOM, CARTOGRAPHY_TABLE, STONECUTTER, SMITHING_TABLE,
                 BELL, FLOWER_POT, COMPOSTER, CAULDRON, RESPAWN_ANCHOR, CANDLE,
                 CANDLE_CAKE -> true;
            default -> false;
        };
    }

}
