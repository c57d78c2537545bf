/*
 * Shows one button per flag category with the number of the region's set flags in it, and opens
 * the flag list for the clicked category. Two more buttons open the same flag list without a
 * category: one filtered by a search text and one limited to set flags. The title, the filler and
 * the button materials and names come from the "flags" menu layout, with a fallback material
 * passed for each button.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagCategory;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Shows the flags by category; shows the number of set flags in each category. */
public final class FlagCategoryMenu extends Menu {

    /**
     * Nine slots in a nine-wide grid, at columns 2, 4 and 6 of rows 1 to 3 (for example 11 is row
     * 1, column 2). Any category after the ninth gets no button.
     */
    private static final int[] SLOTS = {11, 13, 15, 20, 22, 24, 29, 31, 33};

    private final MenuLayout layout;
    private final RegionManager manager;
    private final Region region;

    public FlagCategoryMenu(RegionsCore core, Player viewer, RegionManager manager, Region region) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
        this.layout = core.menu("flags");
    }

    @Override protected Component title() {
        return layout.title(viewer, "menu.flags.title", "region", region.id());
    }
    @Override protected int rows() { return 5; }

    @Override
    protected void build() {
        MessageService messages = core.messages();
        fillEmpty(layout.filler());
        FlagCategory[] categories = FlagCategory.values();
        for (int i = 0; i < categories.length && i < SLOTS.length; i++) {
            FlagCategory category = categories[i];
            // Counts the category's flags that the region has set. For example, 2 set out of 7
            // shows the set line with 2 and a total of 7, and makes the item glow; 0 shows the
            // unset line instead.
            int set = 0;
            for (Flag flag : FlagRegistry.of(category)) {
                if (region.hasFlag(flag)) set++;
            }
            List<Component> lore = new ArrayList<>();
            lore.add(messages.parse("<gray><h>", "h", FlagWords.categoryHint(core, viewer, category)));
            lore.add(Component.empty());
            lore.add(set > 0
                    ? messages.render(viewer, "menu.flags.category.set", "count", set)
                    : messages.render(viewer, "menu.flags.category.unset"));
            lore.add(messages.render(viewer, "menu.flags.category.total", "count", FlagRegistry.of(category).size()));
            lore.add(Component.empty());
            lore.add(messages.render(viewer, "menu.flags.category.click"));
            set(SLOTS[i], ItemBuilder.of(category.icon())
                    .name(messages.parse("<gold><bold><c></bold>", "c", FlagWords.category(core, viewer, category)))
                    .lore(lore).glow(set > 0).hideAll().build(), event -> {
                click();
                // Each button opens the flag list for its own category, with this menu as parent.
                new FlagMenu(core, viewer, manager, region, category).parent(this).open();
            });
        }
        set(39, ItemBuilder.of(layout.material("search", Material.OAK_SIGN))
                        .name(layout.name(viewer, "search", "menu.flags.search.name"))
                        .lore(messages.lines(viewer, "menu.flags.search.lore")).hideAll().build(),
                event -> core.input().request(viewer, messages.text(viewer, "input.question-search-flag"),
                        text -> new FlagMenu(core, viewer, manager, region, null).search(text).parent(this).open(),
                        this::open));
        set(41, ItemBuilder.of(layout.material("only-set", Material.COMPARATOR))
                .name(layout.name(viewer, "only-set", "menu.flags.only-set.name"))
                .lore(messages.lines(viewer, "menu.flags.only-set.lore", "count", region.flagCount())).hideAll().build(),
                event -> {
                    click();
                    // The lore above shows the region's total flag count; the click opens the
                    // uncategorised flag list limited to set flags.
                    new FlagMenu(core, viewer, manager, region, null).onlySet().parent(this).open();
                });
        set(40, ItemBuilder.of(layout.material("back", Material.ARROW))
                .name(layout.name(viewer, "back", "gui.back")).hideAll().build(), event -> back());
    }
}
