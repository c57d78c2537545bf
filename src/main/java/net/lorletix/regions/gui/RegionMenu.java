/*
 * Builds the management menu for one region. It shows an info book, counters that open sub-menus
 * (flags, members, presets, conditions, market) with this menu as their parent, priority buttons,
 * and geometry tools that appear only for non-global regions. Every action that changes something
 * first calls requireManage for the viewer, and on refusal it calls error() and stops. Changes
 * made directly through the RegionManager end with refresh(), so the items are rebuilt from the
 * new state. Renames, parent changes and teleports are sent as "rg" commands through the viewer's
 * entity scheduler.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ConfirmMenu;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.core.util.TimeUtil;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;
import net.lorletix.regions.region.RegionType;
import net.lorletix.regions.stats.StatsService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The central management menu for a region. */
public final class RegionMenu extends Menu {

    /**
     * Resolved once per menu instance through core.menu("region"). Every slot, material and item
     * name placed in build() is looked up through this layout by key.
     */
    private final MenuLayout layout;
    /**
     * The manager that holds this region. Direct edits such as priority and parent changes go
     * through it, and it is passed on to each sub-menu and to the redefine and delete calls.
     */
    private final RegionManager manager;
    private final Region region;

    public RegionMenu(RegionsCore core, Player viewer, RegionManager manager, Region region) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
        // Each lookup in build() passes a numbered slot; the highest is 53, the last slot of a
        // six-row (54-slot) inventory, which matches the 6 handed to layout.rows.
        this.layout = core.menu("region");
    }

    @Override protected Component title() { return layout.title(viewer, "menu.region.title", "region", region.id()); }
    @Override protected int rows() { return layout.rows(6); }

    @Override
    protected void build() {
        MessageService messages = core.messages();
        // The filler is laid down before any item is placed.
        fillEmpty(layout.filler());

        // Read once per build. When true, the editor, redefine, teleport, preview and delete
        // buttons are skipped entirely, not merely disabled.
        boolean global = region.isGlobal();

        // ---------------------------------------------------------- info panel
        set(layout.slot("info", 10), ItemBuilder.of(layout.material("info", Material.BOOK))
                .name(layout.name(viewer, "info", "menu.region.info.name"))
                .lore(infoLore())
                .hideAll().build());

        // ----------------------------------------------------- primary actions
        set(layout.slot("flags", 12), ItemBuilder.of(layout.material("flags", Material.REDSTONE_TORCH))
                .name(layout.name(viewer, "flags", "menu.region.flags.name"))
                .lore(messages.lines(viewer, "menu.region.flags.lore", "count", region.flagCount()))
                .glow(region.flagCount() > 0).hideAll().build(),
                event -> { click(); new FlagCategoryMenu(core, viewer, manager, region).parent(this).open(); });

        set(layout.slot("members", 14), ItemBuilder.of(layout.material("members", Material.PLAYER_HEAD))
                .name(layout.name(viewer, "members", "menu.region.members.name"))
                .lore(messages.lines(viewer, "menu.region.members.lore",
                        "owners", region.owners().size(), "members", region.members().size()))
                .hideAll().build(),
                event -> { click(); new MembersMenu(core, viewer, manager, region).parent(this).open(); });

        set(layout.slot("owners", 16), ItemBuilder.of(layout.material("owners", Material.GOLDEN_HELMET))
                .name(layout.name(viewer, "owners", "menu.region.owners.name"))
                .lore(List.of(
                        messages.parse("<gray><o>", "o",
                                region.owners().isEmpty() ? messages.text(viewer, "menu.region.owners.nobody") : region.owners().toString()),
                        Component.empty(),
                        messages.render(viewer, region.owners().isEmpty() ? "menu.region.owners.none-hint" : "menu.region.owners.hint")))
                .hideAll().build(),
                event -> { click(); new MembersMenu(core, viewer, manager, region).parent(this).open(); });

        // ------------------------------------------------------------ priority
        set(layout.slot("priority-down", 20), ItemBuilder.of(layout.material("priority-down", Material.RED_DYE))
                .name(layout.name(viewer, "priority-down", "menu.region.priority-down.name"))
                .lore(messages.lines(viewer, "menu.region.priority-down.lore"))
                .hideAll().build(),
                event -> priority(event.isShiftClick() ? -10 : -1));

        set(layout.slot("icon", 22), ItemBuilder.of(iconMaterial())
                .name(layout.name(viewer, "icon", "menu.region.icon.name", "region", region.id()))
                .lore(List.of(messages.render(viewer, "menu.region.icon.priority", "priority", region.priority())))
                .glow(true).hideAll().build());

        set(layout.slot("priority-up", 24), ItemBuilder.of(layout.material("priority-up", Material.LIME_DYE))
                .name(layout.name(viewer, "priority-up", "menu.region.priority-up.name"))
                .lore(messages.lines(viewer, "menu.region.priority-up.lore"))
                .hideAll().build(),
                event -> priority(event.isShiftClick() ? 10 : 1));

        // ----------------------------------------------------------- geometry
        if (!global) {
            set(layout.slot("editor", 29), ItemBuilder.of(layout.material("editor", Material.STRUCTURE_VOID))
                    .name(layout.name(viewer, "editor", "menu.region.editor.name"))
                    .lore(messages.lines(viewer, "menu.region.editor.lore"))
                    .glow(true).hideAll().build(),
                    event -> {
                        // Permission is checked at click time rather than at build time, so the
                        // button is shown to every viewer of the menu and refused only when
                        // clicked.
                        if (!core.regions().requireManage(viewer, region, "redefine")) { error(); return; }
                        click();
                        new AreaEditorMenu(core, viewer, EditTarget.of(core, region)).parent(this).open();
                    });

            set(layout.slot("redefine", 42), ItemBuilder.of(layout.material("redefine", Material.WOODEN_AXE))
                    .name(layout.name(viewer, "redefine", "menu.region.redefine.name"))
                    .lore(messages.lines(viewer, "menu.region.redefine.lore"))
                    .hideAll().build(), event -> redefine());

            set(layout.slot("teleport", 33), ItemBuilder.of(layout.material("teleport", Material.ENDER_PEARL))
                    .name(layout.name(viewer, "teleport", "menu.region.teleport.name"))
                    .hideAll().build(),
                    event -> { close(); core.scheduler().entity(viewer,
                            () -> viewer.performCommand("rg tp " + region.id() + " -w " + region.world())); });

            // Sampled while building, so the name and glow show the preview state as of the last
            // build; the click handler ends with refresh() so the next build picks up the toggled
            // state.
            boolean watching = core.preview().isWatching(viewer);
            set(layout.slot("show", 38), ItemBuilder.of(layout.material("show", Material.GLOWSTONE_DUST))
                    .name(layout.name(viewer, "show",
                            watching ? "menu.region.show.name-on" : "menu.region.show.name"))
                    .glow(watching).hideAll().build(), event -> {
                        // Returns whether the preview is now off; that result alone picks between
                        // the preview.off and preview.on messages.
                        boolean off = core.preview().toggle(viewer, region.world(), region.area(),
                                core.preview().normalColor(), region.id());
                        messages.send(viewer, off ? "preview.off" : "preview.on", "region", region.id());
                        click();
                        refresh();
                    });
        }

        // -------------------------------------------------------------- further
        set(layout.slot("parent", 30), ItemBuilder.of(layout.material("parent", Material.IRON_CHAIN))
                .name(layout.name(viewer, "parent", "menu.region.parent.name"))
                .lore(messages.lines(viewer, "menu.region.parent.lore",
                        "parent", region.parentId() == null ? messages.text(viewer, "menu.region.parent.none") : region.parentId()))
                .hideAll().build(),
                event -> chooseParent(event.isRightClick()));

        set(layout.slot("presets", 32), ItemBuilder.of(layout.material("presets", Material.WRITABLE_BOOK))
                .name(layout.name(viewer, "presets", "menu.region.presets.name"))
                .lore(messages.lines(viewer, "menu.region.presets.lore"))
                .hideAll().build(),
                event -> { click(); new PresetMenu(core, viewer, manager, region).parent(this).open(); });

        set(layout.slot("conditions", 31), ItemBuilder.of(layout.material("conditions", Material.DAYLIGHT_DETECTOR))
                .name(layout.name(viewer, "conditions", "menu.region.conditions.name"))
                .lore(messages.lines(viewer, "menu.region.conditions.lore",
                        "count", region.conditions().size(), "active", region.activeConditions().size()))
                .glow(!region.activeConditions().isEmpty()).hideAll().build(),
                event -> { click(); new ConditionMenu(core, viewer, manager, region).parent(this).open(); });

        set(layout.slot("market", 34), ItemBuilder.of(layout.material("market", Material.GOLD_INGOT))
                .name(layout.name(viewer, "market", "menu.region.market.name"))
                .lore(marketLore())
                .glow(core.lease().forSale(region) || core.lease().forRent(region)).hideAll().build(),
                event -> { click(); new MarketMenu(core, viewer, manager, region).parent(this).open(); });

        set(layout.slot("rename", 40), ItemBuilder.of(layout.material("rename", Material.NAME_TAG))
                .name(layout.name(viewer, "rename", "menu.region.rename.name"))
                .hideAll().build(), event -> rename());

        // -------------------------------------------------------------- exits
        set(layout.slot("back", 45), ItemBuilder.of(layout.material("back", Material.ARROW))
                .name(layout.name(viewer, "back", "gui.back"))
                .hideAll().build(), event -> back());

        if (!global) {
            set(layout.slot("delete", 53), ItemBuilder.of(layout.material("delete", Material.TNT))
                    .name(layout.name(viewer, "delete", "menu.region.delete.name"))
                    .lore(messages.lines(viewer, "menu.region.delete.lore"))
                    .hideAll().build(), event -> delete());
        }
    }

    // =============================================================== pieces

    private Material iconMaterial() {
        // A switch expression over the area type with no default. Adding a RegionType constant
        // without a matching case here stops compilation instead of falling through silently.
        return switch (region.area().type()) {
            case CUBOID   -> Material.BEACON;
            case SPHERE   -> Material.HEART_OF_THE_SEA;
            case CYLINDER -> Material.END_ROD;
            case POLYGON  -> Material.AMETHYST_CLUSTER;
            case GLOBAL   -> Material.NETHER_STAR;
        };
    }

    /**
     * Assembles the info book's lore in a fixed order: world, geometry, people and rule counts,
     * optional visit statistics, then the creation stamp. Blank components separate the groups.
     */
    private List<Component> infoLore() {
        MessageService messages = core.messages();
        List<Component> lore = new ArrayList<>();
        lore.add(messages.render(viewer, "menu.region.info.world", "world", region.world()));
        // Global regions have no bounds, so the three size, bounds and volume lines are replaced
        // by a single global line.
        if (region.area().type() == RegionType.GLOBAL) {
            lore.add(messages.render(viewer, "menu.region.info.global"));
        } else {
            lore.add(messages.render(viewer, "menu.region.info.size",
                    "x", region.area().sizeX(), "y", region.area().sizeY(), "z", region.area().sizeZ()));
            lore.add(messages.render(viewer, "menu.region.info.bounds",
                    "min", region.area().min().toString(), "max", region.area().max().toString()));
            lore.add(messages.render(viewer, "menu.region.info.volume",
                    "volume", TextUtil.number(region.area().volume())));
        }
        lore.add(Component.empty());
        // The builder count adds owners and members, e.g. 2 owners and 3 members renders 5. This
        // count is shown only when at least one owner exists.
        lore.add(region.owners().isEmpty()
                ? messages.render(viewer, "menu.region.info.no-owners")
                : messages.render(viewer, "menu.region.info.builders",
                        "count", region.owners().size() + region.members().size()));
        lore.add(messages.render(viewer, "menu.region.info.rules", "count", region.flagCount()));

        // peek may return null. The visits block is added only when stats exist and at least one
        // entry was recorded.
        StatsService.Stats stats = core.stats().peek(region);
        if (stats != null && stats.entries() > 0L) {
            lore.add(Component.empty());
            // Stats hold seconds, while formatMillis takes milliseconds: 90 seconds becomes 90000
            // ms before formatting.
            lore.addAll(messages.lines(viewer, "menu.region.info.visits",
                    "entries", stats.entries(), "visitors", stats.visitors(),
                    "time", TimeUtil.formatMillis(stats.seconds() * 1000L)));
        }
        lore.add(Component.empty());
        lore.add(messages.render(viewer, "menu.region.info.created", "date", TimeUtil.stamp(region.createdAt())));
        return lore;
    }

    /**
     * Lists the sale and rent state as localized yes/no words, then an expiry line, then the click
     * hint.
     */
    private List<Component> marketLore() {
        MessageService messages = core.messages();
        List<Component> lore = new ArrayList<>();
        boolean sale = core.lease().forSale(region);
        boolean rent = core.lease().forRent(region);
        lore.add(messages.render(viewer, "menu.region.market.sale", "value", yesNo(sale)));
        lore.add(messages.render(viewer, "menu.region.market.rent", "value", yesNo(rent)));
        // The expiry line appears only for a positive timestamp; zero or less leaves it out.
        if (region.expiresAt() > 0L) {
            lore.add(messages.render(viewer, "menu.region.market.expires",
                    "date", TimeUtil.stamp(region.expiresAt())));
        }
        lore.add(Component.empty());
        lore.add(messages.render(viewer, "menu.region.market.click"));
        return lore;
    }

    /**
     * Reuses the flag value keys, so yes/no wording here stays the same as in the flag menus.
     */
    private String yesNo(boolean value) {
        return core.messages().text(viewer, value ? "flag.value-yes" : "flag.value-no");
    }

    // ================================================================= actions

    private void priority(int delta) {
        if (!core.regions().requireManage(viewer, region, "priority")) { error(); return; }
        manager.setPriority(region, region.priority() + delta);
        // Clears every session held by the core after the change, for all players and not only the
        // viewer.
        core.sessions().invalidateAll();
        // The priority is read back from the region after the set rather than computed locally, so
        // the message shows whatever value the manager stored.
        core.messages().send(viewer, "region.priority-set", "region", region.id(), "priority", region.priority());
        click();
        refresh();
    }

    /**
     * Takes the viewer's current selection as the new area and asks for confirmation, showing the
     * new X/Y/Z size before anything changes.
     */
    private void redefine() {
        if (!core.regions().requireManage(viewer, region, "redefine")) { error(); return; }
        Area selection = core.selections().of(viewer).toArea();
        // A null area from the selection aborts before the confirm dialog opens, with a
        // selection.none message.
        if (selection == null) { error(); core.messages().send(viewer, "selection.none"); return; }

        new ConfirmMenu(core, viewer,
                core.messages().render(viewer, "menu.region.redefine.confirm", "region", region.id()),
                List.of(core.messages().render(viewer, "menu.region.redefine.confirm-detail",
                        "x", selection.sizeX(), "y", selection.sizeY(), "z", selection.sizeZ())),
                () -> {
                    // The success message is sent only when redefine reports true. Either way,
                    // open() brings the viewer back to this menu.
                    if (core.regions().redefine(viewer, manager, region, selection)) {
                        core.messages().send(viewer, "region.redefined",
                                "region", region.id(), "size-x", selection.sizeX(),
                                "size-y", selection.sizeY(), "size-z", selection.sizeZ());
                    }
                    open();
                },
                this::open).parent(this).open();
    }

    /**
     * Asks for a new name in a text prompt and passes region.id() to the request alongside the
     * question. The answer is turned into an "rg rename" command scoped to the region's world.
     */
    private void rename() {
        if (!core.regions().requireManage(viewer, region, "rename")) { error(); return; }
        core.input().request(viewer,
                core.messages().text(viewer, "input.question-rename"),
                region.id(),
                name -> core.scheduler().entity(viewer, () -> {
                    // The command runs on the viewer's entity scheduler. Afterwards back() leaves
                    // this menu for its parent instead of reopening it, while a cancelled prompt
                    // reopens this menu.
                    viewer.performCommand("rg rename " + region.id() + " " + name + " -w " + region.world());
                    back();
                }),
                this::open);
    }

    /**
     * A right-click (clear = true) removes the parent at once through the manager. A left-click
     * prompts for a parent name and hands it to "rg setparent".
     */
    private void chooseParent(boolean clear) {
        if (!core.regions().requireManage(viewer, region, "parent")) { error(); return; }
        if (clear) {
            manager.setParent(region, null);
            core.messages().send(viewer, "region.parent-cleared", "region", region.id());
            click();
            refresh();
            return;
        }
        core.input().request(viewer,
                core.messages().text(viewer, "input.question-parent"),
                name -> core.scheduler().entity(viewer, () -> {
                    viewer.performCommand("rg setparent " + region.id() + " " + name + " -w " + region.world());
                    // Reopens this menu after the command has been dispatched.
                    open();
                }),
                this::open);
    }

    /**
     * Confirmation shows the flag count and the number of people, counted as owners plus members,
     * that the deletion affects.
     */
    private void delete() {
        if (!core.regions().requireManage(viewer, region, "remove")) { error(); return; }
        new ConfirmMenu(core, viewer,
                core.messages().render(viewer, "menu.region.delete.confirm", "region", region.id()),
                core.messages().lines(viewer, "menu.region.delete.confirm-detail",
                        "flags", region.flagCount(), "people", region.owners().size() + region.members().size()),
                () -> {
                    // The deleted message is sent only when delete reports true.
                    if (core.regions().delete(viewer, manager, region)) {
                        core.messages().send(viewer, "region.deleted", "region", region.id());
                    }
                    // After confirming, control goes to the parent menu rather than back here.
                    // With no parent, no menu is reopened.
                    if (parent() != null) parent().open();
                },
                this::open).parent(this).open();
    }
}
