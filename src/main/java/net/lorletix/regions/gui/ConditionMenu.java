/*
 * Lists a region's condition rules in a six-row menu and lets the viewer add, remove or clear
 * them. Each rule is drawn as an item whose material and glow come from isActive, which compares
 * the rule's flag names with the region's current active-condition map. Adding reads one line of
 * input, splits it at the word when into a flag, a value and an expression, and builds a
 * ConditionRule from them. Every change first passes a manage check for "flag", then goes through
 * after(), which marks the region changed and rebuilds the shared condition and usage data before
 * the menu is drawn again.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.condition.ConditionRule;
import net.lorletix.regions.core.gui.ConfirmMenu;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.Slots;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The region's condition rules: each rule shows as active/idle; a right click removes it and applies at once. */
public final class ConditionMenu extends Menu {

    /**
     * Used only by after() to mark the region as changed.
     */
    private final RegionManager manager;
    private final Region region;

    public ConditionMenu(RegionsCore core, Player viewer, RegionManager manager, Region region) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
    }

    @Override protected Component title() {
        return core.messages().render(viewer, "menu.conditions.title", "region", region.id());
    }
    /**
     * Six rows give the bottom row room for the add button at 47, back at 49 and clear at 51.
     */
    @Override protected int rows() { return 6; }

    @Override
    protected void build() {
        MessageService messages = core.messages();
        fillEmpty(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());
        List<ConditionRule> rules = region.conditions();
        int[] slots = Slots.inner(5);
        // With no rules, a single barrier goes in the middle entry of the rule slots.
        if (rules.isEmpty()) {
            set(slots[slots.length / 2],
                    ItemBuilder.of(Material.BARRIER)
                            .name(messages.render(viewer, "menu.conditions.empty.name"))
                            .lore(messages.lines(viewer, "menu.conditions.empty.lore"))
                            .hideAll().build());
        }
        // Both bounds are needed: rules past the last slot are not drawn and cannot be removed
        // from this menu, while fewer rules leave the remaining slots as filler.
        for (int i = 0; i < slots.length && i < rules.size(); i++) {
            ConditionRule rule = rules.get(i);
            boolean active = isActive(rule);
            List<Component> lore = new ArrayList<>();
            lore.add(messages.render(viewer, active ? "menu.conditions.rule.active" : "menu.conditions.rule.idle"));
            lore.add(Component.empty());
            lore.add(messages.render(viewer, "menu.conditions.rule.when", "expression", rule.expression()));
            lore.add(messages.render(viewer, "menu.conditions.rule.then"));
            // Each flag the rule sets adds one lore line; a flag name the registry does not know
            // is shown as the raw name instead of through FlagWords.name.
            rule.flags().forEach((flagName, value) -> {
                Flag flag = FlagRegistry.get(flagName);
                lore.add(messages.render(viewer, "menu.conditions.rule.flag",
                        "flag", flag == null ? flagName : FlagWords.name(core, viewer, flag),
                        "value", FlagWords.shown(core, viewer, flag, value, false)));
            });
            lore.add(Component.empty());
            lore.add(messages.render(viewer, "menu.conditions.rule.remove"));
            set(slots[i], ItemBuilder.of(active ? Material.LIME_CONCRETE : Material.LIGHT_GRAY_CONCRETE)
                    .name(messages.parse("<gold><w>", "w", rule.expression()))
                    .lore(lore).glow(active).hideAll().build(), event -> {
                // Only right clicks remove a rule; other clicks do nothing. The manage check runs
                // at click time, so it uses the viewer's permissions as they are then, not as they
                // were when the menu was built.
                if (!event.isRightClick()) return;
                if (!core.regions().requireManage(viewer, region, "flag")) { error(); return; }
                // remove(Object) drops the first rule equal to the clicked one; after() then
                // rebuilds the derived data before the message is sent and the menu is refreshed.
                region.conditions().remove(rule);
                after();
                messages.send(viewer, "condition.removed", "rule", rule.describe());
                refresh();
            });
        }
        List<Component> addLore = new ArrayList<>(messages.lines(viewer, "menu.conditions.add.lore"));
        addLore.add(Component.empty());
        addLore.add(messages.render(viewer, "condition.help"));
        set(47, ItemBuilder.of(Material.EMERALD)
                .name(messages.render(viewer, "menu.conditions.add.name"))
                .lore(addLore).hideAll().build(), event -> add());
        set(49, ItemBuilder.of(Material.ARROW).name(messages.render(viewer, "gui.back")).hideAll().build(),
                event -> back());
        // The clear button exists only while there are rules; its confirm detail shows the count
        // taken when this menu was built.
        if (!rules.isEmpty()) {
            set(51, ItemBuilder.of(Material.TNT)
                    .name(messages.render(viewer, "menu.conditions.clear.name"))
                    .hideAll().build(), event -> {
                if (!core.regions().requireManage(viewer, region, "flag")) { error(); return; }
                new ConfirmMenu(core, viewer,
                        messages.render(viewer, "menu.conditions.clear.confirm", "region", region.id()),
                        List.of(messages.render(viewer, "menu.conditions.clear.confirm-detail", "count", rules.size())),
                        () -> {
                            // The count is read before clearing because rules is the list
                            // region.conditions() returned at build time, and clearing may empty
                            // that same list.
                            int count = rules.size();
                            region.conditions().clear();
                            // With the active map empty, isActive reports false for every rule, so
                            // nothing is drawn as active after a clear.
                            region.activeConditions(Map.of());
                            after();
                            messages.send(viewer, "condition.cleared", "count", count);
                            // The confirm path reopens this menu after the change; the cancel path
                            // reopens it unchanged.
                            open();
                        }, this::open)
                        .parent(this).open();
            });
        }
    }

    /**
     * A rule is active when the active map is non-empty and has a key for each of the rule's flag
     * names; the values are not compared. For a rule setting pvp and build, a map with keys pvp
     * and build gives true and one with only pvp gives false. A rule with no flags counts as
     * active whenever the map has any entry, because the loop never runs.
     */
    private boolean isActive(ConditionRule rule) {
        Map<String, Object> active = region.activeConditions();
        if (active.isEmpty()) return false;
        for (String flagName : rule.flags().keySet()) {
            if (!active.containsKey(flagName)) return false;
        }
        return true;
    }

    /**
     * The manage check runs before input is requested, so a viewer without the right never gets
     * the prompt. Both the cancel path and every answer path reopen this menu.
     */
    private void add() {
        if (!core.regions().requireManage(viewer, region, "flag")) { error(); return; }
        core.input().request(viewer, core.messages().text(viewer, "input.question-condition"),
                "pvp deny when time night",
                text -> {
                    // The keyword is found regardless of case in the text itself, so its offset
                    // fits the slices below, and the value and expression keep their case.
                    Matcher keyword = Pattern.compile(" when ", Pattern.CASE_INSENSITIVE).matcher(text);
                    // The keyword needs a space on each side, so a text that starts with when
                    // gives -1. In the prompt's example "pvp deny when time night" the match
                    // starts at index 8.
                    int when = keyword.find() ? keyword.start() : -1;
                    if (when < 0) {
                        core.messages().send(viewer, "condition.invalid", "reason",
                                core.messages().text(viewer, "condition.error-missing-when"));
                        open(); return;
                    }
                    // Splitting into at most two parts turns "pvp deny" into flag pvp and value
                    // deny; any further words stay inside the value.
                    String[] head = text.substring(0, when).trim().split("\\s+", 2);
                    String expression = text.substring(when).trim();
                    // After trim, the slice still starts with "when", so dropping everything up to
                    // the first space leaves "time night". Only the first " when " splits the
                    // text; any later ones stay in the expression.
                    expression = expression.substring(expression.indexOf(' ') + 1).trim();
                    // A head of one word names a flag but gives no value.
                    if (head.length < 2) {
                        core.messages().send(viewer, "condition.invalid", "reason",
                                core.messages().text(viewer, "condition.error-missing-head"));
                        open(); return;
                    }
                    try {
                        ConditionRule rule = ConditionRule.of(expression, Map.of(head[0], head[1]));
                        // When mayWriteRule refuses the rule, the menu reopens without adding it
                        // and without the added message.
                        if (!core.regions().mayWriteRule(viewer, rule)) { open(); return; }
                        region.conditions().add(rule);
                        after();
                        core.messages().send(viewer, "condition.added", "rule", rule.describe());
                    } catch (IllegalArgumentException e) {
                        core.messages().send(viewer, "condition.invalid", "reason",
                                core.messages().reason(viewer, e));
                    }
                    open();
                }, this::open);
    }
    /**
     * Runs after every change to the rule list. It marks the region in its manager first, then
     * rebuilds condition and usage data across the whole container, and finally invalidates all
     * sessions.
     */
    private void after() {
        manager.touch(region);
        core.conditions().rebuild(core.container());
        core.usage().rebuild(core.container());
        core.sessions().invalidateAll();
    }
}
