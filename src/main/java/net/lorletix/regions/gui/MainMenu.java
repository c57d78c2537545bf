/*
 * Builds the main launcher inventory from the "main" menu layout, which supplies each button's
 * slot, material and name, while the lore comes from the message service for the viewer. build()
 * reads the world's region manager, the viewer's selection and the regions at the viewer's
 * position once, and the click handlers close over those values. Each button either opens a
 * submenu with this menu as its parent, or closes the inventory and sends chat messages or runs an
 * "rg" command on the player's scheduler. The administration buttons are placed only for holders
 * of ADMIN or STATUS, and import and reload check their own permission again when clicked.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ConfirmMenu;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;
import net.lorletix.regions.storage.StorageService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The central control panel. It is a launcher for the specialised submenus and surfaces the things
 * players reach for most: the current selection, the region they stand in, the wand, and the global region.
 */
public final class MainMenu extends Menu {

    /**
     * Layout section fetched once in the constructor; each lookup below passes the key together
     * with the slot number, material or message key listed beside it.
     */
    private final MenuLayout layout;

    public MainMenu(RegionsCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.menu("main");
    }

    @Override protected Component title() {
        return layout.title(viewer, "menu.main.title");
    }

    @Override protected int rows() {
        // The row count also comes from the layout and is given 5; every slot used below, up to
        // 42, has to fit inside it.
        return layout.rows(5);
    }

