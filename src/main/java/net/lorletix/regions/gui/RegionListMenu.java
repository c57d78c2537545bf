/*
 * Builds a paged chest menu listing one world's regions, with click actions on each region icon
 * and control buttons along the bottom row. Each build calls collect, which filters the world's
 * regions, including the global one, by search text and the current filter, then sorts them. The
 * page index is then clamped to the last valid page before icons are placed. The sort, filter,
 * search and page fields persist across refreshes, so each control click changes a field and
 * redraws.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;
import net.lorletix.regions.region.RegionType;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Paged list of the world's regions with sorting, filter and search.
 */
public final class RegionListMenu extends Menu {

    private final MenuLayout layout;
    private final String world;
    /**
     * Zero-based page index, clamped in build whenever the list gets shorter.
     */
    private int page = 0;

    private enum Sort { NAME("menu.regions.sort.by-name"),
                        PRIORITY("menu.regions.sort.by-priority"),
                        VOLUME("menu.regions.sort.by-volume"),
                        CREATED("menu.regions.sort.by-created");
        private final String label;
        Sort(String label){ this.label = label; }
        /**
         * Wraps around: CREATED has ordinal 3, so (3+1)%4 = 0 gives NAME, and repeated clicks
         * cycle through all four sorts.
         */
        Sort next(){ Sort[] values = values(); return values[(ordinal()+1)%values.length]; }
    }

    private enum Filter { ALL("menu.regions.filter.all"), MINE("menu.regions.filter.mine"),
        MEMBER("menu.regions.filter.member"), FLAGGED("menu.regions.filter.flagged");
        private final String label;
        Filter(String label){ this.label = label; }
        Filter next(){ Filter[] values = values(); return values[(ordinal()+1)%values.length]; }
    }

    private Sort sort = Sort.NAME;
    private Filter filter = Filter.ALL;
    /**
     * Empty means no search filtering. The input callback stores it lowercased, and collect
     * matches it against region ids with a case-sensitive contains.
     */
    private String search = "";

    public RegionListMenu(RegionsCore core, Player viewer, String world) {
        super(core, viewer);
        this.world = world;
        this.layout = core.menu("regions");
    }

    @Override protected Component title() { return layout.title(viewer, "menu.regions.title", "world", world); }
    @Override protected int rows() { return layout.rows(6); }

