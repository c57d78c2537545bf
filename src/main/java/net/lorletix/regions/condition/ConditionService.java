/*
 * Keeps the list of regions that have condition rules and recomputes each region's active flag
 * overrides on every tick. rebuild rescans the container, clears leftover overrides on regions
 * without rules, and then ticks. tick tests each region's rules in order and merges the flags of
 * the matching ones, with later rules replacing earlier values for the same flag. It stores the
 * merged map only when it changed, and after any change it rebuilds the usage index and
 * invalidates sessions once.
 */
package net.lorletix.regions.condition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionContainer;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class ConditionService {

    private final RegionsCore core;
    private final List<Region> withRules = new ArrayList<>();

    /**
     * This is the number of matching rules across all regions at the last tick, as returned by
     * activeCount.
     */
    private int lastActive;

    public ConditionService(RegionsCore core) {
        this.core = core;
    }

    public void rebuild(RegionContainer container) {
        withRules.clear();
        for (RegionManager manager : container.managers()) {
            for (Region region : manager.allWithGlobal()) {
                if (region.hasConditions()) {
                    withRules.add(region);
                }
            }
        }

        for (RegionManager manager : container.managers()) {
            for (Region region : manager.allWithGlobal()) {
                // A region whose rules were removed would otherwise keep imposing its last
                // overrides.
                if (!region.hasConditions() && !region.activeConditions().isEmpty()) {
                    region.activeConditions(Map.of());
                }
            }
        }
        tick();
    }

    public boolean isEmpty() {
        return withRules.isEmpty();
    }

    public int ruleCount() {
        int total = 0;
        for (Region region : withRules) {
            total += region.conditions().size();
        }
        return total;
    }

    public int activeCount() {
        return lastActive;
    }

    public void tick() {
        if (withRules.isEmpty()) {
            lastActive = 0;
            return;
        }

        int active = 0;
        boolean changed = false;

        for (Region region : withRules) {
            // The world is null when it isn't loaded. Clauses that need a world then fail, while
            // real and players clauses still evaluate.
            World world = Bukkit.getWorld(region.world());
            int inside = playersInside(region, world);

            Map<String, Object> imposed = new LinkedHashMap<>();
            for (ConditionRule rule : region.conditions()) {
                if (!rule.matches(world, region, inside)) {
                    continue;
                }
                imposed.putAll(rule.flags());
                active++;
            }

            // Map.equals ignores order, so only a real change in flags or values counts.
            if (!imposed.equals(region.activeConditions())) {
                region.activeConditions(imposed);
                changed = true;
            }
        }

        lastActive = active;

        // The usage rebuild and the session invalidation run at most once per tick, and only when
        // some region changed.
        if (changed) {
            core.usage().rebuild(core.container());
            core.sessions().invalidateAll();
        }
    }

    private int playersInside(Region region, World world) {
        if (world == null) {
            return 0;
        }
        // Players are counted only when some rule's text contains "inside" or "dentro". This is a
        // substring test on the expression.
        boolean needed = false;
        for (ConditionRule rule : region.conditions()) {
            String text = rule.expression().toLowerCase(Locale.ROOT);
            if (text.contains("inside") || text.contains("dentro")) {
                needed = true;
                break;
            }
        }
        if (!needed) {
            return 0;
        }
        int count = 0;
        for (Player player : world.getPlayers()) {
            Location location = player.getLocation();
            if (region.area().contains(location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                count++;
            }
        }
        return count;
    }
}
