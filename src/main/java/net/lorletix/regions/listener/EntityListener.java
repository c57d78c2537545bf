/*
 * Applies region flags to entity events on a Bukkit server: damage, mob targeting, spawning,
 * explosions, block changes by entities, hanging entities, entity clicks, vehicles, splash potions
 * and deaths. Nearly every handler first asks Protect whether the world or location is active, and
 * many also return early when core.usage() reports the relevant flag as unused, so no region query
 * runs. When a player caused the action, resolvePlayer finds them (directly, through a
 * projectile's shooter or through primed TNT's source) and the check goes through denyBuild,
 * canBuild or deniesWithMessage with that player. Otherwise deniesHere checks the location alone.
 * A handler enforces a denial by cancelling the event, pruning its block list, or zeroing dropped
 * experience.
 */
package net.lorletix.regions.listener;

import java.util.Set;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.ApplicableRegionSet;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BreezeWindCharge;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Firework;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WindCharge;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.projectiles.ProjectileSource;

public final class EntityListener implements Listener {
    /**
     * Used for sessions (bypass), usage tracking and the region container.
     */
    private final RegionsCore core;
    /**
     * Taken from core.protect() once in the constructor, so core.protect() must already return the
     * instance to use for the listener's whole lifetime.
     */
    private final Protect protect;

    public EntityListener(RegionsCore core) {
        this.core = core;
        this.protect = core.protect();
    }