    @Override
    protected void build() {
        MessageService messages = core.messages();
        fillEmpty(layout.filler());
        List<Region> regions = collect();
        int[] slots = layout.contentSlots(rows());
        // Kept at least 1 so the page arithmetic below never divides by zero.
        int perPage = Math.max(1, slots.length);
        // With 45 slots, 46 regions give (46-1)/45 = 1, two pages, and 45 regions give 0. Zero
        // regions give -1/45, which truncates to 0.
        int maxPage = Math.max(0, (regions.size() - 1) / perPage);
        // Pulls the page back if the list shrank, so a refresh after a filter or search change
        // never shows a page past the end.
        page = Math.min(page, maxPage);

        if (regions.isEmpty()) {
            int middle = slots[slots.length / 2];
            set(middle, layout.emptyIcon(viewer, "menu.regions.empty",
                    search.isEmpty() ? List.of() : List.of(messages.render(viewer, "menu.regions.empty-search", "search", search))));
        }

        for (int index = 0; index < perPage; index++) {
            // Absolute index into the sorted list: with 45 slots, page 2 starts at region 90.
            int position = page * perPage + index;
            if (position >= regions.size()) break;
            Region region = regions.get(position);
            set(slots[index], icon(region), ctx -> {
                if (ctx.isRightClick() && ctx.isShiftClick()) {
                    // toggle returns true when the preview was switched off, and that choice picks
                    // the message. The preview uses the normal color and is keyed by region id.
                    boolean off = core.preview().toggle(viewer, region.world(), region.area(), core.preview().normalColor(), region.id());
                    messages.send(viewer, off ? "preview.off" : "preview.on", "region", region.id());
                    refresh();
                    return;
                }
                if (ctx.isRightClick() && !ctx.isShiftClick()) {
                    close();
                    // The menu is closed first. The teleport command then runs through the
                    // scheduler for the viewer's entity, carrying the region id and world as
                    // arguments.
                    core.scheduler().entity(viewer, () -> viewer.performCommand("rg tp " + region.id() + " -w " + region.world()));
                    return;
                }
                click();
                // The manager is looked up again at click time. If the world has none by then, the
                // click does nothing more.
                RegionManager manager = core.container().get(world);
                if (manager != null) new RegionMenu(core, viewer, manager, region).parent(this).open();
            });
        }

        // Total slot count; the bottom row runs from last-9 to last-1. With 6 rows, last is 54,
        // giving previous 45, search 47, sort 48, back 49, filter 50, create 51 and next 53.
        int last = rows() * 9;
        // search
        set(layout.slot("search", last - 7), ItemBuilder.of(layout.material("search", Material.OAK_SIGN))
                .name(layout.name(viewer, "search", "menu.regions.search.name"))
                .lore(messages.lines(viewer, "menu.regions.search.lore", "search",
                        search.isEmpty() ? messages.text(viewer, "menu.regions.search.nothing") : search))
                .hideAll().build(), ctx -> {
            // A right click clears the search and returns to page 0. Otherwise text input is
            // requested with the current search prefilled; an answer is stored lowercased and
            // reopens at page 0, while cancelling reopens unchanged.
            if (ctx.isRightClick()) { search = ""; page = 0; click(); refresh(); return; }
            core.input().request(viewer, messages.text(viewer, "input.question-search-region"), search,
                    input -> { search = input.toLowerCase(Locale.ROOT); page = 0; open(); },
                    this::open);
        });
        // sort
        set(layout.slot("sort", last - 6), ItemBuilder.of(layout.material("sort", Material.HOPPER))
                .name(layout.name(viewer, "sort", "menu.regions.sort.name", "sort", messages.text(viewer, sort.label)))
                .hideAll().build(), ctx -> { sort = sort.next(); click(); refresh(); });
        // filter
        set(layout.slot("filter", last - 4), ItemBuilder.of(layout.material("filter", Material.COMPARATOR))
                .name(layout.name(viewer, "filter", "menu.regions.filter.name", "filter", messages.text(viewer, filter.label)))
                .hideAll().build(), ctx -> { filter = filter.next(); page = 0; click(); refresh(); });
        // new region
        set(layout.slot("create", last - 3), ItemBuilder.of(layout.material("create", Material.EMERALD))
                .name(layout.name(viewer, "create", "menu.regions.create.name"))
                .lore(messages.lines(viewer, "menu.regions.create.lore"))
                .hideAll().build(), ctx -> {
            // Without the define permission, an error is played and the message names the missing
            // permission, and the create menu is not opened.
            if (!viewer.hasPermission(Permissions.DEFINE)) { error(); messages.send(viewer, "command.no-permission", "perm", Permissions.DEFINE); return; }
            click(); new CreateMenu(core, viewer).parent(this).open();
        });
        // The previous and next buttons appear only when a page exists in that direction, so a
        // single page shows neither.
        if (page > 0) {
            set(layout.slot("previous", last - 9), ItemBuilder.of(layout.material("previous", Material.ARROW))
                    .name(layout.name(viewer, "previous", "gui.previous-page")).hideAll().build(),
                    ctx -> { page--; click(); refresh(); });
        }
        if (page < maxPage) {
            set(layout.slot("next", last - 1), ItemBuilder.of(layout.material("next", Material.ARROW))
                    .name(layout.name(viewer, "next", "gui.next-page")).hideAll().build(),
                    ctx -> { page++; click(); refresh(); });
        }
        set(layout.slot("back", last - 5), ItemBuilder.of(layout.material("back", Material.BARRIER))
                .name(layout.name(viewer, "back", parent() == null ? "gui.close" : "gui.back")).hideAll().build(),
                ctx -> back());
    }

