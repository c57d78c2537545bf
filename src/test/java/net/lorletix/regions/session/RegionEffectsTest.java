/*
 * Tests flags that change a player while inside a region. bobOutside puts Bob outside Alice's
 * home, and walking him in and out shows each change applied on entry and undone on exit, unless
 * effects.restore-on-exit is false. A periodic effects pass heals and feeds, and reapplies potion
 * effects, only for players inside.
 */
package net.lorletix.regions.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinPlayer;

import org.bukkit.GameMode;
import org.bukkit.WeatherType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class RegionEffectsTest extends ServerTest {

    /** Alice owns home; Bob stands outside at 30 64 30. */
    private StandinPlayer bobOutside() {
        aliceHome();
        run("join Bob", "tick 5", "walk Bob 30 64 30");
        return online("Bob");
    }

    @Test
    void playerStateIsSetOnEntryAndRestoredOnExit() {
        StandinPlayer bob = bobOutside();
        run("rg flag home game-mode creative", "rg flag home fly allow", "rg flag home walk-speed 0.4",
                "rg flag home fly-speed 3", "rg flag home time-lock night", "rg flag home weather-lock rain",
                "rg flag home disable-collision true", "rg flag home play-sounds block.note_block.harp", "rg flag home glide deny");
        // Gliding is set before entry so that the glide deny flag can be seen switching it off.
        bob.setGliding(true);
        run("walk Bob 5 64 5");
        assertFalse(bob.isGliding());
        assertEquals(GameMode.CREATIVE, bob.getGameMode());
        assertTrue(bob.getAllowFlight());
        assertEquals(0.4f, bob.getWalkSpeed());
        // A fly-speed of 3 ends up as 1, the top of the Bukkit speed range.
        assertEquals(1f, bob.getFlySpeed());
        // time-lock night gives player time 13000, and weather-lock rain gives DOWNFALL.
        assertEquals(13000L, bob.getPlayerTime());
        assertEquals(WeatherType.DOWNFALL, bob.getPlayerWeather());
        assertFalse(bob.isCollidable());
        assertTrue(bob.sounds().contains("block.note_block.harp"));

        run("walk Bob 30 64 30");
        // On exit each value goes back: survival, walk 0.2, fly 0.1, relative time, no player
        // weather, collidable again, and the region sound stopped.
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertFalse(bob.getAllowFlight());
        assertEquals(0.2f, bob.getWalkSpeed());
        assertEquals(0.1f, bob.getFlySpeed());
        assertTrue(bob.isPlayerTimeRelative());
        assertNull(bob.getPlayerWeather());
        assertTrue(bob.isCollidable());
        assertTrue(bob.sounds().contains("stop block.note_block.harp"));
    }

    @Test
    void withoutRestoreOnExitTheGameModeStays() throws Exception {
        config("effects.restore-on-exit", false);
        // The restart makes the plugin start with the new setting.
        restart();
        StandinPlayer bob = bobOutside();
        run("rg flag home game-mode adventure", "walk Bob 5 64 5", "walk Bob 30 64 30");
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
    }

    @Test
    void blockedEffectsAreSuspendedInsideAndGivenBackOutside() {
        StandinPlayer bob = bobOutside();
        // Speed at amplifier 1 for 6000 ticks, given before Bob enters.
        bob.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 6000, 1, false, true, true));
        run("rg flag home blocked-effects speed", "walk Bob 5 64 5");
        assertNull(bob.getPotionEffect(PotionEffectType.SPEED));
        run("walk Bob 30 64 30");
        PotionEffect back = bob.getPotionEffect(PotionEffectType.SPEED);
        assertEquals(1, back.getAmplifier());
        // The effect comes back with its amplifier and nearly all of its duration, so it was set
        // aside inside, not lost.
        assertTrue(back.getDuration() > 5900, back::toString);
    }

    @Test
    void theEffectsTickHealsFeedsAndRefreshesPotionEffectsInside() {
        StandinPlayer bob = bobOutside();
        bob.setFoodLevel(10);
        bob.setHealth(10);
        run("rg flag home feed-amount 4", "rg flag home feed-delay 0", "rg flag home feed-max-hunger 12",
                "rg flag home heal-amount 3", "rg flag home heal-delay 0", "rg flag home potion-effects regeneration 1", "tick 20");
        // Outside home the pass leaves food at 10 and adds no regeneration.
        assertEquals(10, bob.getFoodLevel());
        assertNull(bob.getPotionEffect(PotionEffectType.REGENERATION));
        run("walk Bob 5 64 5", "tick 20");
        // Inside, one 20-tick pass feeds 10 + 4 = 14, which is held to the feed-max-hunger of 12,
        // and heals 10 + 3 = 13.
        assertEquals(12, bob.getFoodLevel());
        assertEquals(13.0, bob.getHealth());
        assertEquals(1, bob.getPotionEffect(PotionEffectType.REGENERATION).getAmplifier());
        run("tick 20");
        assertEquals(12, bob.getFoodLevel());
        // A second pass heals to 16, while food stays at the cap of 12.
        assertEquals(16.0, bob.getHealth());
    }
}
