/*
 * Loads blacklist rules from blacklist.yml and, for each checked interaction, runs the actions of
 * the matching rules and reports whether the interaction must be cancelled. load must run before
 * check: it rebuilds a default index and one index per world, each keyed by material name, and
 * switches the module off when the file is missing or disabled or yields no rules. check consults
 * the world's index, then the defaults. apply performs each matching rule's messages,
 * notifications, logging and kicks, and firstReport stops a player's repeated attempts from
 * resending them within a short window.
 */
package net.lorletix.regions.blacklist;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The blacklist module: denies or reports configured items.
 *
 * <p>Rules are flat YAML, indexed per world and per material on load so the hot
 * path is a couple of map lookups.</p>
 */
public final class BlacklistService {

    private final RegionsCore core;

    /** world name lower-case -> material name -> rules */
    private final Map<String, Map<String, List<BlacklistRule>>> byWorld = new LinkedHashMap<>();
    /**
     * Rules under the "default" key, consulted after a world's own rules in every world; replaced
     * by a new map on each load.
     */
    private Map<String, List<BlacklistRule>> defaults = new LinkedHashMap<>();
    private boolean enabled;
    /**
     * Counts the rules kept across the default list and every world in one load; readRules
     * increments it, and load disables the module if it stays zero.
     */
    private int ruleCount;

    /** "player uuid:rule:trigger:material" -> last report time (anti-spam). */
    private final Map<String, Long> lastReports = new ConcurrentHashMap<>();
    /**
     * A report repeating the same player, rule, trigger and material within this many milliseconds
     * counts as a repeat.
     */
    static final long REPEAT_WINDOW_MILLIS = 2000L;

    public BlacklistService(RegionsCore core) {
        this.core = core;
    }

    /**
     * State is reset before reading, so a reload drops the old rules even when the file is now
     * missing or disabled; enabled then ends false and check returns early.
     */
    public void load() {
        byWorld.clear();
        defaults = new LinkedHashMap<>();
        ruleCount = 0;

        ConfigFile config = core.configs().get("blacklist.yml");
        if (config == null) {
            enabled = false;
            return;
        }
        enabled = config.getBool("enabled", false);
        if (!enabled) return;

        defaults = index(readRules(config.raw().getMapList("default"), "default"));

        ConfigurationSection worlds = config.section("worlds");
        if (worlds != null) {
            for (String world : worlds.getKeys(false)) {
                List<BlacklistRule> rules = readRules(worlds.getMapList(world), world);
                // Keys are lower-cased here and in check, so a world is found whatever the
                // capitalisation of its name.
                byWorld.put(world.toLowerCase(Locale.ROOT), index(rules));
            }
        }
        if (ruleCount == 0) enabled = false;
    }

    /**
     * A rule is filed under each of its items, so a rule listing STONE and DIRT sits in both
     * lists. A "*" rule sits under the "*" key, which run reads as a second bucket.
     */
    private Map<String, List<BlacklistRule>> index(List<BlacklistRule> rules) {
        Map<String, List<BlacklistRule>> map = new LinkedHashMap<>();
        for (BlacklistRule rule : rules) {
            for (String item : rule.items()) {
                map.computeIfAbsent(item, k -> new ArrayList<>()).add(rule);
            }
        }
        return map;
    }

    /**
     * Each map is one YAML list entry. An entry with no recognised items is skipped and not
     * counted, while unknown triggers and actions are logged and dropped.
     */
    private List<BlacklistRule> readRules(List<Map<?, ?>> raws, String where) {
        List<BlacklistRule> rules = new ArrayList<>();
        for (Map<?, ?> raw : raws) {
            Set<String> items = new LinkedHashSet<>();
            Object rawItems = raw.get("items");
            if (rawItems instanceof List<?> list) {
                for (Object o : list) {
                    String name = String.valueOf(o).trim().toUpperCase(Locale.ROOT);
                    if (name.equals("*")) {
                        items.add("*");
                    } else if (Material.matchMaterial(name) != null) {
                        // Stores the constant's own name so that matches can compare it with the
                        // Material.name() used in check.
                        items.add(Material.matchMaterial(name).name());
                    } else {
                        core.logger().warning("blacklist.yml (" + where + "): unknown item " + name);
                    }
                }
            }
            if (items.isEmpty()) continue;

            EnumSet<BlacklistRule.Trigger> triggers = EnumSet.noneOf(BlacklistRule.Trigger.class);
            Object rawOn = raw.get("on");
            if (rawOn instanceof List<?> list) {
                for (Object o : list) {
                    BlacklistRule.Trigger t = BlacklistRule.Trigger.parse(String.valueOf(o));
                    if (t != null) triggers.add(t);
                    else core.logger().warning("blacklist.yml (" + where + "): unknown trigger " + o);
                }
            }
            // An empty or absent "on" list makes the rule apply to every trigger.
            if (triggers.isEmpty()) triggers = EnumSet.allOf(BlacklistRule.Trigger.class);

            EnumSet<BlacklistRule.Action> actions = EnumSet.noneOf(BlacklistRule.Action.class);
            Object rawActions = raw.get("actions");
            if (rawActions instanceof List<?> list) {
                for (Object o : list) {
                    BlacklistRule.Action a = BlacklistRule.Action.parse(String.valueOf(o));
                    if (a != null) actions.add(a);
                    else core.logger().warning("blacklist.yml (" + where + "): unknown action " + o);
                }
            }
            // An empty or absent "actions" list defaults to DENY, so a rule that lists only items
            // still cancels.
            if (actions.isEmpty()) actions.add(BlacklistRule.Action.DENY);

            Object message = raw.get("message");
            rules.add(new BlacklistRule(items, triggers, actions,
                    message == null ? null : String.valueOf(message)));
            ruleCount++;
        }
        return rules;
    }