    /**
     * Returns a fresh list, empty if the world has no manager. Regions must pass both the search
     * and the filter, and the result is sorted by the current sort mode.
     */
    private List<Region> collect() {
        RegionManager manager = core.container().get(world);
        List<Region> result = new ArrayList<>();
        if (manager == null) return result;
        for (Region region : manager.allWithGlobal()) {
            // Both sides go unchanged into contains, so an id with uppercase letters can fail to
            // match the lowercased search.
            if (!search.isEmpty() && !region.id().contains(search)) continue;
            switch (filter) {
                case MINE -> { if (!region.owners().containsPlayer(viewer.getUniqueId())) continue; }
                case MEMBER -> { if (!region.isMember(viewer, core.groups())) continue; }
                case FLAGGED -> { if (region.flagCount() == 0) continue; }
                // ALL keeps every region that passed the search.
                default -> {}
            }
            result.add(region);
        }
        // NAME sorts ids ascending. The other modes are reversed, so the highest priority, largest
        // volume or newest createdAt comes first.
        Comparator<Region> comparator = switch (sort) {
            case NAME -> Comparator.comparing(Region::id);
            case PRIORITY -> Comparator.comparingInt((Region r) -> r.priority()).reversed();
            case VOLUME -> Comparator.comparingLong((Region r) -> r.area().volume()).reversed();
            case CREATED -> Comparator.comparingLong((Region r) -> r.createdAt()).reversed();
        };
        result.sort(comparator);
        return result;
    }

    private ItemStack icon(Region region) {
        MessageService messages = core.messages();
        // The icon material depends on the area's shape type.
        Material material = switch (region.area().type()) {
            case GLOBAL -> Material.NETHER_STAR;
            case CUBOID -> Material.STONE_BRICKS;
            case SPHERE -> Material.HEART_OF_THE_SEA;
            case CYLINDER -> Material.END_ROD;
            case POLYGON -> Material.AMETHYST_CLUSTER;
        };
        // Regions the viewer owns get a different name key and a glow.
        boolean mine = region.owners().containsPlayer(viewer.getUniqueId());
        List<Component> lore = new ArrayList<>();
        // Global regions show a marker line instead of their x, y and z sizes.
        if (region.area().type() == RegionType.GLOBAL) lore.add(messages.render(viewer, "menu.regions.entry.global"));
        else lore.add(messages.render(viewer, "menu.regions.entry.size",
                "x", region.area().sizeX(), "y", region.area().sizeY(), "z", region.area().sizeZ()));
        lore.add(region.owners().isEmpty() ? messages.render(viewer, "menu.regions.entry.owners-none")
                : messages.render(viewer, "menu.regions.entry.owners", "owners", region.owners().toString()));
        // Member, condition, priority and parent lines are added only when they have something to
        // show.
        if (!region.members().isEmpty())
            lore.add(messages.render(viewer, "menu.regions.entry.members", "members", region.members().toString()));
        lore.add(region.flagCount() == 0 ? messages.render(viewer, "menu.regions.entry.rules-none")
                : messages.render(viewer, "menu.regions.entry.rules", "count", region.flagCount()));
        if (!region.activeConditions().isEmpty()) lore.add(messages.render(viewer, "menu.regions.entry.condition-active"));
        if (region.priority() != 0) lore.add(messages.render(viewer, "menu.regions.entry.priority", "priority", region.priority()));
        if (region.parentId() != null) lore.add(messages.render(viewer, "menu.regions.entry.parent", "parent", region.parentId()));
        // A blank line separates the region details from the action hints below.
        lore.add(Component.empty());
        lore.addAll(messages.lines(viewer, "menu.regions.entry.actions"));
        return ItemBuilder.of(material)
                .name(messages.render(viewer, mine ? "menu.regions.entry.name-mine" : "menu.regions.entry.name",
                        "region", region.id()))
                .lore(lore).glow(mine).hideAll().build();
    }
}
