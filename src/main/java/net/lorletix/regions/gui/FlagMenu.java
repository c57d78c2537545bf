/*
 * Shows a paged inventory of region flags, narrowed by an optional category, a set-only switch and
 * a search string, and lets the viewer change them by clicking. build() draws the page from
 * collect() and icon(), and binds each flag icon to handle(). handle() checks manage rights, then
 * cycles the flag's group, clears its value, toggles it, or opens FlagValueMenu. Changes go
 * through core.regions() and are followed by refresh(), which rebuilds from the same fields, so
 * the filters and the current page hold across redraws.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagCategory;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.FlagType;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A paged list of the flags of a region, each shown by its plain-words name,
 * a one-line description and how it currently resolves; flags set nowhere are
 * shown as paper.
 *
 * <p>Clicking a state or boolean flag cycles it through allow/deny (or
 * true/false) and unset, clicking anything else opens the {@link FlagValueMenu},
 * shift-click cycles the group, right-click clears the own value.
 */
public final class FlagMenu extends Menu {

    /**
     * Source of the rows, filler, content slots and named button slots and materials; each lookup
     * passes its own fallback.
     */
    private final MenuLayout layout;
    private final RegionManager manager;
    private final Region region;
    private final FlagCategory category;
    /**
     * Zero-based page index, kept across refresh() and clamped in build() when the list shrinks.
     */
    private int page;
    /**
     * Never null, because search() maps null to an empty string; empty means no search filtering
     * in collect().
     */
    private String search = "";
    private boolean onlySet;

