/*
 * Edits one flag of one region in an inventory whose body depends on the flag's value type.
 * build() draws a header item, hands off by type to one of the build methods, and then adds back
 * and clear buttons at the bottom. Every write goes through apply(), which checks manage rights
 * before calling setFlag, so success feedback plays only when both pass. Chat-input prompts handle
 * the answer and call open(), and their cancel callback reopens the menu too. The page field is
 * used only by list and set flags and survives refreshes.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagType;
import net.lorletix.regions.listener.MovementListener;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Setting a non-trivial flag value, shaped to the flag's value type:
 * a number gets buttons and an exact-input prompt, a fixed set gets its values
 * as toggles, a list gets paged entries and an add prompt, a location gets
 * exact input or the player's position, free text just a prompt. Cancelling
 * an input prompt drops back to the menu.
 */
public final class FlagValueMenu extends Menu {

    private final RegionManager manager;
    private final Region region;
    private final Flag flag;
    /**
     * Page of collection entries, clamped in buildCollection() on every build.
     */
    private int page;

    public FlagValueMenu(RegionsCore core, Player viewer, RegionManager manager, Region region, Flag flag) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
        this.flag = flag;
    }

    @Override
    protected Component title() {
        return core.messages().render(viewer, "menu.flag-value.title",
                "flag", FlagWords.name(core, viewer, flag));
    }

    @Override
    protected int rows() {
        // Lists, sets and enums get 6 rows (size 54: back at 45, clear at 49); others get 5 (size
        // 45: back at 36, clear at 40).
        return flag.type().isCollection() || flag.type() == FlagType.ENUM ? 6 : 5;
    }

    @Override
    protected void build() {
        // Filler goes in first so every later set() call overwrites it.
        fillEmpty(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());
        set(4, ItemBuilder.of(Material.PAPER)
                .name(core.messages().parse("<aqua><bold><f></bold>", "f", FlagWords.name(core, viewer, flag)))
                .lore(List.of(
                        core.messages().render(viewer, "menu.flag-value.now",
                                "value", flag.display(region.flag(flag))),
                        Component.empty(),
                        core.messages().parse("<gray><d>", "d", FlagWords.description(core, viewer, flag)),
                        Component.empty(),
                        core.messages().render(viewer, "menu.flag-value.technical",
                                "flag", flag.name(), "type", flag.type().lower())))
                .hideAll()
                .build());
        // Any type not named here, including plain text, gets the single prompt button of
        // buildText().
        switch (flag.type()) {
            case INT, DOUBLE -> buildNumber();
            case ENUM -> buildEnum();
            case STRING_LIST, MATERIAL_SET, ENTITY_SET -> buildCollection();
            case LOCATION -> buildLocation();
            default -> buildText();
        }
        int size = rows() * 9;
        set(size - 9, ItemBuilder.of(Material.ARROW)
                .name(core.messages().render(viewer, "gui.back")).hideAll().build(), event -> back());
        set(size - 5, ItemBuilder.of(Material.BARRIER)
                .name(core.messages().render(viewer, "menu.flag-value.clear.name"))
                .lore(core.messages().lines(viewer, "menu.flag-value.clear.lore"))
                .hideAll().build(), event -> {
            // Clearing writes null; the message is sent only on success, but back() runs
            // regardless.
            if (apply(null)) {
                core.messages().send(viewer, "flag.cleared", "flag", flag.name(), "region", region.id());
            }
            back();
        });
    }

    // ------------------------------------------------------------------ number

    private void buildNumber() {
        // Read once for the clock label; a missing or non-numeric value counts as 0.
        double current = toDouble(region.flag(flag));
        int[] slots = {19, 20, 21, 23, 24, 25};
        // Each step pairs with the slot at the same index, leaving slot 22 between them for the
        // clock.
        double[] steps = {-100, -10, -1, 1, 10, 100};
        for (int i = 0; i < slots.length; i++) {
            double step = steps[i];
            boolean negative = step < 0;
            set(slots[i], ItemBuilder.of(negative ? Material.RED_DYE : Material.LIME_DYE)
                    .name(core.messages().parse((negative ? "<red>" : "<green>") + "<d>", "d", format(step)))
                    .hideAll().build(), event -> {
                // Rereads the stored value at click time instead of using current, so every press
                // builds on the latest value.
                double next = toDouble(region.flag(flag)) + step;
                // For INT the (int) cast drops any fraction toward zero and caps at int limits,
                // e.g. 2147483600 + 100 becomes 2147483647; the value passed on is still a double.
                if (apply(flag.type() == FlagType.INT ? (double) (int) next : next)) {
                    success();
                }
                refresh();
            });
        }
        set(22, ItemBuilder.of(Material.CLOCK)
                .name(core.messages().parse("<white><bold><v></bold>", "v", format(current)))
                .lore(core.messages().lines(viewer, "menu.flag-value.number"))
                .glow(region.flag(flag) != null)
                .hideAll().build(), event -> core.input().request(viewer,
                        core.messages().text(viewer, "input.question-number", "flag", FlagWords.name(core, viewer, flag)),
                        format(current),
                        text -> {
                            try {
                                // flag.parse throws IllegalArgumentException on bad text, which is
                                // reported with its reason; the menu reopens in both cases.
                                if (apply(flag.parse(text))) {
                                    success();
                                }
                            } catch (IllegalArgumentException e) {
                                core.messages().send(viewer, "flag.invalid-value", "value", text,
                                        "flag", flag.name(), "expected", core.messages().reason(viewer, e));
                            }
                            open();
                        }, this::open));
    }

    /**
     * Null and any non-Number value become 0.
     */
    private static double toDouble(Object value) {
        return value instanceof Number number ? number.doubleValue() : 0;
    }

    private String format(double value) {
        // INT shows as a whole number, e.g. 12.0 as "12"; other types get two decimals with a dot,
        // e.g. 1.5 as "1.50", whatever the server locale.
        return flag.type() == FlagType.INT ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    // -------------------------------------------------------------------- enum

    private void buildEnum() {
        List<String> values = flag.enumValues();
        int[] slots = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        Object current = region.flag(flag);
        // At most 14 values get buttons, the number of listed slots; any further values are not
        // shown.
        for (int i = 0; i < values.size() && i < slots.length; i++) {
            String value = values.get(i);
            // Uses String equality against the stored value, so a button is active only when the
            // flag holds an equal String.
            boolean active = value.equals(current);
            set(slots[i], ItemBuilder.of(active ? Material.LIME_CONCRETE : Material.LIGHT_GRAY_CONCRETE)
                    .name(core.messages().parse((active ? "<green>" : "<gray>") + "<v>", "v", value))
                    .glow(active).hideAll().build(), event -> {
                // Clicking the active value clears the flag; clicking any other value selects it.
                if (apply(active ? null : value)) {
                    success();
                }
                refresh();
            });
        }
    }

    // -------------------------------------------------------------------- text

    private void buildText() {
        set(22, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(core.messages().render(viewer, "menu.flag-value.message.name"))
                .lore(core.messages().lines(viewer, "menu.flag-value.message.lore",
                        "value", flag.display(region.flag(flag))))
                .hideAll().build(), event -> core.input().request(viewer,
                        core.messages().text(viewer, "input.question-text", "flag", FlagWords.name(core, viewer, flag)),
                        text -> {
                            try {
                                if (apply(flag.parse(text))) {
                                    success();
                                }
                            } catch (IllegalArgumentException e) {
                                core.messages().send(viewer, "flag.invalid-value", "value", text,
                                        "flag", flag.name(), "expected", core.messages().reason(viewer, e));
                            }
                            open();
                        }, this::open));
        Object current = region.flag(flag);
        // The preview appears only when a value is set, and it parses the text as MiniMessage so
        // its formatting shows.
        if (current != null) {
            set(31, ItemBuilder.of(Material.ITEM_FRAME)
                    .name(core.messages().render(viewer, "menu.flag-value.message.preview"))
                    .lore(List.of(core.messages().parse(String.valueOf(current))))
                    .hideAll().build());
        }
    }

    // --------------------------------------------------------------- list/set

    private void buildCollection() {
        List<String> values = Flag.asStringList(region.flag(flag));
        // 21 slots, three rows of seven, giving 21 entries per page.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int perPage = slots.length;
        // Last page index: 45 entries give (45 - 1) / 21 = 2, so pages 0 to 2; an empty list stays
        // at 0.
        int pages = Math.max(0, (values.size() - 1) / perPage);
        page = Math.min(page, pages);

        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= values.size()) {
                break;
            }
            String value = values.get(index);
            set(slots[i], ItemBuilder.of(iconFor(value))
                    .name(core.messages().parse("<white><v>", "v", value))
                    .lore(core.messages().lines(viewer, "menu.flag-value.list.remove"))
                    .hideAll().build(), event -> {
                // Rebuilds from the value stored at click time and removes the first equal entry.
                List<String> next = new ArrayList<>(Flag.asStringList(region.flag(flag)));
                next.remove(value);
                applyCollection(next);
                click();
                refresh();
            });
        }

        set(rows() * 9 - 4, ItemBuilder.of(Material.EMERALD)
                .name(core.messages().render(viewer, "menu.flag-value.list.add"))
                .lore(core.messages().lines(viewer, "menu.flag-value.list.add-lore", "count", values.size()))
                .hideAll().build(), event -> core.input().request(viewer,
                        core.messages().text(viewer, "input.question-add", "flag", FlagWords.name(core, viewer, flag)),
                        text -> {
                            try {
                                Object parsed = flag.parse(text); // throws on invalid input
                                List<String> next = new ArrayList<>(Flag.asStringList(region.flag(flag)));
                                // Appends parsed entries not already present and keeps order:
                                // existing [a, b] plus [b, c] gives [a, b, c].
                                for (String added : Flag.asStringList(parsed)) {
                                    if (!next.contains(added)) {
                                        next.add(added);
                                    }
                                }
                                if (applyCollection(next)) {
                                    success();
                                }
                            } catch (IllegalArgumentException e) {
                                core.messages().send(viewer, "flag.invalid-value", "value", text,
                                        "flag", flag.name(), "expected", core.messages().reason(viewer, e));
                            }
                            open();
                        }, this::open));
        // Page buttons sit at 46 and 52 in the 54-slot menu, on either side of the add button at
        // 50.
        if (page > 0) {
            set(rows() * 9 - 8, ItemBuilder.of(Material.ARROW)
                    .name(core.messages().render(viewer, "gui.previous-page")).hideAll().build(), event -> {
                        page--;
                        refresh();
                    });
        }
        if (page < pages) {
            set(rows() * 9 - 2, ItemBuilder.of(Material.ARROW)
                    .name(core.messages().render(viewer, "gui.next-page")).hideAll().build(), event -> {
                        page++;
                        refresh();
                    });
        }
    }

    /**
     * Material sets show the named material when it is an item; entity sets show a spawner;
     * everything else, and unmatched names, show paper.
     */
    private Material iconFor(String value) {
        if (flag.type() == FlagType.MATERIAL_SET) {
            Material material = Material.matchMaterial(value);
            if (material != null && material.isItem()) {
                return material;
            }
        }
        return flag.type() == FlagType.ENTITY_SET ? Material.SPAWNER : Material.PAPER;
    }

    /**
     * An empty result clears the flag instead of storing an empty collection. Lists keep
     * duplicates and order; sets go in as a LinkedHashSet, which keeps insertion order and drops
     * duplicates.
     */
    private boolean applyCollection(List<String> next) {
        if (next.isEmpty()) {
            return apply(null);
        } else if (flag.type() == FlagType.STRING_LIST) {
            return apply(new ArrayList<>(next));
        } else {
            return apply(new LinkedHashSet<>(next));
        }
    }

    // ---------------------------------------------------------------- location

    private void buildLocation() {
        set(21, ItemBuilder.of(Material.COMPASS)
                .name(core.messages().render(viewer, "menu.flag-value.location.here"))
                .lore(List.of(core.messages().parse("<gray><l>", "l",
                        MovementListener.formatLocation(viewer.getLocation()))))
                .hideAll().build(), event -> {
            // Takes the position when clicked, which may differ from the build-time position in
            // the lore.
            if (apply(MovementListener.formatLocation(viewer.getLocation()))) {
                success();
            }
            refresh();
        });
        set(23, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(core.messages().render(viewer, "menu.flag-value.location.type"))
                .lore(core.messages().lines(viewer, "menu.flag-value.location.type-lore"))
                .hideAll().build(), event -> core.input().request(viewer,
                        core.messages().text(viewer, "input.question-location", "flag", FlagWords.name(core, viewer, flag)),
                        text -> {
                            try {
                                if (apply(flag.parse(text))) {
                                    success();
                                }
                            } catch (IllegalArgumentException e) {
                                core.messages().send(viewer, "flag.invalid-value", "value", text,
                                        "flag", flag.name(), "expected", core.messages().reason(viewer, e));
                            }
                            open();
                        }, this::open));
    }

    /**
     * Checks manage rights on every write, not only when the menu opens, and plays the error
     * feedback on refusal.
     */
    private boolean apply(Object value) {
        if (!core.regions().requireManage(viewer, region, "flag")) {
            error();
            return false;
        }
        return core.regions().setFlag(viewer, manager, region, flag, value);
    }
}