    @Override protected void build() {
        // Filler goes in first so that every later set() call overwrites it in its own slot.
        fillEmpty(layout.filler());

        MessageService messages = core.messages();
        // get can return null for a world that has no manager yet; then the count reads 0 and the
        // global region reads as absent, while the click handlers call getOrCreate so a manager
        // exists once the player acts.
        RegionManager manager = core.container().get(viewer.getWorld());
        int here = manager == null ? 0 : manager.size();
        // A null area marks an unusable selection; it picks the create lore line, the wand lore
        // and what the wand button does.
        Area selection = core.selections().of(viewer).toArea();

        // Create ----------------------------------------------------------------------
        List<Component> createLore = new ArrayList<>(messages.lines(viewer, "menu.main.create.lore"));
        createLore.add(Component.empty());
        // With an area, the dimensions fill the x, y and z placeholders; without one, a single "no
        // area" line is shown instead.
        createLore.add(selection == null
                ? messages.render(viewer, "menu.main.create.no-area")
                : messages.render(viewer, "menu.main.create.area",
                "x", selection.sizeX(), "y", selection.sizeY(), "z", selection.sizeZ()));
        createLore.add(Component.empty());
        createLore.add(messages.render(viewer, "menu.main.create.click"));
        set(layout.slot("create", 11),
                ItemBuilder.of(layout.material("create", Material.EMERALD))
                        .name(layout.name(viewer, "create", "menu.main.create.name"))
                        .lore(createLore)
                        .glow(true)
                        .hideAll()
                        .build(),
                event -> {
                    // Permission is checked only at click time, so every viewer sees the button
                    // but only DEFINE holders can open the create menu.
                    if (!viewer.hasPermission(Permissions.DEFINE)) {
                        error();
                        messages.send(viewer, "command.no-permission", "perm", Permissions.DEFINE);
                        return;
                    }
                    click();
                    // parent(this) is what lets the submenu's back action return to this menu.
                    new CreateMenu(core, viewer).parent(this).open();
                });

        // Regions ---------------------------------------------------------------------
        set(layout.slot("regions", 13), ItemBuilder.of(layout.material("regions", Material.FILLED_MAP))
                        .name(layout.name(viewer, "regions", "menu.main.regions.name"))
                        .lore(messages.lines(viewer, "menu.main.regions.lore",
                                "world", viewer.getWorld().getName(), "count", here))
                        .hideAll()
                        .build(),
                event -> {
                    click();
                    // The list menu is keyed by world name, the same world whose region count the
                    // lore showed.
                    new RegionListMenu(core, viewer, viewer.getWorld().getName()).parent(this).open();
                });

        // The region the player is standing in --------------------------------------------
        ApplicableRegionSet hereSet = core.sessions().query(viewer);
        // hereSet was queried while building, so if the player walks away before clicking, the
        // lore and highest() still describe the old position.
        List<Component> hereLore = new ArrayList<>();
        if (hereSet.isEmpty()) {
            hereLore.add(messages.render(viewer, "menu.main.here.none"));
        } else {
            hereLore.add(messages.render(viewer, "menu.main.here.inside", "count", hereSet.size()));
            // Caps the listed ids at five: with seven regions, shown runs 0 to 4 and adds five
            // entries, then reaches 5 and breaks, while the header line still reports all seven.
            int shown = 0;
            for (Region region : hereSet.regions()) {
                if (shown++ >= 5) break;
                hereLore.add(messages.render(viewer, "menu.main.here.entry", "region", region.id()));
            }
            // The blank line and click hint appear only when there is a region to open.
            hereLore.add(Component.empty());
            hereLore.add(messages.render(viewer, "menu.main.here.click"));
        }
        set(layout.slot("here", 15), ItemBuilder.of(layout.material("here", Material.COMPASS))
                        .name(layout.name(viewer, "here", "menu.main.here.name"))
                        .lore(hereLore)
                        .glow(!hereSet.isEmpty())
                        .hideAll()
                        .build(),
                event -> {
                    // Null here means the snapshot held no region, so the player gets an error
                    // sound and a message instead of a menu.
                    Region region = hereSet.highest();
                    if (region == null) {
                        error();
                        messages.send(viewer, "region.none-here");
                        return;
                    }
                    click();
                    // getOrCreate is used rather than the possibly null manager captured at build
                    // time.
                    RegionManager worldManager = core.container().getOrCreate(viewer.getWorld());
                    new RegionMenu(core, viewer, worldManager, region).parent(this).open();
                });

        // The wand --------------------------------------------------------------------
        set(layout.slot("wand", 29),
                ItemBuilder.of(layout.material("wand", Material.WOODEN_AXE))
                        .name(layout.name(viewer, "wand", "menu.main.wand.name"))
                        .lore(selection == null
                                ? messages.lines(viewer, "menu.main.wand.lore")
                                : messages.lines(viewer, "menu.main.wand.lore-chosen",
                                "x", selection.sizeX(), "y", selection.sizeY(),
                                "z", selection.sizeZ(), "volume", TextUtil.number(selection.volume())))
                        .hideAll()
                        .build(),
                event -> {
                    // Without a selection the wand is handed out and the inventory closed so the
                    // player can start selecting; with one, the area editor opens on that
                    // selection.
                    if (selection == null) {
                        viewer.getInventory().addItem(core.selections().wand(viewer));
                        messages.send(viewer, "selection.wand-given");
                        messages.send(viewer, "guide.wand-steps");
                        close();
                    } else {
                        click();
                        new AreaEditorMenu(core, viewer, EditTarget.ofSelection(core, viewer, selection))
                                .parent(this).open();
                    }
                });

        // The global region --------------------------------------------------------------
        Region global = manager == null ? null : manager.global();
        set(layout.slot("global", 31),
        		ItemBuilder.of(layout.material("global", Material.NETHER_STAR))
                .name(layout.name(viewer, "global", "menu.main.global.name"))
                .lore(messages.lines(viewer, "menu.main.global.lore",
                        "world", viewer.getWorld().getName(),
                        "count", global == null ? 0 : global.flagCount()))
                .glow(global != null && global.flagCount() > 0)
                .hideAll()
                .build(),
                event -> {
                    // globalOrCreate creates the global region on demand, which is why the lore
                    // above reads a count of 0 when none exists.
                    click();
                    RegionManager target = core.container().getOrCreate(viewer.getWorld());
                    new FlagCategoryMenu(core, viewer, target, target.globalOrCreate()).parent(this).open();
                });

        // Guide ------------------------------------------------------------------------
        set(layout.slot("guide", 33), ItemBuilder.of(layout.material("guide", Material.KNOWLEDGE_BOOK))
                        .name(layout.name(viewer, "guide", "menu.main.guide.name"))
                        .lore(messages.lines(viewer, "menu.main.guide.lore"))
                        .hideAll()
                        .build(),
                event -> {
                    // Closes first so the guide lines land in an empty chat view; they are sent in
                    // step order.
                    close();
                    messages.send(viewer, "guide.header");
                    messages.send(viewer, "guide.step1");
                    messages.send(viewer, "guide.step2");
                    messages.send(viewer, "guide.step3");
                    messages.send(viewer, "guide.step4");
                    messages.send(viewer, "guide.footer");
                });

        // Administration row -----------------------------------------------------------
        if (viewer.hasPermission(Permissions.ADMIN) || viewer.hasPermission(Permissions.STATUS)) {
            set(layout.slot("worlds", 38), ItemBuilder.of(layout.material("worlds", Material.GRASS_BLOCK))
                            .name(layout.name(viewer, "worlds", "menu.main.worlds.name"))
                            .lore(messages.lines(viewer, "menu.main.worlds.lore",
                                    "count", core.container().totalRegions()))
                            .hideAll()
                            .build(),
                    event -> {
                        // Both administration buttons share the row's ADMIN-or-STATUS gate and
                        // need no further check.
                        click();
                        new WorldMenu(core, viewer).parent(this).open();
                    });

            set(layout.slot("status", 39), ItemBuilder.of(layout.material("status", Material.COMPARATOR))
                            .name(layout.name(viewer, "status", "menu.main.status.name"))
                            .lore(messages.lines(viewer, "menu.main.status.lore",
                                    "storage", messages.text(viewer, core.storage().mode()
                                            == StorageService.Mode.YAML
                                            ? "menu.main.status.storage-files" : "menu.main.status.storage-database"),
                                    "count", core.container().totalRegions(),
                                    "rules", core.usage().usedCount()))
                            .hideAll()
                            .build(),
                    event -> {
                        // The command is scheduled for the player's entity instead of run inside
                        // the click handler; performCommand runs as the player, so the command's
                        // own permission rules still apply.
                        close();
                        core.scheduler().entity(viewer, () -> viewer.performCommand("rg status"));
                    });

            set(layout.slot("import", 41), ItemBuilder.of(layout.material("import", Material.HOPPER))
                            .name(layout.name(viewer, "import", "menu.main.import.name"))
                            .lore(messages.lines(viewer, "menu.main.import.lore"))
                            .hideAll()
                            .build(),
                    event -> {
                        // The row's ADMIN-or-STATUS gate does not grant this; IMPORT is required
                        // separately.
                        if (!viewer.hasPermission(Permissions.IMPORT)) {
                            error();
                            messages.send(viewer, "command.no-permission", "perm", Permissions.IMPORT);
                            return;
                        }
                        // Read before close(): a left click, shift-left included, adds --dry-run,
                        // and any other click runs the real import.
                        boolean dry = event.isLeftClick();
                        close();
                        core.scheduler().entity(viewer,
                                () -> viewer.performCommand("rg import worldguard" + (dry ? " --dry-run" : "")));
                    });

            set(layout.slot("reload", 42), ItemBuilder.of(layout.material("reload", Material.CLOCK))
                            .name(layout.name(viewer, "reload", "menu.main.reload.name"))
                            .lore(messages.lines(viewer, "menu.main.reload.lore"))
                            .hideAll()
                            .build(),
                    event -> {
                        // Like import, reload requires its own permission on top of the row gate.
                        if (!viewer.hasPermission(Permissions.RELOAD)) {
                            error();
                            messages.send(viewer, "command.no-permission", "perm", Permissions.RELOAD);
                            return;
                        }
                        // The confirm action schedules the reload on the player's scheduler, and
                        // the cancel action reopens this menu.
                        new ConfirmMenu(core, viewer,
                                messages.render(viewer, "menu.main.reload.confirm"),
                                List.of(messages.render(viewer, "menu.main.reload.confirm-detail")),
                                () -> core.scheduler().entity(viewer, () -> viewer.performCommand("rg reload")),
                                this::open).parent(this).open();
                    });
        }

        set(layout.slot("close", 40), ItemBuilder.of(layout.material("close", Material.BARRIER))
                .name(layout.name(viewer, "close", "gui.close"))
                .hideAll()
                .build(), event -> close());
    }
}
