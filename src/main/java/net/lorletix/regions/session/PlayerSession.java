/*
 * Holds one player's mutable runtime state: a position-keyed cache of the applicable region set,
 * the regions currently occupied, bypass status, values saved before game mode, flight, speeds and
 * collision are overridden, and timestamps for cooldowns. Saved values follow a remember/clear
 * pair: the first remember stores the original, and later calls are ignored until the matching
 * clear, so repeated overrides keep the first original. Each cooldown method both tests its timer
 * and, when due, restarts it in the same call.
 */
package net.lorletix.regions.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.region.Region;

import org.bukkit.GameMode;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Per-player runtime state of the plugin. */
public final class PlayerSession {

    /** A potion effect taken from the player, with the time it was removed. */
    public record Suspended(PotionEffect effect, long removedAt) {}

    private final UUID uuid;

    private String cachedWorld;
    /**
     * Integer.MIN_VALUE marks an empty cache; while cachedSet is null, cacheMatches fails
     * regardless of coordinates.
     */
    private int cachedX = Integer.MIN_VALUE;
    private int cachedY = Integer.MIN_VALUE;
    private int cachedZ = Integer.MIN_VALUE;
    private ApplicableRegionSet cachedSet;
    private long cachedAt;

    private List<Region> currentRegions = new ArrayList<>();

    private boolean bypass;
    private boolean bypassExplicit;

    private GameMode originalGameMode;
    private Boolean originalAllowFlight;
    private Float originalFlySpeed;
    private Float originalWalkSpeed;

    private boolean gameModeApplied;
    private boolean flightApplied;
    private boolean flySpeedApplied;
    private boolean walkSpeedApplied;
    private boolean timeApplied;
    private boolean weatherApplied;

    private long lastHeal;
    private long lastFeed;

    /**
     * volatile makes writes from chat and chatDecoration visible to any thread that reads these
     * fields, without locking.
     */
    private volatile boolean chatSendDenied;
    private volatile boolean chatReceiveDenied;
    private volatile Component chatPrefix;
    private volatile Component chatSuffix;

    /**
     * Keyed by effect type, so each type holds at most one suspended effect; suspended() returns
     * this map itself, so changes made through it alter this session's state.
     */
    private final Map<PotionEffectType, Suspended> suspended = new HashMap<>();
    private boolean givingBack;

    /**
     * Also returned directly by soundsDue(); this class itself never reads or writes its entries.
     */
    private final Map<String, Long> soundsDue = new HashMap<>();

    private Boolean originalCollidable;

    private long lastFlagTeleport;

