package net.lorletix.regions.listener;

import java.util.Set;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.ApplicableRegionSet;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Shared protection helpers used by every listener: resolves a flag at a
 * position for a player, consults bypass, sends the deny message, and answers
 * plain environment queries.
 */
public final class Protect
{
    private final RegionsCore core;

    public Protect(RegionsCore core)
    {
        this.core = core;
    }

    public RegionsCore core()
    {
        return core;
    }

    /**
     * Whether protection is currently active in a world: RegionsCore enabled for
     * the world and its container flagged protected.
     */
    public boolean active(World world)
    {
        // A null world is never protected.
        return world != null && core.worldEnabled(world) && core.container().isProtected(world);
    }

    public boolean active(Location location)
    {
        return location != null && active(location.getWorld());
    }

    /**
     * Whether the build flag check passes at a position for a player.
     * Bypassing players always pass.
     */
    public boolean canBuild(Player player, Location location, Flag... specific)
    {
        if (player != null && core.sessions().bypass(player)) return true;
        ApplicableRegionSet set = setAt(player, location);
        return set.testBuild(player, specific);
    }

    /**
     * Cancels access when the build flag check fails, sending the message.
     * @return true when the action must be cancelled
     */
    public boolean denyBuild(Player player, Location location, Flag... specific)
    {
        if (player != null && core.sessions().bypass(player)) return false;
        ApplicableRegionSet set = setAt(player, location);
        if (set.testBuild(player, specific)) return false;
        message(player, set);
        return true;
    }

    /**
     * Cancels an action governed by a state flag for this player.
     * @return true when the action must be cancelled
     */
    public boolean denies(Player player, Location location, Flag flag)
    {
        if (player != null && core.sessions().bypass(player)) return false;
        // Only an explicit DENY cancels; any other state, including none, lets the action through.
        return setAt(player, location).queryState(player, flag) == State.DENY;
    }

    /**
     * Like {@link #denies}, but also sends the deny message when the flag's
     * effective state at the position is deny.
     *
     * @return true when the action must be cancelled
     */
    public boolean deniesWithMessage(Player player, Location location, Flag flag)
    {
        if (player != null && core.sessions().bypass(player)) return false;
        ApplicableRegionSet set = setAt(player, location);
        if (set.queryState(player, flag) != State.DENY) return false;
        message(player, set);
        return true;
    }

    /** Whether a state flag denies at a position, with no sender to bypass for. */
    public boolean deniesHere(Location location, Flag flag)
    {
        // Passes null as the player, so no bypass or player-specific resolution applies.
        return core.container().query(location).queryState(null, flag) == State.DENY;
    }

    /** A state flag's effective state at a position regardless of any player. */
    public State stateHere(Location location, Flag flag)
    {
        return core.container().query(location).queryState(null, flag);
    }

    public ApplicableRegionSet at(Location location)
    {
        return core.container().query(location);
    }

    /**
     * The set at a player's position, reusing the current-region set when the
     * tested location is within the player's current block (the common case:
     * the player's own actions).
     */
    public ApplicableRegionSet setAt(Player player, Location location)
    {
        // With no player there is no session set to reuse.
        if (player == null) return core.container().query(location);
        // Worlds are compared by reference, and coordinates are floored to block indices, so x =
        // -0.5 maps to block -1. The location must be non-null here. When it is in the player's
        // current block, the cached session set is used instead of a new query.
        if (player.getWorld() == location.getWorld()
                && Location.locToBlock(player.getX()) == location.getBlockX()
                && Location.locToBlock(player.getY()) == location.getBlockY()
                && Location.locToBlock(player.getZ()) == location.getBlockZ())
        {
            return core.sessions().query(player);
        }
        return core.container().query(location);
    }

