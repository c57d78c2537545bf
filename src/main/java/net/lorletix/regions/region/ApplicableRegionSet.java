package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;

import org.bukkit.entity.Player;

/**
 * The regions covering one position, answering flag queries for one player at a time.
 *
 * <p>Query order: for each region highest-priority first, its <em>effective</em> value decides
 * the query when it is set and its group applies to the player - stop-at-first, never blending.
 * Below the regions, the global region's own values answer with the same group rule applied.
 * Anything still unset answers {@link Flag#defaultValue()}.
 */
public final class ApplicableRegionSet {

    /** The regions at this position, highest priority first. */
    private final List<Region> regions;
    /** The world's global region. */
    private final Region global;
    /**
     * Passed to every membership and ownership check, so groups count as well as listed players.
     */
    private final GroupResolver groups;
    /** Whether non-members are denied building when no flag decides. */
    private final boolean denyBuildForNonMembers;

    /*
     * Query memo - which regions the player belongs to, and which of those the player owns.
     * Membership and group checks are costly, so the answers are computed once per (set, player)
     * pair and kept for the lifetime of the set. Bytes, not booleans: 0 = not asked yet,
     * 1 = yes, 2 = no.
     */
    private UUID memoFor;
    /**
     * Indexed like regions; both arrays hold answers for the player in memoFor only.
     */
    private byte[] memberMemo;
    private byte[] ownerMemo;
    private byte globalMemberMemo;
    private byte globalOwnerMemo;