    public boolean enabled() { return enabled; }

    public int ruleCount() { return ruleCount; }

    /**
     * Check one interaction. Returns true when the action must be cancelled.
     *
     * @param player      acting player, or null for environmental mutations
     * @param material    the material involved
     * @param trigger     the interaction type
     * @param location    where it happens (drives world-specific rules)
     */
    public boolean check(Player player, Material material, BlacklistRule.Trigger trigger, Location location) {
        // Air or a missing material has nothing to match. Holders of the bypass permission skip
        // all rules, and a null player is never exempt.
        if (!enabled || material == null || material == Material.AIR) return false;
        if (player != null && player.hasPermission(Permissions.BLACKLIST_BYPASS)) return false;

        String name = material.name();
        boolean cancelled = false;

        // A location without a world, or a world without its own section, gives null, which run
        // treats as no rules.
        Map<String, List<BlacklistRule>> worldRules = location != null && location.getWorld() != null
                ? byWorld.get(location.getWorld().getName().toLowerCase(Locale.ROOT)) : null;
        // The |= operator always evaluates its right side, so the default rules still run and
        // report even when world rules already cancelled. The result is true if any matching rule
        // has DENY.
        cancelled |= run(player, name, trigger, material, worldRules);
        cancelled |= run(player, name, trigger, material, defaults);
        return cancelled;
    }

    private boolean run(Player player, String name, BlacklistRule.Trigger trigger,
                        Material material, Map<String, List<BlacklistRule>> rules) {
        if (rules == null || rules.isEmpty()) return false;
        boolean cancel = false;
        // The bucket for the exact material is applied before the "*" bucket, and each rule must
        // still pass matches for the trigger.
        List<BlacklistRule> specific = rules.get(name);
        List<BlacklistRule> any = rules.get("*");
        for (List<BlacklistRule> bucket : new List[]{specific, any}) {
            if (bucket == null) continue;
            for (BlacklistRule rule : bucket) {
                if (!rule.matches(name, trigger)) continue;
                cancel |= apply(player, rule, material, trigger);
            }
        }
        return cancel;
    }

    private boolean apply(Player player, BlacklistRule rule, Material material,
                          BlacklistRule.Trigger trigger) {
        String name = material.name();
        // The key pairs the player with this rule instance through its identity hash, and
        // firstReport extends it with the trigger and material. A null player is never a repeat,
        // so checks without a player report every time.
        boolean repeat = player != null && !firstReport(
                player.getUniqueId() + ":" + System.identityHashCode(rule), trigger, name,
                System.currentTimeMillis());

        // Repeats within the window skip messages, notifications and logging.
        if (repeat) {
            // still cancel (and kick if configured) but do not spam messages/notifications
            if (rule.has(BlacklistRule.Action.KICK)) kick(player, name);
            return rule.has(BlacklistRule.Action.DENY);
        }

        // A DENY rule tells the player even without TELL. A custom message has its item
        // placeholder filled first and is then passed into the blacklist.custom template.
        if (player != null && (rule.has(BlacklistRule.Action.TELL) || rule.has(BlacklistRule.Action.DENY))) {
            if (rule.message() != null) {
                core.messages().send(player, "blacklist.custom", "message",
                        core.messages().parse(rule.message(), "item", name),
                        "item", name);
            } else {
                core.messages().send(player, "blacklist.denied", "item", name);
            }
        }
        if (rule.has(BlacklistRule.Action.NOTIFY)) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.hasPermission(Permissions.NOTIFY)) continue;
                // The action label is rendered for each recipient from a key such as
                // blacklist.action-break for BREAK.
                core.messages().send(online, "blacklist.notify",
                        "player", player == null ? "?" : player.getName(),
                        "item", name,
                        "action", core.messages().text(online, "blacklist.action-" + trigger.name().toLowerCase(Locale.ROOT)));
            }
        }
        if (rule.has(BlacklistRule.Action.LOG)) {
            core.logger().info("[blacklist] " + (player == null ? "?" : player.getName())
                    + " " + trigger.name().toLowerCase(Locale.ROOT) + " " + name);
        }
        if (rule.has(BlacklistRule.Action.KICK) && player != null) {
            kick(player, name);
        }
        // Only DENY cancels, so a rule with just TELL, NOTIFY, LOG or KICK lets the interaction
        // proceed.
        return rule.has(BlacklistRule.Action.DENY);
    }

    private void kick(Player player, String name) {
        // The kick is handed to the scheduler for the player's entity instead of running inline.
        core.scheduler().entity(player,
                () -> player.kick(core.messages().render(player, "blacklist.kicked", "item", name)));
    }

    /**
     * Anti-spam gate: true only for the first report of a key within the repeat
     * window; old entries are pruned once the map grows large.
     */
    boolean firstReport(String who, BlacklistRule.Trigger trigger, String name, long now) {
        // Example: a report at 1000 ms makes an attempt at 2500 return false (1500 is under 2000)
        // without updating the stored time. An attempt at 3000 returns true and stores 3000, so
        // steady spam reports once per window.
        String key = who + ":" + trigger.name() + ":" + name;
        Long last = lastReports.get(key);
        if (last != null && now - last < REPEAT_WINDOW_MILLIS) return false;
        lastReports.put(key, now);
        // Pruning runs only after an insert pushes the map past 4096 keys, and it drops every
        // entry already outside the window.
        if (lastReports.size() > 4096) {
            lastReports.values().removeIf(t -> now - t >= REPEAT_WINDOW_MILLIS);
        }
        return true;
    }
}
