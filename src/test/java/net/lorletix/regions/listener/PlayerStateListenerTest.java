/*
 * Checks that flags on Alice's home stop natural health regen, hunger drain, gliding and listed
 * potion effects for Bob inside, and that none apply once he walks out to 30, 64, 30. Regen,
 * hunger and glide are judged by firing events and reading the cancelled state; effects are judged
 * by the boolean addPotionEffect returns and by the stored duration.
 */
package net.lorletix.regions.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinPlayer;

import org.bukkit.Material;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class PlayerStateListenerTest extends ServerTest {

    @Test
    void naturalRegenHungerGlideAndBlockedEffectsAreStoppedInside() {
        aliceHome();
        run("join Bob", "rg flag home health-regen deny", "rg flag home hunger-drain deny", "rg flag home glide deny",
                "rg flag home blocked-effects speed");
        StandinPlayer bob = online("Bob");
        assertTrue(fire(new EntityRegainHealthEvent(bob, 1, RegainReason.REGEN)).isCancelled());
        // Only REGEN counts as natural regeneration; MAGIC healing passes.
        assertFalse(fire(new EntityRegainHealthEvent(bob, 1, RegainReason.MAGIC)).isCancelled());
        // A drop to 19 with no item is hunger drain and is cancelled, while the change to 18 from
        // eating bread passes.
        assertTrue(fire(new FoodLevelChangeEvent(bob, 19, null)).isCancelled());
        assertFalse(fire(new FoodLevelChangeEvent(bob, 18, new ItemStack(Material.BREAD, 1))).isCancelled());
        assertTrue(fire(new EntityToggleGlideEvent(bob, true)).isCancelled());
        assertSaid(bob.messages(), "You cannot do that here: this area belongs to Alice.");
        // Turning a glide off is not refused.
        assertFalse(fire(new EntityToggleGlideEvent(bob, false)).isCancelled());
        // speed is on the blocked list, so adding it returns false, while haste is not listed and
        // is added.
        assertFalse(bob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 0, false, true, true)));
        assertTrue(bob.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 200, 0, false, true, true)));

        run("walk Bob 30 64 30");
        assertFalse(fire(new EntityRegainHealthEvent(bob, 1, RegainReason.REGEN)).isCancelled());
        assertFalse(fire(new FoodLevelChangeEvent(bob, 19, null)).isCancelled());
        assertTrue(bob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 0, false, true, true)));
        // Outside, speed is applied with its full 200-tick duration.
        assertEquals(200, bob.getPotionEffect(PotionEffectType.SPEED).getDuration());
    }
}
