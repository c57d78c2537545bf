package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.regions.condition.ConditionRule;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.State;

import org.bukkit.entity.Player;

/**
 * A protected region. Mutable: area, priority, parent, flags and timestamps can be
 * changed in place.
 */
public final class Region {

    /**
     * isGlobal compares ids against this value, so any region given this id counts as global.
     */
    public static final String GLOBAL_ID = "__global__";

    private final String id;
    private final String world;

    private Area area;
    private int priority;
    private String parentId;
    private Region parent;

    private final Domain owners = new Domain();
    private final Domain members = new Domain();
    private final Map<String, Object> flags = new LinkedHashMap<>();
    private final Map<String, FlagGroup> flagGroups = new LinkedHashMap<>();

    private final List<ConditionRule> conditions = new ArrayList<>();
    /**
     * volatile so a map published by activeConditions(Map) becomes visible to readers on other
     * threads. The map is replaced as a whole, never edited in place.
     */
    private volatile Map<String, Object> activeConditions = Map.of();

    /**
     * Both timestamps start at construction time; loaders can overwrite them through the setters.
     */
    private long createdAt = System.currentTimeMillis();
    private long updatedAt = System.currentTimeMillis();
    private UUID createdBy;
    private long expiresAt;
    private long rentedUntil;
    private UUID rentedBy;

    public Region(String id, String world, Area area) {
        this.id = id;
        this.world = world;
        this.area = area;
    }

    public static Region global(String world) {
        return new Region(GLOBAL_ID, world, GlobalArea.INSTANCE);
    }

    public String id() {
        return id;
    }

    public String world() {
        return world;
    }

    public boolean isGlobal() {
        return GLOBAL_ID.equals(id);
    }

    public Area area() {
        return area;
    }

    /**
     * Package-private: only classes in this package can swap the area or relink the parent.
     */
    void area(Area area) {
        this.area = area;
    }

    public int priority() {
        return priority;
    }

    public void priority(int priority) {
        this.priority = priority;
    }

    public String parentId() {
        return parentId;
    }

    public Region parent() {
        return parent;
    }

    /**
     * Keeps parentId in step with the link. parentId(String) sets only the id and leaves the
     * Region link unchanged.
     */
    void parent(Region parent) {
        this.parent = parent;
        this.parentId = parent == null ? null : parent.id();
    }

    public void parentId(String parentId) {
        this.parentId = parentId;
    }

    /** Length of the parent chain above this region (0 for top-level). */
    public int depth() {
        int depth = 0;
        Region current = parent;
        // The cap of 32 ends the walk if the parent links form a cycle, so the result never
        // exceeds 32.
        while (current != null && depth < 32) {
            depth++;
            current = current.parent;
        }
        return depth;
    }

    public Domain owners() {
        return owners;
    }

    public Domain members() {
        return members;
    }

    public long createdAt() {
        return createdAt;
    }

    public void createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public void updatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public UUID createdBy() {
        return createdBy;
    }

