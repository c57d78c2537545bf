/*
 * Guards region changes: create, delete, redefine, setFlag and setFlagGroup each refuse first when
 * storage is read-only, while create and redefine also check the area's shape. Where applicable
 * they then fire a cancellable Bukkit event, apply the change through the world's RegionManager,
 * invalidate all sessions and record a history entry. A failure is messaged to the actor where the
 * code sends one and is reported as null or false, never thrown. The permission helpers decide who
 * may write a flag or manage a region. The limit helpers read numeric permission nodes and fall
 * back to configured caps, and the ownership queries scan every manager in the container on each
 * call.
 */
package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.api.event.RegionCreateEvent;
import net.lorletix.regions.api.event.RegionDeleteEvent;
import net.lorletix.regions.api.event.RegionFlagChangeEvent;
import net.lorletix.regions.api.event.RegionRedefineEvent;
import net.lorletix.regions.condition.ConditionRule;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.Flags;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Creates, resizes, deletes and flags regions, applying limits, permissions
 * and events along the way.
 */
public final class RegionService {

    private final RegionsCore core;

    public RegionService(RegionsCore core) {
        this.core = core;
    }

    /** Creates a region, or returns null (having messaged the reason) on failure. */
    public Region create(CommandSender actor, World world, String rawId, Area area, Player owner, boolean claim) {
        // Checked before anything else, so a read-only store yields only this message, even for an
        // invalid name or missing selection.
        if (core.storage().isReadOnly()) {
            core.messages().send(actor, "common.storage-readonly");
            return null;
        }
        if (!core.worldEnabled(world)) {
            core.messages().send(actor, "common.world-disabled", "world", world.getName());
            return null;
        }
        // Normalising first means the validity and reserved-name checks and the duplicate lookup
        // all compare the same normalised id.
        String id = TextUtil.normalizeId(rawId);
        if (!TextUtil.isValidRegionId(id)) {
            core.messages().send(actor, "region.invalid-name");
            return null;
        }
        if (Region.GLOBAL_ID.equals(id)) {
            core.messages().send(actor, "region.reserved-name", "region", id);
            return null;
        }
        RegionManager manager = core.container().getOrCreate(world);
        if (manager.has(id)) {
            core.messages().send(actor, "region.exists", "region", id);
            return null;
        }
        // Comes after the id checks, so a bad or taken name is reported before a missing
        // selection.
        if (area == null) {
            core.messages().send(actor, "selection.none");
            return null;
        }
        // Uses the thinnest of the three dimensions: a 10x1x10 area with a minimum size of 2 has
        // smallest 1 and is rejected.
        int smallest = Math.min(area.sizeX(), Math.min(area.sizeY(), area.sizeZ()));
        if (smallest < core.minSize()) {
            core.messages().send(actor, "region.limit-min-size", "min", core.minSize());
            return null;
        }

        // Per-player volume and count limits; claims are additionally bounded by the claim size settings.
        Player limited = owner != null ? owner : (actor instanceof Player p ? p : null);
        // The bypass permission skips both the volume and the count check together; the limits
        // apply to the owner when given, else to a player actor, and to nobody for a console
        // create without an owner.
        if (limited != null && !limited.hasPermission(Permissions.LIMITS_BYPASS)) {
            long volumeLimit = volumeLimit(limited);
            // A cap of 0 or less means unlimited. An area whose volume() is 1100 against a cap of
            // 1000 is refused.
            if (volumeLimit > 0L && area.volume() > volumeLimit) {
                core.messages().send(actor, "region.limit-volume",
                        "max", TextUtil.number(volumeLimit), "volume", TextUtil.number(area.volume()));
                return null;
            }
            long countLimit = regionLimit(limited);
            // Uses >= because the new region adds one more: with a cap of 3 and 3 regions already
            // owned, creation is refused.
            if (countLimit > 0L && ownedCount(limited.getUniqueId()) >= countLimit) {
                core.messages().send(actor, "region.limit-regions", "max", countLimit);
                return null;
            }
        }

        if (claim) {
            // An empty claim-world list allows every world; otherwise the world name is lowercased
            // before lookup, so only lowercase entries in the list can match.
            if (!core.claimEnabled() || (!core.claimWorlds().isEmpty()
                    && !core.claimWorlds().contains(world.getName().toLowerCase(Locale.ROOT)))) {
                core.messages().send(actor, "region.claim-disabled");
                return null;
            }
            // The minimum applies to the narrower horizontal side and the maximum to the wider
            // one. A 5x?x40 claim fails a minimum of 8, and a 20x?x70 claim fails a maximum of 64.
            int horizontal = Math.max(area.sizeX(), area.sizeZ());
            if (Math.min(area.sizeX(), area.sizeZ()) < core.claimMinSize()) {
                core.messages().send(actor, "region.claim-too-small", "min", core.claimMinSize());
                return null;
            }
            if (horizontal > core.claimMaxSize()) {
                core.messages().send(actor, "region.claim-too-big", "max", core.claimMaxSize());
                return null;
            }
            if (!core.claimOverlapAllowed()) {
                for (Region other : manager.overlapping(area)) {
                    // Overlap is tolerated only with regions the limited player owns; with no
                    // limited player, such as a console actor without an owner, any overlap
                    // refuses the claim.
                    if (limited == null || !other.isOwner(limited, core.groups())) {
                        core.messages().send(actor, "region.claim-overlap", "region", other.id());
                        return null;
                    }
                }
            }
        }

        // Built and given its owner and creator before the event, so listeners see the full
        // region, but it is not added to the manager until the event passes.
        Region region = new Region(id, world.getName(), area);
        if (owner != null) {
            region.owners().addPlayer(owner.getUniqueId(), owner.getName());
        }
        if (actor instanceof Player p) {
            region.createdBy(p.getUniqueId());
        }

        RegionCreateEvent event = new RegionCreateEvent(region, actor);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled create returns null without sending a message, leaving any explanation to
        // the cancelling listener.
        if (event.isCancelled()) {
            return null;
        }

        // Added, counted and sessions invalidated only after the event passes, so no session keeps
        // state computed before the region existed.
        manager.add(region);
        core.container().countCacheHit();
        core.sessions().invalidateAll();
        core.history().record(actor, world.getName(), id, "create", area.sizeX() + "x" + area.sizeY() + "x" + area.sizeZ());
        return region;
    }