    public ApplicableRegionSet(List<Region> regions, Region global, GroupResolver groups,
            boolean denyBuildForNonMembers) {
        this.regions = regions;
        this.global = global;
        this.groups = groups;
        this.denyBuildForNonMembers = denyBuildForNonMembers;
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    public int size() {
        return regions.size();
    }

    public List<Region> regions() {
        return regions;
    }

    public Region highest() {
        return regions.isEmpty() ? null : regions.get(0);
    }

    public Region global() {
        return global;
    }

    public boolean isMember(Player player) {
        for (int i = 0; i < regions.size(); i++) {
            if (memberOf(i, regions.get(i), player)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOwner(Player player) {
        for (int i = 0; i < regions.size(); i++) {
            if (ownerOf(i, regions.get(i), player)) {
                return true;
            }
        }
        return false;
    }

    /** Resets the per-player answers when the set is now asked about a different player. */
    private void prepareMemo(Player player) {
        UUID uuid = player.getUniqueId();
        // Asking about the same player again keeps every cached answer. Alternating between two
        // players clears and recomputes each time.
        if (uuid.equals(memoFor)) {
            return;
        }
        memoFor = uuid;
        int size = regions.size();
        // The arrays only grow. A reused array is cleared over its first size entries, which are
        // the only ones ever read.
        if (memberMemo == null || memberMemo.length < size) {
            memberMemo = new byte[size];
            ownerMemo = new byte[size];
        } else {
            Arrays.fill(memberMemo, 0, size, (byte) 0);
            Arrays.fill(ownerMemo, 0, size, (byte) 0);
        }
        globalMemberMemo = 0;
        globalOwnerMemo = 0;
    }

    private boolean memberOf(int i, Region region, Player player) {
        // A null player is never a member or owner, and nothing is cached for it.
        if (player == null) {
            return false;
        }
        prepareMemo(player);
        if (i >= memberMemo.length) {
            return region.isMember(player, groups); // defensive - the sizes always agree
        }
        byte seen = memberMemo[i];
        if (seen != 0) {
            return seen == 1;
        }
        boolean result = region.isMember(player, groups);
        // 0 is kept for "not asked", so a no must be stored as 2.
        memberMemo[i] = (byte) (result ? 1 : 2);
        return result;
    }

    private boolean ownerOf(int i, Region region, Player player) {
        if (player == null) {
            return false;
        }
        prepareMemo(player);
        if (i >= ownerMemo.length) {
            return region.isOwner(player, groups);
        }
        byte seen = ownerMemo[i];
        if (seen != 0) {
            return seen == 1;
        }
        boolean result = region.isOwner(player, groups);
        ownerMemo[i] = (byte) (result ? 1 : 2);
        return result;
    }

    private boolean globalMember(Player player) {
        if (player == null || global == null) {
            return false;
        }
        prepareMemo(player);
        if (globalMemberMemo != 0) {
            return globalMemberMemo == 1;
        }
        boolean result = global.isMember(player, groups);
        globalMemberMemo = (byte) (result ? 1 : 2);
        return result;
    }

    private boolean globalOwner(Player player) {
        if (player == null || global == null) {
            return false;
        }
        prepareMemo(player);
        if (globalOwnerMemo != 0) {
            return globalOwnerMemo == 1;
        }
        boolean result = global.isOwner(player, groups);
        globalOwnerMemo = (byte) (result ? 1 : 2);
        return result;
    }

    /**
     * The deciding value for a flag: the first region whose flag group applies to the player,
     * then the global region, then the flag's default.
     */
    public Object queryValue(Player player, Flag flag) {
        for (int i = 0; i < regions.size(); i++) {
            Region region = regions.get(i);
            // Null means this region has no value for the flag, and the next region down is tried.
            Region owner = region.findFlagOwner(flag);
            if (owner == null) {
                continue;
            }
            FlagGroup group = owner.flagGroup(flag);
            // Membership is tested against the covering region at index i, not against the owner
            // the value came from.
            if (group != FlagGroup.ALL && !group.applies(memberOf(i, region, player), ownerOf(i, region, player))) {
                continue; // inactive for this player - keep looking further down, never blend
            }
            return owner.effectiveFlag(flag);
        }
        if (global != null) {
            // Null is tested first, so an unset global value never triggers the costlier group and
            // membership checks.
            Object value = global.effectiveFlag(flag);
            if (value != null) {
                FlagGroup group = global.flagGroup(flag);
                if (group == FlagGroup.ALL || group.applies(globalMember(player), globalOwner(player))) {
                    return value;
                }
            }
        }
        return flag.defaultValue();
    }

    public State queryState(Player player, Flag flag) {
        Object value = queryValue(player, flag);
        // A value that is not a State answers null, just as an unset flag does.
        return value instanceof State state ? state : null;
    }

    public boolean allows(Player player, Flag flag) {
        // Always the exact opposite of denies() for the same player and flag.
        return !State.denies(queryState(player, flag));
    }

    public boolean denies(Player player, Flag flag) {
        return State.denies(queryState(player, flag));
    }

    public String queryString(Player player, Flag flag) {
        Object value = queryValue(player, flag);
        return value == null ? null : String.valueOf(value);
    }

    public Integer queryInt(Player player, Flag flag) {
        Object value = queryValue(player, flag);
        // Fractional values are truncated toward zero, e.g. 2.7 gives 2 and -2.7 gives -2.
        return value instanceof Number n ? n.intValue() : null;
    }

    public Double queryDouble(Player player, Flag flag) {
        Object value = queryValue(player, flag);
        return value instanceof Number n ? n.doubleValue() : null;
    }

    public boolean queryBool(Player player, Flag flag) {
        Object value = queryValue(player, flag);
        // Anything other than Boolean.TRUE, including null or the string "true", answers false.
        return value instanceof Boolean b && b;
    }

    public List<String> queryList(Player player, Flag flag) {
        Object value = queryValue(player, flag);
        // An unset flag gives an empty immutable list rather than null.
        return value == null ? List.of() : Flag.asStringList(value);
    }

    /**
     * The union of a list flag across every region whose group applies to the player - a list
     * flag collects instead of winning. The global region's value is added too, without a group
     * check.
     */
    public Set<String> queryUnion(Player player, Flag flag) {
        // Created only when some value applies. Entries keep region order, highest priority first,
        // and duplicates are dropped.
        Set<String> result = null;
        for (int i = 0; i < regions.size(); i++) {
            Region region = regions.get(i);
            Region owner = region.findFlagOwner(flag);
            if (owner == null) {
                continue;
            }
            FlagGroup group = owner.flagGroup(flag);
            if (group != FlagGroup.ALL && !group.applies(memberOf(i, region, player), ownerOf(i, region, player))) {
                continue;
            }
            if (result == null) {
                result = new LinkedHashSet<>();
            }
            result.addAll(Flag.asStringList(owner.effectiveFlag(flag)));
        }
        // Unlike queryValue, the global value is added even when its flag group would not apply to
        // this player.
        if (global != null && global.effectiveFlag(flag) != null) {
            if (result == null) {
                result = new LinkedHashSet<>();
            }
            result.addAll(Flag.asStringList(global.effectiveFlag(flag)));
        }
        // The empty answer is immutable, while a non-empty one is a fresh mutable set.
        return result == null ? Set.of() : result;
    }

    /** Whether a tag list names {@code key}, allowing the {@code *} wildcard entry. */
    public static boolean setContains(Set<String> set, String key) {
        // "*" matches every key. An empty set matches nothing.
        return !set.isEmpty() && (set.contains("*") || set.contains(key));
    }

    /**
     * The build verdict. The {@code specific} flags are asked in order and the first one set
     * decides; otherwise {@code build} decides when set. With neither set and non-member
     * building denied, the regions are walked highest first: membership passes, and a region
     * that does not allow passthrough stops a non-member.
     */
    public boolean testBuild(Player player, Flag... specific) {
        // The order of specific matters: the first flag that answers ALLOW or DENY decides, and
        // any other state falls through to the next.
        for (Flag flag : specific) {
            State state = queryState(player, flag);
            if (state == State.ALLOW) {
                return true;
            }
            if (state == State.DENY) {
                return false;
            }
        }
        State build = queryState(player, Flags.BUILD);
        if (build == State.ALLOW) {
            return true;
        }
        if (build == State.DENY) {
            return false;
        }
        // With no covering regions, or with the non-member rule off, an unset build flag allows
        // building.
        if (regions.isEmpty() || !denyBuildForNonMembers) {
            return true;
        }
        for (int i = 0; i < regions.size(); i++) {
            Region region = regions.get(i);
            // For a null player this is always false, so the first region without passthrough
            // ALLOW denies.
            if (memberOf(i, region, player)) {
                return true;
            }
            if (passthrough(region) != State.ALLOW) {
                return false; // this region speaks for the area and the player is not a member
            }
        }
        return true; // every region let the player pass through
    }

    /** The passthrough verdict one region carries, from the nearest owner holding the flag. */
    private State passthrough(Region region) {
        Region owner = region.findFlagOwner(Flags.PASSTHROUGH);
        // The cast relies on PASSTHROUGH's default being a State or null.
        return owner != null ? owner.stateFlag(Flags.PASSTHROUGH) : (State) Flags.PASSTHROUGH.defaultValue();
    }

    public boolean testBuild(Flag... specific) {
        // With no player, group-restricted values are skipped and the player counts as a
        // non-member everywhere.
        return testBuild(null, specific);
    }

    /** The custom deny message, null when none applies. */
    public String denyMessage(Player player) {
        return queryString(player, Flags.DENY_MESSAGE);
    }

    /** Owner names of the top-priority region, or of its nearest parent that has owners. */
    public String ownerNames() {
        Region top = highest();
        if (top == null) {
            return "-";
        }
        // The hop limit caps the parent walk at 32 regions, so a parent cycle cannot loop forever.
        // Owners further up are never found.
        int hop = 0;
        for (Region r = top; r != null && hop++ < 32; r = r.parent()) {
            if (!r.owners().isEmpty()) {
                return r.owners().toString();
            }
        }
        return "-";
    }

    /** Ids of every region in the set. */
    public List<String> ids() {
        List<String> ids = new ArrayList<>(regions.size());
        for (Region r : regions) {
            ids.add(r.id());
        }
        return ids;
    }
}