    /**
     * Whether a block material is denied at a position for the player, by
     * either a denylist (blocked-blocks) or an allow-only set (allowed-blocks
     * — when non-empty, only listed materials may be modified).
     */
    public boolean blockedMaterial(Player player, Location location, Material material)
    {
        if (player != null && core.sessions().bypass(player)) return false;
        if (!core.usage().anyUsed(Flags.BLOCKED_BLOCKS, Flags.ALLOWED_BLOCKS)) return false;
        ApplicableRegionSet set = setAt(player, location);
        Set<String> blocked = set.queryUnion(player, Flags.BLOCKED_BLOCKS);
        // The denylist is checked first, so a material on both lists is denied.
        if (ApplicableRegionSet.setContains(blocked, material.name()))
        {
            message(player, set);
            return true;
        }
        Set<String> allowed = set.queryUnion(player, Flags.ALLOWED_BLOCKS);
        // An empty allow set means no allow-only restriction. For example, with allowed = {STONE},
        // DIRT is denied and STONE passes.
        if (!allowed.isEmpty() && !ApplicableRegionSet.setContains(allowed, material.name()))
        {
            message(player, set);
            return true;
        }
        return false;
    }

    /**
     * Material decision for an allow/deny list-flag pair: TRUE when the allow
     * list contains the material, FALSE (message sent) when the deny list
     * does, or null when neither applies, so the caller falls through to its
     * generic state flag.
     */
    public Boolean materialException(Player player, Location location, Material material,
                                     Flag allowFlag, Flag denyFlag)
    {
        // Bypass returns null rather than TRUE, leaving the decision to the caller's generic
        // state-flag check.
        if (player != null && core.sessions().bypass(player)) return null;
        if (!core.usage().anyUsed(allowFlag, denyFlag)) return null;
        ApplicableRegionSet set = setAt(player, location);
        // Allow is checked before deny, so a material on both lists is allowed, the opposite
        // precedence to blockedMaterial.
        if (ApplicableRegionSet.setContains(set.queryUnion(player, allowFlag), material.name())) return Boolean.TRUE;
        if (ApplicableRegionSet.setContains(set.queryUnion(player, denyFlag), material.name()))
        {
            message(player, set);
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Whether a non-player entity crossing from one position to another is
     * blocked by protected domains at the destination. A region without the
     * entry is unrestricted; a protected destination admits only sources
     * sharing a domain (or being inside that region).
     *
     * @return true when the entity must not move to the destination position
     */
    public boolean crossBorder(Location from, Location to)
    {
        if (!core.usage().used(Flags.NONPLAYER_PROTECTION_DOMAINS)) return false;
        // Missing positions and cross-world moves are never blocked.
        if (from == null || to == null || from.getWorld() != to.getWorld()) return false;
        ApplicableRegionSet target = at(to);
        // A destination outside every region is unrestricted.
        if (target.isEmpty()) return false;
        // The source lookup is deferred, so at(from) is queried only when some destination region
        // carries domains.
        return !NonPlayerDomains.allowed(target.regions(), () -> at(from).regions());
    }

    /**
     * Whether a material is on the blocked-items list at a position for the
     * player; sends the deny message when it is.
     */
    public boolean blockedItem(Player player, Location location, Material material)
    {
        // Null and AIR are never blocked; this is checked before bypass and usage, so no lookup
        // happens for them.
        if (material == null || material == Material.AIR) return false;
        if (player != null && core.sessions().bypass(player)) return false;
        if (!core.usage().used(Flags.BLOCKED_ITEMS)) return false;
        ApplicableRegionSet set = setAt(player, location);
        Set<String> blocked = set.queryUnion(player, Flags.BLOCKED_ITEMS);
        if (ApplicableRegionSet.setContains(blocked, material.name()))
        {
            message(player, set);
            return true;
        }
        return false;
    }

    /**
     * Sends the deny message for a failed check: the region's custom deny
     * message when set, the built-in phrase with the region owner names when
     * available, and the generic phrase otherwise.
     */
    public void message(Player player, ApplicableRegionSet set)
    {
        // Without a player nothing is sent or logged.
        if (player == null) return;
        String custom = set.denyMessage(player);
        if (custom != null && !custom.isBlank())
        {
            core.messages().send(player, "protection.denied-custom",
                    "message", core.messages().regionText(player, custom, "player", player.getName()),
                    "player", player.getName());
        }
        else if (set.highest() != null && !"-".equals(set.ownerNames()))
        {
            core.messages().send(player, "protection.denied-region", "owners", set.ownerNames());
        }
        else
        {
            core.messages().send(player, "protection.denied");
        }
        if (core.logDenied())
        {
            core.plugin().getLogger().info("[denied] " + player.getName() + " in " + set.ids());
        }
    }
}