    /** Deletes a region. */
    public boolean delete(CommandSender actor, RegionManager manager, Region region) {
        if (core.storage().isReadOnly()) {
            core.messages().send(actor, "common.storage-readonly");
            return false;
        }
        RegionDeleteEvent event = new RegionDeleteEvent(region, actor);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        // Removal is by id in the manager the caller passed, so that manager must be the one
        // holding the region.
        manager.remove(region.id());
        core.sessions().invalidateAll();
        core.history().record(actor, region.world(), region.id(), "delete", "");
        return true;
    }

    /** Redefines a region's shape. */
    public boolean redefine(CommandSender actor, RegionManager manager, Region region, Area area) {
        if (core.storage().isReadOnly()) {
            core.messages().send(actor, "common.storage-readonly");
            return false;
        }
        // A null area fails silently, unlike create, which messages the missing selection.
        if (area == null) {
            return false;
        }
        int smallest = Math.min(area.sizeX(), Math.min(area.sizeY(), area.sizeZ()));
        if (smallest < core.minSize()) {
            core.messages().send(actor, "region.limit-min-size", "min", core.minSize());
            return false;
        }
        // The old area is captured before manager.redefine so both the event and the undo entry
        // receive the pre-change shape.
        Area previous = region.area();
        RegionRedefineEvent event = new RegionRedefineEvent(region, previous, area, actor);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        // Undo history is kept only for player actors.
        if (actor instanceof Player p) {
            core.history().pushUndo(p, region, previous);
        }
        manager.redefine(region, area);
        core.sessions().invalidateAll();
        core.history().record(actor, region.world(), region.id(), "redefine",
                area.sizeX() + "x" + area.sizeY() + "x" + area.sizeZ());
        return true;
    }