    /**
     * Only player victims are checked. INVINCIBLE set to ALLOW cancels damage of any cause, before
     * any cause-specific flag is looked at.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        Entity victim = event.getEntity();
        if (!protect.active(victim.getWorld())) {
            return;
        }
        if (!(victim instanceof Player player)) {
            return;
        }
        if (core.sessions().bypass(player)) {
            return;
        }
        ApplicableRegionSet set = protect.setAt(player, player.getLocation());
        if (set.queryState(player, Flags.INVINCIBLE) == State.ALLOW) {
            event.setCancelled(true);
            return;
        }
        // Causes not listed map to null and get no flag check here. Example: LAVA maps to
        // FIRE_DAMAGE, and the damage is cancelled only if that flag resolves to DENY; ALLOW or
        // any other result lets it through.
        Flag damageFlag = switch (event.getCause()) {
            case FALL -> Flags.FALL_DAMAGE;
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR, CAMPFIRE -> Flags.FIRE_DAMAGE;
            case DROWNING -> Flags.DROWNING_DAMAGE;
            case LIGHTNING -> Flags.LIGHTNING_DAMAGE;
            case VOID -> Flags.VOID_DAMAGE;
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION -> Flags.EXPLOSION_DAMAGE;
            default -> null;
        };
        if (damageFlag != null && set.queryState(player, damageFlag) == State.DENY) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        if (!protect.active(victim.getWorld())) {
            return;
        }
        // Null when the damager is a mob or a projectile or TNT with no player behind it.
        Player attacker = resolvePlayer(event.getDamager());
        Location location = victim.getLocation();

        // Runs before any victim or attacker test and before the bypass check, so a denied
        // firework hits no kind of entity here.
        if (event.getDamager() instanceof Firework && core.usage().used(Flags.FIREWORK_DAMAGE)
                && protect.deniesHere(location, Flags.FIREWORK_DAMAGE)) {
            event.setCancelled(true);
            return;
        }

        if (victim instanceof Player target) {
            // Damage with no player behind it is checked against MOB_DAMAGE at the victim's
            // location. A player hurting themselves, for example with their own arrow, returns
            // with no check at all.
            if (attacker == null || attacker == target) {
                if (attacker == null && protect.deniesHere(location, Flags.MOB_DAMAGE)) {
                    event.setCancelled(true);
                }
                return;
            }
            if (core.sessions().bypass(attacker)) {
                return;
            }
            // PvP is denied if either the attacker's or the victim's location denies it. Because
            // of the short-circuit, the victim's location is only queried when the attacker's
            // location does not deny.
            if (protect.deniesWithMessage(attacker, attacker.getLocation(), Flags.PVP)
                    || protect.deniesWithMessage(attacker, location, Flags.PVP)) {
                event.setCancelled(true);
            }
            return;
        }

        // Non-player victims hurt by mobs or unowned projectiles are not protected by this
        // handler.
        if (attacker == null) {
            return;
        }
        if (core.sessions().bypass(attacker)) {
            return;
        }

        if (victim instanceof Animals) {
            if (protect.deniesWithMessage(attacker, location, Flags.DAMAGE_ANIMALS)) {
                event.setCancelled(true);
            }
            return;
        }
        if (victim instanceof ItemFrame) {
            // The item-frame flag is passed before the general BLOCK_BREAK flag. Painting damage
            // below follows the same pattern.
            if (protect.denyBuild(attacker, location, Flags.ITEM_FRAME_DESTROY, Flags.BLOCK_BREAK)) {
                event.setCancelled(true);
            }
            return;
        }
        if (victim instanceof Painting) {
            if (protect.denyBuild(attacker, location, Flags.PAINTING_DESTROY, Flags.BLOCK_BREAK)) {
                event.setCancelled(true);
            }
            return;
        }
        // Armor stands and end crystals are checked only as block breaking. Any other victim type,
        // such as a hostile mob, falls through with no check.
        if (victim instanceof ArmorStand || victim instanceof EnderCrystal) {
            if (protect.denyBuild(attacker, location, Flags.BLOCK_BREAK)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (!core.usage().used(Flags.MOB_TARGET)) {
            return;
        }
        if (event.getTarget() instanceof Player player) {
            if (!protect.active(player.getWorld())) {
                return;
            }
            // Uses denies rather than deniesWithMessage, so the targeted player is not messaged.
            if (protect.denies(player, player.getLocation(), Flags.MOB_TARGET)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // One usage check covers all three spawn flags, so spawns cost nothing when none of them
        // is used.
        if (!core.usage().anyUsed(Flags.MOB_SPAWNING, Flags.DENY_SPAWN, Flags.ALLOW_SPAWN)) {
            return;
        }
        Location location = event.getLocation();
        if (!protect.active(location)) {
            return;
        }
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // Plugin and command spawns are never restricted
        if (reason == CreatureSpawnEvent.SpawnReason.CUSTOM || reason == CreatureSpawnEvent.SpawnReason.COMMAND) {
            return;
        }
        // Queried with a null subject, because no player is involved in a spawn.
        ApplicableRegionSet set = core.container().query(location);
        // The enum name, for example "ZOMBIE", is matched against the string sets of the spawn
        // flags.
        String type = event.getEntityType().name();
        // Precedence is ALLOW_SPAWN, then DENY_SPAWN, then MOB_SPAWNING. Example: allow-spawn
        // {ZOMBIE}, deny-spawn {ZOMBIE} and mob-spawning DENY let a zombie spawn. A skeleton is in
        // neither set, reaches the MOB_SPAWNING check and is cancelled.
        Set<String> allowed = set.queryUnion(null, Flags.ALLOW_SPAWN);
        if (ApplicableRegionSet.setContains(allowed, type)) {
            return;
        }
        Set<String> denied = set.queryUnion(null, Flags.DENY_SPAWN);
        if (ApplicableRegionSet.setContains(denied, type)) {
            event.setCancelled(true);
            return;
        }
        if (set.queryState(null, Flags.MOB_SPAWNING) == State.DENY) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!protect.active(event.getLocation())) {
            return;
        }
        // A wind charge never cancels the whole event; only affected blocks are removed. This
        // branch returns in every case, so explosionFlag never sees a WindCharge.
        if (event.getEntity() instanceof WindCharge charge) {
            Player thrower = resolvePlayer(charge);
            if (thrower != null) {
                // A player-thrown charge is checked even when WIND_CHARGE_BURST is unused, because
                // canBuild also considers USE and INTERACT. A block stays only where the thrower
                // can build under those flags.
                event.blockList().removeIf(block -> !protect.canBuild(thrower, block.getLocation(),
                        Flags.WIND_CHARGE_BURST, Flags.USE, Flags.INTERACT));
                return;
            }
            if (!core.usage().used(Flags.WIND_CHARGE_BURST)) {
                return;
            }
            event.blockList().removeIf(block -> protect.deniesHere(block.getLocation(), Flags.WIND_CHARGE_BURST));
            return;
        }
        // Every other exploding entity is mapped to one flag that covers both the origin and the
        // blocks.
        Flag flag = explosionFlag(event.getEntity());
        if (!core.usage().used(flag)) {
            return;
        }
        // A denial at the origin cancels the whole explosion. Otherwise only blocks inside denying
        // regions are removed. Example: a creeper outside a region whose blast reaches into a
        // region denying CREEPER_EXPLOSION still breaks the outside blocks, but none inside.
        if (protect.deniesHere(event.getLocation(), flag)) {
            event.setCancelled(true);
            return;
        }
        event.blockList().removeIf(block -> protect.deniesHere(block.getLocation(), flag));
    }

    /**
     * Explosions that start from a block are all governed by the TNT flag, with the same two-step
     * cancel-then-prune logic as entity explosions.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!core.usage().used(Flags.TNT)) {
            return;
        }
        if (!protect.active(event.getBlock().getWorld())) {
            return;
        }
        if (protect.deniesHere(event.getBlock().getLocation(), Flags.TNT)) {
            event.setCancelled(true);
            return;
        }
        event.blockList().removeIf(block -> protect.deniesHere(block.getLocation(), Flags.TNT));
    }

    /**
     * Tests run in order and the first match wins. Fireballs and wither skulls share
     * GHAST_FIREBALL, and any entity not matched falls back to OTHER_EXPLOSION.
     */
    private Flag explosionFlag(Entity entity) {
        if (entity instanceof Creeper) {
            return Flags.CREEPER_EXPLOSION;
        }
        if (entity instanceof TNTPrimed) {
            return Flags.TNT;
        }
        if (entity instanceof BreezeWindCharge) {
            return Flags.BREEZE_CHARGE_EXPLOSION;
        }
        if (entity instanceof Fireball || entity instanceof WitherSkull) {
            return Flags.GHAST_FIREBALL;
        }
        if (entity instanceof Wither) {
            return Flags.WITHER_DAMAGE;
        }
        if (entity instanceof EnderDragon) {
            return Flags.ENDERDRAGON_BLOCK_DAMAGE;
        }
        return Flags.OTHER_EXPLOSION;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof Player player) {
            if (!protect.active(player.getWorld())) {
                return;
            }
            // Any block change by a player is treated as block breaking, whatever the new state
            // is.
            if (protect.denyBuild(player, event.getBlock().getLocation(), Flags.BLOCK_BREAK)) {
                event.setCancelled(true);
            }
            return;
        }
        if (!protect.active(event.getBlock().getWorld())) {
            return;
        }
        Location at = event.getBlock().getLocation();
        Material type = event.getBlock().getType();
        // Farmland and turtle-egg changes by any non-player entity go through TRAMPLE before the
        // entity-specific checks.
        if ((type == Material.FARMLAND || type == Material.TURTLE_EGG) && core.usage().used(Flags.TRAMPLE)
                && protect.deniesHere(at, Flags.TRAMPLE)) {
            event.setCancelled(true);
            return;
        }
        if (entity instanceof Enderman) {
            // An enderman is blocked if either ENDERMAN_GRIEF or MOB_GRIEFING denies here.
            if (core.usage().anyUsed(Flags.ENDERMAN_GRIEF, Flags.MOB_GRIEFING)
                    && (protect.deniesHere(at, Flags.ENDERMAN_GRIEF) || protect.deniesHere(at, Flags.MOB_GRIEFING))) {
                event.setCancelled(true);
            }
            return;
        }
        // Snowmen, the dragon, the wither and ravagers are checked only against their own flag,
        // not against MOB_GRIEFING. Every other entity uses MOB_GRIEFING.
        Flag flag = Flags.MOB_GRIEFING;
        if (entity instanceof Snowman) {
            flag = Flags.SNOWMAN_TRAILS;
        } else if (entity instanceof EnderDragon) {
            flag = Flags.ENDERDRAGON_BLOCK_DAMAGE;
        } else if (entity instanceof Wither) {
            flag = Flags.WITHER_DAMAGE;
        } else if (entity.getType().name().equals("RAVAGER")) {
            flag = Flags.RAVAGER_RAVAGE;
        }
        if (!core.usage().used(flag)) {
            return;
        }
        if (protect.deniesHere(at, flag)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityTrample(EntityInteractEvent event) {
        // The usage check runs first because it is the cheapest test; only farmland and turtle
        // eggs are then relevant.
        if (!core.usage().used(Flags.TRAMPLE)) {
            return;
        }
        Material type = event.getBlock().getType();
        if (type != Material.FARMLAND && type != Material.TURTLE_EGG) {
            return;
        }
        if (!protect.active(event.getBlock().getWorld())) {
            return;
        }
        if (protect.deniesHere(event.getBlock().getLocation(), Flags.TRAMPLE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        Location location = event.getEntity().getLocation();
        if (!protect.active(location)) {
            return;
        }
        Player player = resolvePlayer(event.getRemover());
        // Every hanging entity that is not a painting is checked under ITEM_FRAME_DESTROY.
        Flag flag = event.getEntity() instanceof Painting ? Flags.PAINTING_DESTROY : Flags.ITEM_FRAME_DESTROY;
        if (player != null) {
            if (protect.denyBuild(player, location, flag, Flags.BLOCK_BREAK)) {
                event.setCancelled(true);
            }
            return;
        }
        // Without a responsible player, only the location is checked.
        if (protect.deniesHere(location, flag)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHangingExplode(HangingBreakEvent event) {
        // Only explosion removals are handled here, and all of them use OTHER_EXPLOSION whatever
        // caused the blast.
        if (event.getCause() != HangingBreakEvent.RemoveCause.EXPLOSION) {
            return;
        }
        Location location = event.getEntity().getLocation();
        if (!protect.active(location)) {
            return;
        }
        if (protect.deniesHere(location, Flags.OTHER_EXPLOSION)) {
            event.setCancelled(true);
        }
    }

    /**
     * Branches run in order and the first match wins. Example: a tameable with an inventory,
     * clicked while not sneaking, fails isContainerClick and is checked under RIDE; the same click
     * while sneaking is checked under CHEST_ACCESS.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Entity target = event.getRightClicked();
        if (!protect.active(target.getWorld())) {
            return;
        }
        Player player = event.getPlayer();
        if (target instanceof ItemFrame) {
            if (protect.denyBuild(player, target.getLocation(), Flags.ITEM_FRAME_ROTATE, Flags.INTERACT)) {
                event.setCancelled(true);
            }
            return;
        }
        if (isContainerClick(target, player.isSneaking())) {
            if (protect.denyBuild(player, target.getLocation(), Flags.CHEST_ACCESS, Flags.INTERACT)) {
                event.setCancelled(true);
            }
            return;
        }
        if (target instanceof Vehicle || target instanceof Tameable) {
            if (protect.denyBuild(player, target.getLocation(), Flags.RIDE, Flags.INTERACT)) {
                event.setCancelled(true);
            }
            return;
        }
        // Reached only by inventory holders that are not vehicles or tameables, because those
        // returned earlier.
        if (target instanceof InventoryHolder) {
            if (protect.denyBuild(player, target.getLocation(), Flags.CHEST_ACCESS, Flags.INTERACT)) {
                event.setCancelled(true);
            }
            return;
        }
        if (protect.denyBuild(player, target.getLocation(), Flags.INTERACT)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        Location location = event.getVehicle().getLocation();
        if (!protect.active(location)) {
            return;
        }
        // With no player behind the attack, the vehicle falls back to a location-only
        // VEHICLE_DESTROY check.
        Player player = resolvePlayer(event.getAttacker());
        if (player == null) {
            if (protect.deniesHere(location, Flags.VEHICLE_DESTROY)) {
                event.setCancelled(true);
            }
            return;
        }
        if (protect.denyBuild(player, location, Flags.VEHICLE_DESTROY, Flags.BLOCK_BREAK)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (!core.usage().used(Flags.RIDE)) {
            return;
        }
        if (event.getEntered() instanceof Player player) {
            if (!protect.active(player.getWorld())) {
                return;
            }
            if (protect.deniesWithMessage(player, event.getVehicle().getLocation(), Flags.RIDE)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        Player player = event.getPlayer();
        // Placements with no player are not checked.
        if (player == null) {
            return;
        }
        Location location = event.getEntity().getLocation();
        if (!protect.active(location)) {
            return;
        }
        if (protect.denyBuild(player, location, Flags.VEHICLE_PLACE, Flags.BLOCK_PLACE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        if (!core.usage().used(Flags.POTION_SPLASH)) {
            return;
        }
        // The splash is judged only at the thrown potion's own location, and a denial cancels the
        // whole splash.
        Location location = event.getEntity().getLocation();
        if (!protect.active(location)) {
            return;
        }
        if (protect.deniesHere(location, Flags.POTION_SPLASH)) {
            event.setCancelled(true);
        }
    }

    /**
     * Has no ignoreCancelled, and its flags are queried through core.container() directly rather
     * than through protect.setAt.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (!protect.active(player.getWorld())) {
            return;
        }
        ApplicableRegionSet set = core.container().query(player.getLocation());
        if (set.queryState(player, Flags.KEEP_INVENTORY) == State.ALLOW) {
            event.setKeepInventory(true);
            // The drops are cleared as well, so kept items are not also dropped on the ground.
            event.getDrops().clear();
        }
        if (set.queryState(player, Flags.KEEP_EXP) == State.ALLOW) {
            event.setKeepLevel(true);
            // Keeping levels also zeroes dropped experience, so the experience is not duplicated
            // as orbs.
            event.setDroppedExp(0);
        }
        // EXP_DROPS set to DENY zeroes dropped experience even without KEEP_EXP, so the player
        // loses the levels and no orbs drop. Each later check here can only lower the dropped
        // amount.
        if (set.queryState(player, Flags.EXP_DROPS) == State.DENY) {
            event.setDroppedExp(0);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!core.usage().used(Flags.EXP_DROPS)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!protect.active(entity.getWorld())) {
            return;
        }
        if (protect.deniesHere(entity.getLocation(), Flags.EXP_DROPS)) {
            event.setDroppedExp(0);
        }
    }

    /**
     * Minecarts with an inventory always count as a container click. Other vehicles or tameables
     * with an inventory count only while the player sneaks. Entities without an inventory never
     * count.
     */
    static boolean isContainerClick(Entity target, boolean sneaking) {
        if (!(target instanceof InventoryHolder)) {
            return false;
        }
        if (target instanceof Minecart) {
            return true;
        }
        return (target instanceof Vehicle || target instanceof Tameable) && sneaking;
    }

    /**
     * Returns the player directly, the player who shot a projectile, or the player who lit primed
     * TNT. It returns null for anything else, including projectiles shot by mobs or blocks.
     */
    static Player resolvePlayer(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player shooterPlayer) {
                return shooterPlayer;
            }
        }
        if (entity instanceof TNTPrimed tnt && tnt.getSource() instanceof Player sourcePlayer) {
            return sourcePlayer;
        }
        return null;
    }
}