    public void createdBy(UUID uuid) {
        this.createdBy = uuid;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public void expiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public long rentedUntil() {
        return rentedUntil;
    }

    public void rentedUntil(long rentedUntil) {
        this.rentedUntil = rentedUntil;
    }

    public UUID rentedBy() {
        return rentedBy;
    }

    public void rentedBy(UUID rentedBy) {
        this.rentedBy = rentedBy;
    }

    /** True when this region has an expiry timestamp that has passed. */
    public boolean isExpired(long now) {
        // A value of 0 or less means no expiry. A region expires at exactly expiresAt, not after
        // it.
        return expiresAt > 0 && expiresAt <= now;
    }

    /** True when a paid rent window has run out. */
    public boolean isRentOverdue(long now) {
        // Needs a renter and a positive end time; as with expiry, equal to now already counts as
        // overdue.
        return rentedBy != null && rentedUntil > 0 && rentedUntil <= now;
    }

    /**
     * True when the player owns this region directly or through any ancestor - owning
     * a parent implies authority over its children.
     */
    public boolean isOwner(Player player, GroupResolver groups) {
        if (player == null) {
            return false;
        }
        int guard = 0;
        // Checks at most 32 regions, this one included, so a cycle cannot loop forever.
        for (Region current = this; current != null && guard++ < 32; current = current.parent) {
            // The direct UUID match runs before any group lookups through the resolver.
            if (current.owners.containsPlayer(player.getUniqueId())) {
                return true;
            }
            if (!current.owners.groups().isEmpty()) {
                for (String group : current.owners.groups()) {
                    if (groups.inGroup(player, group)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True when the player is an owner or member here or in any ancestor. */
    public boolean isMember(Player player, GroupResolver groups) {
        if (player == null) {
            return false;
        }
        int guard = 0;
        for (Region current = this; current != null && guard++ < 32; current = current.parent) {
            if (current.owners.containsPlayer(player.getUniqueId())
                    || current.members.containsPlayer(player.getUniqueId())) {
                return true;
            }
            // Owner groups grant membership as well.
            if (!current.owners.groups().isEmpty()) {
                for (String group : current.owners.groups()) {
                    if (groups.inGroup(player, group)) {
                        return true;
                    }
                }
            }
            if (!current.members.groups().isEmpty()) {
                for (String group : current.members.groups()) {
                    if (groups.inGroup(player, group)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True when the region has any owners or members. */
    public boolean hasAnyMembership() {
        return !owners.isEmpty() || !members.isEmpty();
    }

    /** Direct flag value on this region, or null when it is not set here. */
    public Object flag(Flag flag) {
        return flags.get(flag.name());
    }

    public boolean hasFlag(Flag flag) {
        return flags.containsKey(flag.name());
    }

    public FlagGroup flagGroup(Flag flag) {
        return flagGroups.getOrDefault(flag.name(), FlagGroup.ALL);
    }

    void setFlag(Flag flag, Object value) {
        // Clearing a value also drops its group. Setting a value keeps whatever group was stored
        // before.
        if (value == null) {
            flags.remove(flag.name());
            flagGroups.remove(flag.name());
        } else {
            flags.put(flag.name(), value);
        }
    }

    void setFlagGroup(Flag flag, FlagGroup group) {
        // ALL is the default and is stored as absence, so ALL never appears in flagGroups.
        if (group == null || group == FlagGroup.ALL) {
            flagGroups.remove(flag.name());
        } else {
            flagGroups.put(flag.name(), group);
        }
    }

    /**
     * This is the live map: writes through it bypass setFlag and its group cleanup.
     */
    public Map<String, Object> flags() {
        return flags;
    }

    public Map<String, FlagGroup> flagGroups() {
        return flagGroups;
    }

    public int flagCount() {
        return flags.size();
    }

    public List<ConditionRule> conditions() {
        return conditions;
    }

    public boolean hasConditions() {
        return !conditions.isEmpty();
    }

    /**
     * Publishes the conditional-flag values currently in effect.
     */
    public void activeConditions(Map<String, Object> active) {
        // Null and empty input both collapse to the shared immutable empty map.
        this.activeConditions = active == null || active.isEmpty() ? Map.of() : active;
    }

    public Map<String, Object> activeConditions() {
        return activeConditions;
    }

    /**
     * Flag value this region contributes when the region is evaluated in isolation -
     * an active conditional override wins, otherwise the region's own flag.
     */
    public Object effectiveFlag(Flag flag) {
        Object override = activeConditions.get(flag.name());
        return override != null ? override : flags.get(flag.name());
    }

    public boolean hasEffectiveFlag(Flag flag) {
        return activeConditions.containsKey(flag.name()) || flags.containsKey(flag.name());
    }

    public State stateFlag(Flag flag) {
        Object value = effectiveFlag(flag);
        // Any value that is not a State yields null.
        return value instanceof State state ? state : null;
    }

    /**
     * First region in the parent chain (the region itself included) that contributes a
     * value - conditional override or explicit flag - for this flag, or null when no
     * region in the chain sets it.
     */
    public Region findFlagOwner(Flag flag) {
        int guard = 0;
        // Same 32-region cap as the membership walks.
        for (Region current = this; current != null && guard++ < 32; current = current.parent) {
            if (current.hasEffectiveFlag(flag)) {
                return current;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return world + ":" + id;
    }
}