    /** Sets a flag, honouring per-flag and dangerous-flag permissions. */
    public boolean setFlag(CommandSender actor, RegionManager manager, Region region, Flag flag, Object value) {
        if (core.storage().isReadOnly()) {
            core.messages().send(actor, "common.storage-readonly");
            return false;
        }
        // mayWriteFlag sends its own denial message, so this method adds none.
        if (!mayWriteFlag(actor, flag)) {
            return false;
        }
        // A null value means clearing the flag, which the history entry below records as
        // flag-clear.
        Object previous = region.flag(flag);
        RegionFlagChangeEvent event = new RegionFlagChangeEvent(region, flag, previous, value, actor);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        manager.setFlag(region, flag, value);
        core.sessions().invalidateAll();
        // Changing the chunk-unload flag also schedules a chunk sync, so loaded chunks follow the
        // new setting.
        if (flag == Flags.CHUNK_UNLOAD) {
            core.chunks().syncSoon();
        }
        core.history().record(actor, region.world(), region.id(),
                value == null ? "flag-clear" : "flag-set",
                flag.name() + (value == null ? "" : " = " + flag.display(value)));
        return true;
    }

    /** Flag-specific write permission, with a dangerous-flag shortcut. */
    public boolean mayWriteFlag(CommandSender actor, Flag flag) {
        // Non-player senders such as the console may write any flag.
        if (!(actor instanceof Player)) {
            return true;
        }
        if (actor.hasPermission(flag.permissionNode())
                || actor.hasPermission(Permissions.FLAG_ALL_FLAGS)
                || actor.hasPermission(Permissions.ADMIN)) {
            return true;
        }
        // A dangerous flag needs one of the three grants above; having no explicit denial is not
        // enough.
        if (flag.isDangerous()) {
            core.messages().send(actor, "flag.no-permission-dangerous",
                    "flag", flag.name(), "perm", flag.permissionNode());
            return false;
        }
        // An explicit per-flag permission was set to false -> honour the denial.
        if (actor.isPermissionSet(flag.permissionNode())) {
            core.messages().send(actor, "flag.no-permission-specific", "flag", flag.name());
            return false;
        }
        // A non-dangerous flag whose node is not set at all is allowed by default.
        return true;
    }

    /** True if the actor may write every flag a condition rule would set. */
    public boolean mayWriteRule(CommandSender actor, ConditionRule rule) {
        for (String id : rule.flags().keySet()) {
            Flag flag = FlagRegistry.get(id);
            // Flag ids not known to the registry are skipped rather than treated as denied.
            if (flag != null && !mayWriteFlag(actor, flag)) {
                return false;
            }
        }
        return true;
    }

    /** Applies a preset to a region; returns how many flags were changed. */
    public int applyPreset(CommandSender actor, RegionManager manager, Region region, Map<Flag, Object> values) {
        int changed = 0;
        // Each entry goes through setFlag separately, so each fires its own event and history
        // entry. A denied or cancelled flag skips only that entry, and a read-only store messages
        // once per entry.
        for (Map.Entry<Flag, Object> e : values.entrySet()) {
            if (setFlag(actor, manager, region, e.getKey(), e.getValue())) {
                changed++;
            }
        }
        return changed;
    }