    public PlayerSession(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID uuid() {
        return uuid;
    }

    /**
     * A hit needs a non-null set, the same block coordinates and world, and an age within
     * ttlMillis; a ttlMillis of zero or less disables expiry. world must not be null because
     * equals is called on it. Example: ttl 500 with the set cached 300 ms ago at the same block
     * gives true.
     */
    public boolean cacheMatches(String world, int x, int y, int z, long ttlMillis) {
        return cachedSet != null && x == cachedX && y == cachedY && z == cachedZ && world.equals(cachedWorld)
                && (ttlMillis <= 0 || System.currentTimeMillis() - cachedAt <= ttlMillis);
    }

    public ApplicableRegionSet cached() {
        return cachedSet;
    }

    public void cache(String world, int x, int y, int z, ApplicableRegionSet set) {
        this.cachedWorld = world;
        this.cachedX = x;
        this.cachedY = y;
        this.cachedZ = z;
        this.cachedSet = set;
        this.cachedAt = System.currentTimeMillis();
    }

    /** Forces the next lookup to recalculate the region set. */
    public void invalidate() {
        this.cachedSet = null;
        this.cachedX = Integer.MIN_VALUE;
    }

    public List<Region> currentRegions() {
        return currentRegions;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it are seen by isIn.
     */
    public void currentRegions(List<Region> regions) {
        this.currentRegions = regions;
    }

    public boolean isIn(Region region) {
        return currentRegions.contains(region);
    }

    public boolean bypass() {
        return bypass;
    }

    /**
     * Marks the value as explicit, after which bypassDefault has no effect; no member of this
     * class clears that mark.
     */
    public void bypass(boolean value) {
        this.bypass = value;
        this.bypassExplicit = true;
    }

    /** Whether the bypass was set explicitly and must not be touched automatically. */
    public boolean bypassExplicit() {
        return bypassExplicit;
    }

    /** Applies a default bypass - unless explicitly set already. */
    public void bypassDefault(boolean value) {
        if (!bypassExplicit) {
            this.bypass = value;
        }
    }

    public GameMode originalGameMode() {
        return originalGameMode;
    }

    /**
     * Records mode only while no game mode override is active, so a second override before
     * clearGameMode keeps the first original.
     */
    public void rememberGameMode(GameMode mode) {
        if (!gameModeApplied) {
            this.originalGameMode = mode;
            this.gameModeApplied = true;
        }
    }

    public boolean gameModeApplied() {
        return gameModeApplied;
    }

    /**
     * Ends the override and drops the stored mode, so the next rememberGameMode records a fresh
     * original.
     */
    public void clearGameMode() {
        this.gameModeApplied = false;
        this.originalGameMode = null;
    }

    public Boolean originalAllowFlight() {
        return originalAllowFlight;
    }

    /**
     * Follows the same remember-once rule as rememberGameMode; flight, fly speed and walk speed
     * each keep their own applied flag.
     */
    public void rememberFlight(boolean allowed) {
        if (!flightApplied) {
            this.originalAllowFlight = allowed;
            this.flightApplied = true;
        }
    }

    public boolean flightApplied() {
        return flightApplied;
    }

    public void clearFlight() {
        this.flightApplied = false;
        this.originalAllowFlight = null;
    }

    public Float originalFlySpeed() {
        return originalFlySpeed;
    }

    public void rememberFlySpeed(float speed) {
        if (!flySpeedApplied) {
            this.originalFlySpeed = speed;
            this.flySpeedApplied = true;
        }
    }

    public boolean flySpeedApplied() {
        return flySpeedApplied;
    }

    public void clearFlySpeed() {
        this.flySpeedApplied = false;
        this.originalFlySpeed = null;
    }

    public Float originalWalkSpeed() {
        return originalWalkSpeed;
    }

    public void rememberWalkSpeed(float speed) {
        if (!walkSpeedApplied) {
            this.originalWalkSpeed = speed;
            this.walkSpeedApplied = true;
        }
    }

    public boolean walkSpeedApplied() {
        return walkSpeedApplied;
    }

    public void clearWalkSpeed() {
        this.walkSpeedApplied = false;
        this.originalWalkSpeed = null;
    }

    public boolean timeApplied() {
        return timeApplied;
    }

    public void timeApplied(boolean value) {
        this.timeApplied = value;
    }

    public boolean weatherApplied() {
        return weatherApplied;
    }

    public void weatherApplied(boolean value) {
        this.weatherApplied = value;
    }

    /**
     * lastHeal starts at 0, so the first call is always due. Example: delay 5000, last heal at
     * 1000, now 4000 gives 3000 < 5000, so false and the timestamp stays; at 6000 the difference
     * is 5000, so it returns true and restarts the timer.
     */
    public boolean healDue(long delayMillis) {
        long now = System.currentTimeMillis();
        if (now - lastHeal < delayMillis) {
            return false;
        }
        this.lastHeal = now;
        return true;
    }

    /**
     * Uses the same test-and-restart logic as healDue, with its own timestamp.
     */
    public boolean feedDue(long delayMillis) {
        long now = System.currentTimeMillis();
        if (now - lastFeed < delayMillis) {
            return false;
        }
        this.lastFeed = now;
        return true;
    }

    public boolean chatSendDenied() {
        return chatSendDenied;
    }

    public boolean chatReceiveDenied() {
        return chatReceiveDenied;
    }

    public void chat(boolean denySend, boolean denyReceive) {
        this.chatSendDenied = denySend;
        this.chatReceiveDenied = denyReceive;
    }

    public Component chatPrefix() {
        return chatPrefix;
    }

    public Component chatSuffix() {
        return chatSuffix;
    }

    public void chatDecoration(Component prefix, Component suffix) {
        this.chatPrefix = prefix;
        this.chatSuffix = suffix;
    }

    public Map<PotionEffectType, Suspended> suspended() {
        return suspended;
    }

    public boolean givingBack() {
        return givingBack;
    }

    public void givingBack(boolean value) {
        this.givingBack = value;
    }

    public Map<String, Long> soundsDue() {
        return soundsDue;
    }

    public Boolean originalCollidable() {
        return originalCollidable;
    }

    /**
     * null means nothing is remembered, so only the first call after clearCollidable stores a
     * value.
     */
    public void rememberCollidable(boolean original) {
        if (originalCollidable == null) {
            this.originalCollidable = original;
        }
    }

    public void clearCollidable() {
        this.originalCollidable = null;
    }

    /** Whether a flag teleport is allowed right now (one-second cooldown). */
    public boolean flagTeleportAllowed() {
        // Works like healDue with a fixed 1000 ms window; a refused call does not extend the wait.
        long now = System.currentTimeMillis();
        if (now - lastFlagTeleport < 1000L) {
            return false;
        }
        this.lastFlagTeleport = now;
        return true;
    }
}