    /**
     * @param category null shows every flag, a category only that one
     */
    public FlagMenu(RegionsCore core, Player viewer, RegionManager manager, Region region, FlagCategory category) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
        this.category = category;
        this.layout = core.menu("flags");
    }

    /**
     * Filter the shown flags to those matching the given words, as decided by
     * {@link FlagWords#matches}. Fluent.
     */
    public FlagMenu search(String needle) {
        // A blank needle such as "  " is not empty, so collect() still calls FlagWords.matches,
        // which treats blank as matching every flag.
        this.search = needle == null ? "" : needle.toLowerCase(Locale.ROOT);
        return this;
    }

    /** Show only the flags this region actually sets. Fluent. */
    public FlagMenu onlySet() {
        this.onlySet = true;
        return this;
    }

    @Override
    protected Component title() {
        MessageService msg = core.messages();
        // Without a category, the heading word shows which filter produced the list: the set-only
        // title or the search-results title.
        String cat = category == null
                ? msg.text(viewer, onlySet ? "menu.flags.only-set-title" : "menu.flags.results-title")
                : FlagWords.category(core, viewer, category);
        return msg.render(viewer, "menu.flags.list-title", "region", region.id(), "category", cat);
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected void build() {
        fillEmpty(layout.filler());
        List<Flag> flags = collect();
        int[] slots = layout.contentSlots(rows());
        // Keeps the divisor at least one, so the page arithmetic below never divides by zero.
        int perPage = Math.max(1, slots.length);
        // pages is the last page index, not a count: with 28 slots and 60 flags, (60 - 1) / 28 =
        // 2, so pages 0 to 2; an empty list gives (-1) / 28 = 0.
        int pages = Math.max(0, (flags.size() - 1) / perPage);
        // Pulls page back when a filter or cleared flag shortens the list, e.g. from page 2 to 1
        // when only 40 of 28-per-page flags remain.
        page = Math.min(page, pages);

        // An empty result puts a single placeholder in the middle content slot instead of leaving
        // the page blank.
        if (flags.isEmpty()) {
            set(slots[slots.length / 2], layout.emptyIcon(viewer, "menu.flags.empty", List.of()));
        }
        for (int i = 0; i < perPage; i++) {
            // Page 1 with 28 slots per page starts at flag 28.
            int index = page * perPage + i;
            if (index >= flags.size()) {
                break;
            }
            // Captured per slot so each click lambda acts on its own flag.
            Flag flag = flags.get(index);
            set(slots[i], icon(flag), event -> handle(flag, event.isRightClick(), event.isShiftClick()));
        }

        // size is the total slot count. With 6 rows it is 54, giving 45 for previous, 53 for next,
        // 49 for back and 51 for close, unless the layout names its own slot.
        int size = rows() * 9;
        // The previous button appears only after the first page and the next button only before
        // the last one, so page never leaves 0..pages.
        if (page > 0) {
            set(layout.slot("previous", size - 9), ItemBuilder.of(layout.material("previous", Material.ARROW))
                            .name(layout.name(viewer, "previous", "gui.previous-page")).hideAll().build(),
                    event -> {
                        page--;
                        click();
                        refresh();
                    });
        }
        if (page < pages) {
            set(layout.slot("next", size - 1), ItemBuilder.of(layout.material("next", Material.ARROW))
                            .name(layout.name(viewer, "next", "gui.next-page")).hideAll().build(),
                    event -> {
                        page++;
                        click();
                        refresh();
                    });
        }
        set(layout.slot("back", size - 5), ItemBuilder.of(layout.material("back", Material.ARROW))
                .name(layout.name(viewer, "back", "gui.back")).hideAll().build(), event -> back());
        set(layout.slot("close", size - 3), ItemBuilder.of(layout.material("close", Material.BARRIER))
                .name(layout.name(viewer, "close", "gui.close")).hideAll().build(), event -> close());
    }

    /** The flags shown: those of the category (or all), narrowed by the set-only and search filters. */
    private List<Flag> collect() {
        List<Flag> flags = new ArrayList<>();
        // A null category lists the whole registry.
        Iterable<Flag> source = category == null ? FlagRegistry.all() : FlagRegistry.of(category);
        for (Flag flag : source) {
            // With onlySet, drops flags for which region.hasFlag is false.
            if (onlySet && !region.hasFlag(flag)) {
                continue;
            }
            if (!search.isEmpty() && !FlagWords.matches(core.messages(), flag, search)) {
                continue;
            }
            flags.add(flag);
        }
        return flags;
    }

    private ItemStack icon(Flag flag) {
        MessageService msg = core.messages();
        // The region's own value; null means this region sets nothing for the flag.
        Object own = region.flag(flag);
        // An owner is looked up only when there is no own value; null means no region supplies
        // one.
        Region source = own == null ? region.findFlagOwner(flag) : null;
        // Own value first, then the owner's value, else null, which FlagWords renders as the unset
        // word.
        Object effective = own != null ? own : (source == null ? null : source.flag(flag));

        Material material;
        // Paper marks a flag set nowhere, whatever its type.
        if (own == null && source == null) {
            material = Material.PAPER;
        } else if (flag.type() == FlagType.STATE || flag.type() == FlagType.BOOL) {
            // Lime only for ALLOW or TRUE; DENY, FALSE and any other effective value of these
            // types give red.
            boolean allowed = effective == State.ALLOW || Boolean.TRUE.equals(effective);
            material = allowed ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
        } else {
            material = Material.WRITABLE_BOOK;
        }

        List<Component> lore = new ArrayList<>();
        lore.add(msg.render(viewer, "menu.flags.flag.now", "value", FlagWords.shown(core, viewer, flag, effective, true)));
        // Explains where the shown value comes from: another region by id, else the flag's
        // default, else nothing. No line is added when the region has its own value.
        if (own == null && source != null) {
            lore.add(msg.render(viewer, "menu.flags.flag.inherited", "region", source.id()));
        } else if (own == null && flag.defaultValue() != null) {
            lore.add(msg.render(viewer, "menu.flags.flag.vanilla"));
        } else if (own == null) {
            lore.add(msg.render(viewer, "menu.flags.flag.not-yours"));
        }

        lore.add(Component.empty());
        lore.add(msg.parse("<gray><d>", "d", FlagWords.description(core, viewer, flag)));
        FlagGroup group = region.flagGroup(flag);
        // The group line appears only when the group is not ALL.
        if (group != FlagGroup.ALL) {
            lore.add(msg.render(viewer, "menu.flags.flag.group", "group", FlagWords.group(core, viewer, group)));
        }

        lore.add(Component.empty());
        // The hint follows handle(): state and boolean flags toggle in place, all other types open
        // the value editor.
        if (flag.type() == FlagType.STATE || flag.type() == FlagType.BOOL) {
            lore.add(msg.render(viewer, "menu.flags.flag.toggle"));
        } else {
            lore.add(msg.render(viewer, "menu.flags.flag.edit"));
        }
        // The clear hint shows only when there is an own value to clear, matching the right-click
        // branch.
        if (own != null) {
            lore.add(msg.render(viewer, "menu.flags.flag.clear"));
        }
        lore.add(msg.render(viewer, "menu.flags.flag.group-cycle"));
        lore.add(msg.render(viewer, "menu.flags.flag.technical", "flag", flag.name()));
        if (!flag.aliases().isEmpty()) {
            lore.add(msg.render(viewer, "menu.flags.flag.aliases", "aliases", String.join(", ", flag.aliases())));
        }

        // White name and glow mark flags the region sets itself; gray marks flags it inherits or
        // leaves unset.
        return ItemBuilder.of(material)
                .name(msg.parse((own != null ? "<white>" : "<gray>") + "<bold><n></bold>",
                        "n", FlagWords.name(core, viewer, flag)))
                .lore(lore)
                .glow(own != null)
                .hideAll()
                .build();
    }

    private String valueWords(Flag flag, Object value) {
        return FlagWords.value(core, viewer, flag, value);
    }

    /**
     * Order matters: the rights check comes first, then shift-left cycles the group, any
     * right-click (shift or not) clears, and a plain left click toggles or opens the editor.
     */
    private void handle(Flag flag, boolean right, boolean shift) {
        if (!core.regions().requireManage(viewer, region, "flag")) {
            error();
            return;
        }
        if (shift && !right) {
            // Advances to the following group; the message reports the flag's current value with
            // the new group in parentheses.
            FlagGroup next = region.flagGroup(flag).next();
            if (!core.regions().setFlagGroup(viewer, manager, region, flag, next)) {
                error();
                return;
            }
            core.messages().send(viewer, "flag.set", "flag", FlagWords.name(core, viewer, flag),
                    "region", region.id(), "value", valueWords(flag, region.flag(flag)),
                    "group", " (" + FlagWords.group(core, viewer, next) + ")");
            click();
            refresh();
            return;
        }
        if (right) {
            // Right-clicking a flag with nothing to clear only plays the error feedback.
            if (!region.hasFlag(flag)) {
                error();
                return;
            }
            // The cleared message is sent only on success; the click and the redraw happen either
            // way.
            if (core.regions().setFlag(viewer, manager, region, flag, null)) {
                core.messages().send(viewer, "flag.cleared", "flag", FlagWords.name(core, viewer, flag), "region", region.id());
            }
            click();
            refresh();
            return;
        }
        if (flag.type() == FlagType.STATE) {
            Object own = region.flag(flag);
            // Cycles unset → ALLOW → DENY → unset; DENY is not ALLOW, so it yields null and clears
            // the flag.
            Object next = own == null ? State.ALLOW : (own == State.ALLOW ? State.DENY : null);
            if (core.regions().setFlag(viewer, manager, region, flag, next)) {
                success();
            } else {
                error();
            }
            refresh();
        } else if (flag.type() == FlagType.BOOL) {
            Object own = region.flag(flag);
            // Cycles unset → TRUE → FALSE → unset, the same three-step pattern as state flags.
            Object next = own == null ? Boolean.TRUE : (Boolean.TRUE.equals(own) ? Boolean.FALSE : null);
            if (core.regions().setFlag(viewer, manager, region, flag, next)) {
                success();
            } else {
                error();
            }
            refresh();
        } else {
            click();
            // Passes this menu as parent to the editor for the remaining types.
            new FlagValueMenu(core, viewer, manager, region, flag).parent(this).open();
        }
    }

    String describe() {
        // Recomputes collect(), so the count reflects the current category, set-only and search
        // filters.
        return region.id() + " " + (category == null ? "*" : category.lower()) + " (" + TextUtil.number(collect().size()) + ")";
    }
}