    /** Changes the group an existing flag applies to. */
    public boolean setFlagGroup(CommandSender actor, RegionManager manager, Region region, Flag flag, FlagGroup group) {
        if (core.storage().isReadOnly()) {
            core.messages().send(actor, "common.storage-readonly");
            return false;
        }
        if (!mayWriteFlag(actor, flag)) {
            return false;
        }
        // Unlike setFlag, no event is fired before the group changes.
        manager.setFlagGroup(region, flag, group);
        core.sessions().invalidateAll();
        core.history().record(actor, region.world(), region.id(), "flag-group", flag.name() + " -> " + group.lower());
        return true;
    }

    /** Ownership/membership-aware management check. */
    public boolean canManage(CommandSender sender, Region region, String action) {
        // An action with no permission scope is limited to admins.
        Permissions.Scope scope = Permissions.forAction(action);
        if (scope == null) {
            return sender.hasPermission(Permissions.ADMIN);
        }
        // The all-regions scope or admin grants management of any region, whatever its owners.
        if (sender.hasPermission(scope.all()) || sender.hasPermission(Permissions.ADMIN)) {
            return true;
        }
        if (sender instanceof Player player) {
            // Ownership and membership are checked through the group provider, and each needs its
            // matching scoped permission; a non-player with only scoped permissions is denied.
            if (region.isOwner(player, core.groups()) && player.hasPermission(scope.own())) {
                return true;
            }
            if (region.isMember(player, core.groups()) && player.hasPermission(scope.member())) {
                return true;
            }
        }
        return false;
    }

    /** {@link #canManage} that also messages the denial. */
    public boolean requireManage(CommandSender sender, Region region, String action) {
        if (canManage(sender, region, action)) {
            return true;
        }
        core.messages().send(sender, "command.no-permission", "perm", Permissions.describe(action));
        return false;
    }

    /** A player's region-count cap: highest numeric limit permission, else config. */
    public long regionLimit(Player player) {
        // A positive permission value wins even when it is lower than the configured cap; only
        // when no such node exists is the config used.
        long value = numericPermission(player, Permissions.limitPrefix(Permissions.LIMITS_REGIONS));
        return value > 0 ? value : core.maxRegionsPerPlayer();
    }

    /** A player's volume cap: highest numeric limit permission, else config. */
    public long volumeLimit(Player player) {
        long value = numericPermission(player, Permissions.limitPrefix(Permissions.LIMITS_VOLUME));
        return value > 0 ? value : core.maxVolumePerPlayer();
    }

    /**
     * Returns the highest numeric suffix among granted nodes starting with prefix, or 0 if none.
     * Nodes prefix+"5" and prefix+"20" give 20, prefix+"abc" is ignored, and negated nodes are
     * skipped; a negative suffix cannot beat the starting 0.
     */
    private static long numericPermission(Player player, String prefix) {
        long best = 0L;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            String node = info.getPermission();
            if (!node.startsWith(prefix)) {
                continue;
            }
            try {
                best = Math.max(best, Long.parseLong(node.substring(prefix.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    /**
     * Counts, across all worlds, regions whose owners list this UUID as a player; this is the
     * count create compares with regionLimit.
     */
    public int ownedCount(UUID uuid) {
        int count = 0;
        for (RegionManager manager : core.container().managers()) {
            for (Region region : manager.all()) {
                if (region.owners().containsPlayer(uuid)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sums area volume over the same set of owned regions that ownedCount counts.
     */
    public long ownedVolume(UUID uuid) {
        long volume = 0L;
        for (RegionManager manager : core.container().managers()) {
            for (Region region : manager.all()) {
                if (region.owners().containsPlayer(uuid)) {
                    volume += region.area().volume();
                }
            }
        }
        return volume;
    }

    /**
     * Returns a new list holding the same owned regions, in manager iteration order.
     */
    public List<Region> ownedBy(UUID uuid) {
        List<Region> result = new ArrayList<>();
        for (RegionManager manager : core.container().managers()) {
            for (Region region : manager.all()) {
                if (region.owners().containsPlayer(uuid)) {
                    result.add(region);
                }
            }
        }
        return result;
    }
}
