/*
 * Decides whether natural block and world changes (fire, fluid flow, growth, ice and snow, decay,
 * portals, lightning) may happen by mapping each Bukkit event to one region flag and cancelling it
 * when that flag is denied at the affected location. Most handlers share the same sequence: choose
 * a flag from the event's cause or block type, bail out through skip when the flag is unused or
 * protection is inactive for the world, then cancel if protect.deniesHere reports a denial. Fire,
 * burn and fluid handlers first ask protect.crossBorder about the source and target locations and
 * cancel outright when it reports true. That check runs before skip, so it applies even when the
 * matching flag is unused.
 */
package net.lorletix.regions.listener;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.Flags;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.MoistureChangeEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;

/**
 * Natural environment physics (fire, fluids, growth, weather) governed by region flags.
 */
public final class EnvironmentListener implements Listener {

    /**
     * Source of the flag-usage tracker, called on every event.
     */
    private final RegionsCore core;
    /**
     * Cached from core.protect() once at construction and used for all region and world checks.
     */
    private final Protect protect;

    public EnvironmentListener(RegionsCore core) {
        this.core = core;
        this.protect = core.protect();
    }

    /**
     * Returns true, meaning let the event through unchanged, when no region uses the flag or
     * protect reports the block's world inactive. The usage check comes first, so a flag nobody
     * sets costs no world lookup.
     */
    private boolean skip(Flag flag, Block block) {
        return !core.usage().used(flag) || !protect.active(block.getWorld());
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        Block block = event.getBlock();
        // Only SPREAD ignitions that carry a source block get the border check. Flint and steel,
        // lava and lightning skip it.
        if (event.getCause() == BlockIgniteEvent.IgniteCause.SPREAD && event.getIgnitingBlock() != null
                && this.protect.crossBorder(event.getIgnitingBlock().getLocation(), block.getLocation())) {
            event.setCancelled(true);
            return;
        }
        // SPREAD and every unlisted cause both map to FIRE_SPREAD. Fireballs share LIGHTER with
        // flint and steel.
        Flag flag = switch (event.getCause()) {
            case FLINT_AND_STEEL, FIREBALL -> Flags.LIGHTER;
            case LAVA -> Flags.LAVA_FIRE;
            case LIGHTNING -> Flags.LIGHTNING;
            case SPREAD -> Flags.FIRE_SPREAD;
            default -> Flags.FIRE_SPREAD;
        };
        if (skip(flag, block)) {
            return;
        }
        // A player using a lighter is checked as that player and may be told why it failed. Every
        // other ignition, including a player-caused one under a different flag, is judged by the
        // location alone.
        if (event.getPlayer() != null && flag == Flags.LIGHTER) {
            if (this.protect.deniesWithMessage(event.getPlayer(), block.getLocation(), flag)) {
                event.setCancelled(true);
            }
            return;
        }
        if (this.protect.deniesHere(block.getLocation(), flag)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // A burn with no known igniting block skips the border check and goes straight to the
        // FIRE_SPREAD flag.
        if (event.getIgnitingBlock() != null
                && this.protect.crossBorder(event.getIgnitingBlock().getLocation(), event.getBlock().getLocation())) {
            event.setCancelled(true);
            return;
        }
        if (skip(Flags.FIRE_SPREAD, event.getBlock())) {
            return;
        }
        if (this.protect.deniesHere(event.getBlock().getLocation(), Flags.FIRE_SPREAD)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        org.bukkit.Material source = event.getSource().getType();
        // Only fire and soul fire get the border test here. Grass, mycelium and the other
        // spreaders are judged purely by flag.
        if ((source == org.bukkit.Material.FIRE || source == org.bukkit.Material.SOUL_FIRE)
                && this.protect.crossBorder(event.getSource().getLocation(), event.getBlock().getLocation())) {
            event.setCancelled(true);
            return;
        }
        Flag flag = switch (source) {
            case FIRE, SOUL_FIRE -> Flags.FIRE_SPREAD;
            case GRASS_BLOCK -> Flags.GRASS_GROWTH;
            case MYCELIUM -> Flags.MYCELIUM_SPREAD;
            case RED_MUSHROOM, BROWN_MUSHROOM -> Flags.MUSHROOM_GROWTH;
            case SCULK, SCULK_VEIN, SCULK_CATALYST -> Flags.SCULK_SPREAD;
            case VINE, KELP, KELP_PLANT, TWISTING_VINES, WEEPING_VINES, CAVE_VINES, CAVE_VINES_PLANT ->
                    Flags.VINE_GROWTH;
            case BUDDING_AMETHYST, POINTED_DRIPSTONE, DRIPSTONE_BLOCK -> Flags.ROCK_GROWTH;
            // Unlisted sources are classified by what they turn into. A result that isRock accepts
            // counts as ROCK_GROWTH, and anything else as CROP_GROWTH.
            default -> isRock(event.getNewState().getType()) ? Flags.ROCK_GROWTH : Flags.CROP_GROWTH;
        };
        if (skip(flag, event.getBlock())) {
            return;
        }
        if (this.protect.deniesHere(event.getBlock().getLocation(), flag)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        // The flag is chosen from the resulting block, not the block being replaced.
        org.bukkit.Material result = event.getNewState().getType();
        Flag flag = switch (result) {
            case ICE, PACKED_ICE, BLUE_ICE -> Flags.ICE_FORM;
            case FROSTED_ICE -> Flags.FROSTED_ICE_FORM;
            case SNOW, SNOW_BLOCK -> Flags.SNOW_FALL;
            default -> null;
        };
        // Copper weathering is detected from the old and new material names. For example,
        // COPPER_BLOCK becoming EXPOSED_COPPER yields COPPER_FADE.
        if (flag == null && isWeathering(event.getBlock().getType().name(), result.name())) {
            flag = Flags.COPPER_FADE;
        }
        // Forms that match no flag, such as those not listed above and not weathering, are never
        // cancelled.
        if (flag == null) {
            return;
        }
        if (skip(flag, event.getBlock())) {
            return;
        }
        if (this.protect.deniesHere(event.getBlock().getLocation(), flag)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityForm(EntityBlockFormEvent event) {
        org.bukkit.Material result = event.getNewState().getType();
        // Any entity-formed block other than frosted ice counts as a snowman trail.
        Flag flag = result == org.bukkit.Material.FROSTED_ICE ? Flags.FROSTED_ICE_FORM : Flags.SNOWMAN_TRAILS;
        if (skip(flag, event.getBlock())) {
            return;
        }
        // Frosted ice made by a player is judged against that player with no message. Other
        // entities fall through to the location-only check.
        if (flag == Flags.FROSTED_ICE_FORM && event.getEntity() instanceof Player player) {
            if (this.protect.denies(player, event.getBlock().getLocation(), flag)) {
                event.setCancelled(true);
            }
            return;
        }
        if (this.protect.deniesHere(event.getBlock().getLocation(), flag)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        org.bukkit.Material type = event.getBlock().getType();
        Flag flag;
        // The flag is chosen from the block that is fading away. Any material whose name contains
        // CORAL maps to CORAL_FADE.
        if (type == org.bukkit.Material.ICE || type == org.bukkit.Material.PACKED_ICE
                || type == org.bukkit.Material.BLUE_ICE) {
            flag = Flags.ICE_MELT;
        } else if (type == org.bukkit.Material.FROSTED_ICE) {
            flag = Flags.FROSTED_ICE_MELT;
        } else if (type == org.bukkit.Material.SNOW || type == org.bukkit.Material.SNOW_BLOCK) {
            flag = Flags.SNOW_MELT;
        } else if (type == org.bukkit.Material.FARMLAND) {
            flag = Flags.SOIL_DRY;
        } else if (type.name().contains("CORAL")) {
            flag = Flags.CORAL_FADE;
        } else {
            return;
        }
        if (skip(flag, event.getBlock())) {
            return;
        }
        if (this.protect.deniesHere(event.getBlock().getLocation(), flag)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMoisture(MoistureChangeEvent event) {
        Block block = event.getBlock();
        // Both flags are read up front because either one alone is enough to need this handler.
        boolean change = this.core.usage().used(Flags.MOISTURE_CHANGE);
        boolean dry    = this.core.usage().used(Flags.SOIL_DRY);
        if (!change && !dry) {
            return;
        }
        // Uses protect.active directly rather than skip, since two flags are involved.
        if (!protect.active(block.getWorld())) {
            return;
        }

        // MOISTURE_CHANGE denies every moisture change outright.
        if (change && protect.deniesHere(block.getLocation(), Flags.MOISTURE_CHANGE)) {
            event.setCancelled(true);
            return;
        }
        // SOIL_DRY denies only drying; wetting is left alone. On a farmland
        // tile that is a falling moisture level; elsewhere it is treated as drying.
        if (dry && drying(event) && protect.deniesHere(block.getLocation(), Flags.SOIL_DRY)) {
            event.setCancelled(true);
        }
    }

    /** True when the farmland moisture level is decreasing, or when either state is not farmland. */
    private static boolean drying(MoistureChangeEvent event) {
        // Example: farmland going from moisture 7 to 6 counts as drying, while 6 to 7 does not. If
        // either state is not farmland, the change counts as drying.
        if (event.getBlock().getBlockData() instanceof org.bukkit.block.data.type.Farmland before
                && event.getNewState().getBlockData() instanceof org.bukkit.block.data.type.Farmland after) {
            return after.getMoisture() < before.getMoisture();
        }
        return true;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onGrow(BlockGrowEvent event) {
        // Mushroom items and mushroom blocks both map to MUSHROOM_GROWTH. The rock test runs next,
        // and everything else falls to CROP_GROWTH.
        org.bukkit.Material result = event.getNewState().getType();
        Flag flag;
        if (result == org.bukkit.Material.RED_MUSHROOM || result == org.bukkit.Material.BROWN_MUSHROOM
                || result == org.bukkit.Material.RED_MUSHROOM_BLOCK || result == org.bukkit.Material.BROWN_MUSHROOM_BLOCK) {
            flag = Flags.MUSHROOM_GROWTH;
        } else if (isRock(result)) {
            flag = Flags.ROCK_GROWTH;
        } else {
            flag = Flags.CROP_GROWTH;
        }
        if (skip(flag, event.getBlock())) {
            return;
        }
        if (this.protect.deniesHere(event.getBlock().getLocation(), flag)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        boolean crops = this.core.usage().used(Flags.CROP_GROWTH);
        boolean domains = this.core.usage().used(Flags.NONPLAYER_PROTECTION_DOMAINS);
        if (!crops && !domains) {
            return;
        }
        // Checks activity by the event's origin location rather than by world.
        if (!this.protect.active(event.getLocation())) {
            return;
        }
        // A CROP_GROWTH denial at the origin cancels the whole growth, and the domain trimming
        // below is not reached.
        if (crops && this.protect.deniesHere(event.getLocation(), Flags.CROP_GROWTH)) {
            event.setCancelled(true);
            return;
        }
        if (domains) {
            // Growth is kept but trimmed. Each generated block that crossBorder separates from the
            // origin is removed from the list, so only part of the structure may appear.
            event.getBlocks().removeIf(state -> this.protect.crossBorder(event.getLocation(), state.getLocation()));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent event) {
        // End platform creation is never filtered.
        if (event.getReason() == PortalCreateEvent.CreateReason.END_PLATFORM) {
            return;
        }
        if (!this.core.usage().used(Flags.NETHER_PORTALS)) {
            return;
        }
        if (!this.protect.active(event.getWorld())) {
            return;
        }
        // Portals lit by a player are checked as that player with a message. Portals from other
        // causes are checked by location only.
        Player player = event.getEntity() instanceof Player ? (Player) event.getEntity() : null;
        // One denied block cancels the entire portal, and the loop stops at the first denial.
        for (org.bukkit.block.BlockState state : event.getBlocks()) {
            Location at = state.getLocation();
            boolean denied = player != null
                    ? this.protect.deniesWithMessage(player, at, Flags.NETHER_PORTALS)
                    : this.protect.deniesHere(at, Flags.NETHER_PORTALS);
            if (denied) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onLeafDecay(LeavesDecayEvent event) {
        if (skip(Flags.LEAF_DECAY, event.getBlock())) {
            return;
        }
        if (this.protect.deniesHere(event.getBlock().getLocation(), Flags.LEAF_DECAY)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFromTo(BlockFromToEvent event) {
        org.bukkit.Material type = event.getBlock().getType();
        Flag flag;
        // Only lava and water sources are considered. Other flowing blocks return unfiltered.
        if (type == org.bukkit.Material.LAVA) {
            flag = Flags.LAVA_FLOW;
        } else if (type == org.bukkit.Material.WATER) {
            flag = Flags.WATER_FLOW;
        } else {
            return;
        }
        // The border test compares source and destination and runs before skip. The flag itself is
        // then checked at the destination block, not the source.
        if (this.protect.crossBorder(event.getBlock().getLocation(), event.getToBlock().getLocation())) {
            event.setCancelled(true);
            return;
        }
        if (skip(flag, event.getToBlock())) {
            return;
        }
        if (this.protect.deniesHere(event.getToBlock().getLocation(), flag)) {
            event.setCancelled(true);
        }
    }

    /**
     * The one place that defines which growth results count as ROCK_GROWTH. It is shared by
     * onSpread and onGrow.
     */
    static boolean isRock(org.bukkit.Material type) {
        return switch (type) {
            case POINTED_DRIPSTONE, SMALL_AMETHYST_BUD, MEDIUM_AMETHYST_BUD, LARGE_AMETHYST_BUD, AMETHYST_CLUSTER -> true;
            default -> false;
        };
    }

    static boolean isWeathering(String oldName, String newName) {
        // Null names and waxed source blocks never count as weathering. Only a result name
        // beginning with a weathering stage qualifies.
        if (oldName == null || newName == null || oldName.startsWith("WAXED_")) {
            return false;
        }
        return newName.startsWith("EXPOSED_") || newName.startsWith("WEATHERED_") || newName.startsWith("OXIDIZED_");
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onLightning(LightningStrikeEvent event) {
        if (!this.core.usage().used(Flags.LIGHTNING)) {
            return;
        }
        if (!this.protect.active(event.getLightning().getWorld())) {
            return;
        }
        // Judged at the lightning entity's own location.
        if (this.protect.deniesHere(event.getLightning().getLocation(), Flags.LIGHTNING)) {
            event.setCancelled(true);
        }
    }
}
