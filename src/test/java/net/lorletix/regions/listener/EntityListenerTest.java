/*
 * Fires entity events around Alice's home region and checks which ones its flags cancel or trim.
 * The tests cover PvP (including arrows and self-hits), damage causes and invincibility, animals,
 * item frames and riding, and spawn rules. They also cover explosions at and across the border,
 * griefing mobs, death drops, mob targeting, splashes, vehicles, hangings, wind charges and mob
 * trampling. Alice turns on bypass in two tests so her exemption can be compared with Bob's.
 */
package net.lorletix.regions.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinEntity;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityTargetEvent.TargetReason;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class EntityListenerTest extends ServerTest {

    private StandinWorld world() {
        return server.server().world("world");
    }

    private Entity spawn(EntityType type, double x, double y, double z) {
        return world().spawn(type, new Location(world(), x, y, z));
    }

    /**
     * Fires a melee hit of 2 damage from damager to victim and reports whether it was cancelled.
     */
    private boolean hit(Entity damager, Entity victim) {
        return fire(new EntityDamageByEntityEvent(damager, victim, DamageCause.ENTITY_ATTACK, 2)).isCancelled();
    }

    @Test
    void pvpDeniedStopsPlayersAndTheirArrowsWithAMessage() {
        aliceHome();
        run("join Bob", "join Carl", "as Alice rg bypass");
        // PvP is allowed while the flag is unset.
        assertFalse(hit(online("Bob"), online("Carl")));
        run("rg flag home pvp deny");
        assertTrue(hit(online("Bob"), online("Carl")));
        // The denied attacker, Bob, is told who owns the area.
        assertSaid(online("Bob").messages(), "You cannot do that here: this area belongs to Alice.");
        Entity arrow = spawn(EntityType.ARROW, 1, 64, 1);
        // An arrow whose shooter is Bob is judged as Bob's own attack.
        StandinEntity.of(arrow).shooter = online("Bob");
        assertTrue(hit(arrow, online("Carl")));
        // Hitting oneself is never stopped by `pvp`, and Alice's hit goes through because of her
        // bypass.
        assertFalse(hit(online("Bob"), online("Bob")));
        assertFalse(hit(online("Alice"), online("Carl")));
    }

    @Test
    void damageFlagsCancelTheirCausesOnlyForPlayersWithoutBypass() {
        aliceHome();
        run("join Bob", "as Alice rg bypass", "rg flag home fall-damage deny");
        // `fall-damage` deny cancels only the FALL cause, and only for players: fire damage to Bob
        // and fall damage to the zombie go through.
        assertTrue(fire(new EntityDamageEvent(online("Bob"), DamageCause.FALL, 4)).isCancelled());
        assertFalse(fire(new EntityDamageEvent(online("Bob"), DamageCause.FIRE, 4)).isCancelled());
        Entity zombie = spawn(EntityType.ZOMBIE, 2, 64, 2);
        assertFalse(fire(new EntityDamageEvent(zombie, DamageCause.FALL, 4)).isCancelled());
        run("rg flag home invincible allow", "rg flag home mob-damage deny");
        // `invincible` cancels any cause; here FIRE, which `fall-damage` alone allowed.
        assertTrue(fire(new EntityDamageEvent(online("Bob"), DamageCause.FIRE, 4)).isCancelled());
        assertTrue(hit(zombie, online("Bob")));
        run("rg flag home invincible");
        // `mob-damage` deny keeps cancelling the zombie's hit after `invincible` is cleared. It
        // also cancels the hit on Alice, even though her bypass lets her fall damage through.
        assertTrue(hit(zombie, online("Bob")));
        assertTrue(hit(zombie, online("Alice")));
        assertFalse(fire(new EntityDamageEvent(online("Alice"), DamageCause.FALL, 4)).isCancelled());
    }

    @Test
    void animalsFramesAndRidesNeedTheirFlagsOrMembership() {
        aliceHome();
        run("join Bob");
        Entity pig = spawn(EntityType.PIG, 3, 64, 3);
        Entity frame = spawn(EntityType.ITEM_FRAME, 4, 64, 4);
        Entity horse = spawn(EntityType.HORSE, 5, 64, 5);
        // Defaults for a non-member: the pig can be hit, while hitting the frame, riding the horse
        // and rotating the frame are cancelled.
        assertFalse(hit(online("Bob"), pig));
        assertTrue(hit(online("Bob"), frame));
        assertTrue(fire(new PlayerInteractEntityEvent(online("Bob"), horse)).isCancelled());
        assertTrue(fire(new PlayerInteractEntityEvent(online("Bob"), frame)).isCancelled());

        run("rg flag home damage-animals deny", "rg flag home entity-item-frame-destroy allow", "rg flag home ride allow",
                "rg flag home item-frame-rotate allow");
        // `damage-animals` deny now protects the pig, and the three allow flags lift the other
        // refusals.
        assertTrue(hit(online("Bob"), pig));
        assertFalse(hit(online("Bob"), frame));
        assertFalse(fire(new PlayerInteractEntityEvent(online("Bob"), horse)).isCancelled());
        assertFalse(fire(new PlayerInteractEntityEvent(online("Bob"), frame)).isCancelled());
        run("rg flag home ride deny");
        // With `ride` denied, entering the horse as a vehicle is cancelled too.
        assertTrue(fire(new VehicleEnterEvent((Vehicle) horse, online("Bob"))).isCancelled());
    }

    @Test
    void spawningFollowsAllowThenDenyListsThenMobSpawning() {
        aliceHome();
        run("rg flag home mob-spawning deny", "rg flag home allow-spawn ZOMBIE", "rg flag home deny-spawn SKELETON");
        LivingEntity zombie = (LivingEntity) spawn(EntityType.ZOMBIE, 2, 64, 2);
        LivingEntity creeper = (LivingEntity) spawn(EntityType.CREEPER, 2, 64, 2);
        LivingEntity outside = (LivingEntity) spawn(EntityType.CREEPER, 30, 64, 30);
        // `allow-spawn ZOMBIE` beats `mob-spawning` deny. A natural creeper is cancelled but a
        // COMMAND spawn is not, and a creeper at 30 64 30, outside home, is unaffected.
        assertFalse(fire(new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        assertTrue(fire(new CreatureSpawnEvent(creeper, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        assertFalse(fire(new CreatureSpawnEvent(creeper, CreatureSpawnEvent.SpawnReason.COMMAND)).isCancelled());
        assertFalse(fire(new CreatureSpawnEvent(outside, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        run("rg flag home mob-spawning");
        LivingEntity skeleton = (LivingEntity) spawn(EntityType.SKELETON, 2, 64, 2);
        // With `mob-spawning` cleared, `deny-spawn SKELETON` still stops the skeleton while the
        // creeper now spawns.
        assertTrue(fire(new CreatureSpawnEvent(skeleton, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        assertFalse(fire(new CreatureSpawnEvent(creeper, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
    }

    @Test
    void aDeniedExplosionIsCancelledAtItsOriginAndSparesProtectedBlocksOtherwise() {
        aliceHome();
        run("rg flag home creeper-explosion deny");
        Block inside = world().getBlockAt(10, 60, 5);
        Block beyond = world().getBlockAt(11, 60, 5);
        Entity creeper = spawn(EntityType.CREEPER, 11, 60, 5);
        // A creeper at 11 60 5, just outside, explodes without being cancelled, but the block at
        // 10 60 5 inside home is removed from its block list.
        EntityExplodeEvent outside = fire(new EntityExplodeEvent(creeper, creeper.getLocation(),
                new ArrayList<>(List.of(inside, beyond)), 1f));
        assertFalse(outside.isCancelled());
        assertEquals(List.of(beyond), outside.blockList());
        Entity within = spawn(EntityType.CREEPER, 5, 60, 5);
        // A creeper exploding inside home is cancelled outright.
        assertTrue(fire(new EntityExplodeEvent(within, within.getLocation(), new ArrayList<>(List.of(inside)), 1f))
                .isCancelled());
        Entity tnt = spawn(EntityType.TNT, 5, 60, 5);
        // TNT is not governed by `creeper-explosion`.
        assertFalse(fire(new EntityExplodeEvent(tnt, tnt.getLocation(), new ArrayList<>(List.of(inside)), 1f))
                .isCancelled());
    }

    @Test
    void griefingMobsAreJudgedByTheirOwnFlag() {
        aliceHome();
        run("rg flag home enderman-grief deny", "rg flag home snowman-trails deny");
        Block block = world().getBlockAt(5, 60, 5);
        Entity enderman = spawn(EntityType.ENDERMAN, 5, 61, 5);
        Entity snowman = spawn(EntityType.SNOW_GOLEM, 5, 61, 5);
        Entity ravager = spawn(EntityType.RAVAGER, 5, 61, 5);
        // Each griefing mob is judged by its own flag. The ravager ignores the enderman and
        // snowman flags and even `mob-griefing` deny, and is stopped only by `ravager-ravage`.
        assertTrue(fire(new EntityChangeBlockEvent(enderman, block, null)).isCancelled());
        assertTrue(fire(new EntityChangeBlockEvent(snowman, block, null)).isCancelled());
        assertFalse(fire(new EntityChangeBlockEvent(ravager, block, null)).isCancelled());
        run("rg flag home mob-griefing deny");
        assertFalse(fire(new EntityChangeBlockEvent(ravager, block, null)).isCancelled());
        run("rg flag home ravager-ravage deny");
        assertTrue(fire(new EntityChangeBlockEvent(ravager, block, null)).isCancelled());
    }

    @Test
    void deathKeepsInventoryAndLevelsWhereAllowed() {
        aliceHome();
        run("join Bob", "rg flag home keep-inventory allow", "rg flag home exp-drops deny");
        PlayerDeathEvent death = fire(new PlayerDeathEvent(online("Bob"),
                new ArrayList<>(List.of(new ItemStack(Material.DIAMOND, 1))), 7, "Bob died"));
        // `keep-inventory` allow keeps the items and empties the drops. `exp-drops` deny sets
        // dropped experience to 0 without keeping the level.
        assertTrue(death.getKeepInventory());
        assertTrue(death.getDrops().isEmpty());
        assertFalse(death.getKeepLevel());
        assertEquals(0, death.getDroppedExp());
        // With `keep-exp` allow and both other flags cleared, the diamond drops again, the level
        // is kept, and the 7 experience is still not dropped.
        run("rg flag home keep-inventory", "rg flag home keep-exp allow", "rg flag home exp-drops");
        death = fire(new PlayerDeathEvent(online("Bob"), new ArrayList<>(List.of(new ItemStack(Material.DIAMOND, 1))), 7,
                "Bob died"));
        assertFalse(death.getKeepInventory());
        assertEquals(1, death.getDrops().size());
        assertTrue(death.getKeepLevel());
        assertEquals(0, death.getDroppedExp());
    }

    @Test
    void targetsSplashesVehiclesHangingsAndWindChargesFollowTheirFlags() {
        aliceHome();
        run("join Bob", "rg flag home mob-target deny", "rg flag home potion-splash deny", "rg flag home other-explosion deny");
        LivingEntity zombie = (LivingEntity) spawn(EntityType.ZOMBIE, 2, 64, 2);
        // `mob-target` deny cancels a zombie choosing Bob as its target inside home.
        assertTrue(fire(new EntityTargetLivingEntityEvent(zombie, online("Bob"), TargetReason.CLOSEST_PLAYER)).isCancelled());
        ThrownPotion potion = (ThrownPotion) spawn(EntityType.SPLASH_POTION, 2, 64, 2);
        assertTrue(fire(new PotionSplashEvent(potion, null, null, null, new HashMap<>())).isCancelled());

        Entity cart = spawn(EntityType.MINECART, 3, 60, 3);
        // Destroying the minecart is cancelled when Bob does it, but not when there is no
        // attacker.
        assertTrue(fire(new VehicleDestroyEvent((Vehicle) cart, online("Bob"))).isCancelled());
        assertFalse(fire(new VehicleDestroyEvent((Vehicle) cart, null)).isCancelled());
        Block rail = world().getBlockAt(3, 60, 3);
        // Placing a vehicle is cancelled for the non-member until `vehicle-place` is allowed.
        assertTrue(fire(new EntityPlaceEvent(cart, online("Bob"), rail, BlockFace.UP, EquipmentSlot.HAND)).isCancelled());
        run("rg flag home vehicle-place allow");
        assertFalse(fire(new EntityPlaceEvent(cart, online("Bob"), rail, BlockFace.UP, EquipmentSlot.HAND)).isCancelled());

        Hanging painting = (Hanging) spawn(EntityType.PAINTING, 4, 61, 4);
        // A painting broken by Bob is cancelled, and with `other-explosion` denied so is an
        // explosion removal, while an OBSTRUCTION removal goes through.
        assertTrue(fire(new HangingBreakByEntityEvent(painting, online("Bob"))).isCancelled());
        assertTrue(fire(new HangingBreakEvent(painting, HangingBreakEvent.RemoveCause.EXPLOSION)).isCancelled());
        assertFalse(fire(new HangingBreakEvent(painting, HangingBreakEvent.RemoveCause.OBSTRUCTION)).isCancelled());

        // A wind charge shot by Bob bursts at the border: the block inside home is taken off its
        // list and the one outside is kept.
        Entity charge = spawn(EntityType.WIND_CHARGE, 10, 60, 5);
        StandinEntity.of(charge).shooter = online("Bob");
        Block inside = world().getBlockAt(10, 60, 5);
        Block outside = world().getBlockAt(11, 60, 5);
        EntityExplodeEvent burst = fire(new EntityExplodeEvent(charge, charge.getLocation(),
                new ArrayList<>(List.of(inside, outside)), 1f));
        assertEquals(List.of(outside), burst.blockList());
    }

    @Test
    void blockExplosionsAndMobTramplingFollowTheirFlags() {
        aliceHome();
        run("rg flag home tnt deny", "rg flag home trample deny");
        Block inside = world().getBlockAt(10, 60, 5);
        Block beyond = world().getBlockAt(11, 60, 5);
        // A block explosion from 12 60 5, outside home, is not cancelled under `tnt` deny, but the
        // block inside is dropped from its list. An explosion from a block inside home is
        // cancelled.
        BlockExplodeEvent bed = fire(new BlockExplodeEvent(world().getBlockAt(12, 60, 5),
                new ArrayList<>(List.of(inside, beyond))));
        assertFalse(bed.isCancelled());
        assertEquals(List.of(beyond), bed.blockList());
        assertTrue(fire(new BlockExplodeEvent(inside, new ArrayList<>(List.of(beyond)))).isCancelled());

        Entity zombie = spawn(EntityType.ZOMBIE, 5, 61, 5);
        world().setType(5, 60, 5, Material.FARMLAND);
        // With `trample` denied, a zombie is stopped on farmland but not on a pressure plate.
        assertTrue(fire(new EntityInteractEvent(zombie, world().getBlockAt(5, 60, 5))).isCancelled());
        world().setType(5, 60, 5, Material.STONE_PRESSURE_PLATE);
        assertFalse(fire(new EntityInteractEvent(zombie, world().getBlockAt(5, 60, 5))).isCancelled());
    }
}
