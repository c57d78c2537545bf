/*
 * Creates a new region from three steps on one five-row page: the viewer's current selection gives
 * the area, a text input gives the name and a picker gives an optional preset. The name and preset
 * live in this menu's fields, while the area is read again from the selection service on every
 * call, so each redraw shows the selection as it is at that moment. Each step button opens an
 * input or another menu that comes back here by calling open(). The create button checks
 * permission and readiness, creates the region, applies the preset and then opens the new region's
 * menu.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.PresetService;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** One page: area → name → preset. */
public final class CreateMenu extends Menu {

    /**
     * Both stay null until chosen; a name is stored only after it has passed the checks in
     * nameStep.
     */
    private String name;
    private PresetService.Preset preset;

    public CreateMenu(RegionsCore core, Player viewer) {
        super(core, viewer);
    }

    @Override protected Component title() {
        return core.messages().render(viewer, "menu.create.title");
    }
    @Override protected int rows() { return 5; }

    /**
     * Returns null while the selection cannot form an area; every caller here treats null as the
     * missing-area state.
     */
    private Area area() { return core.selections().of(viewer).toArea(); }

    /**
     * The menu is ready with an area and a non-blank name; the preset is optional.
     */
    private boolean ready() {
        return area() != null && name != null && !name.isBlank();
    }

    @Override
    protected void build() {
        MessageService messages = core.messages();
        fillEmpty(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());
        set(4, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(messages.render(viewer, "menu.create.info.name"))
                .lore(messages.lines(viewer, "menu.create.info.lore"))
                .hideAll().build());
        areaStep();
        nameStep();
        presetStep();
        List<Component> createLore = new ArrayList<>();
        // The create button always gets lore: either a summary with name, size and preset, or a
        // missing header followed by one line for each missing part. For example, both lines
        // appear when neither an area nor a name is set.
        if (ready()) {
            Area area = area();
            createLore.addAll(messages.lines(viewer, "menu.create.button.lore",
                    "name", name, "x", area.sizeX(), "y", area.sizeY(), "z", area.sizeZ(),
                    "preset", preset == null ? messages.text(viewer, "common.none") : messages.textRef(viewer, preset.name())));
        } else {
            createLore.add(messages.render(viewer, "menu.create.button.missing"));
            if (area() == null) createLore.add(messages.render(viewer, "menu.create.button.missing-area"));
            if (name == null || name.isBlank())
                createLore.add(messages.render(viewer, "menu.create.button.missing-name"));
        }
        set(40, ItemBuilder.of(ready() ? Material.EMERALD_BLOCK : Material.GRAY_DYE)
                .name(messages.render(viewer, ready() ? "menu.create.button.name" : "menu.create.button.name-waiting"))
                .lore(createLore).glow(ready()).hideAll().build(), event -> create());
        set(36, ItemBuilder.of(Material.ARROW).name(messages.render(viewer, "gui.back")).hideAll().build(), event -> back());
        set(44, ItemBuilder.of(Material.BARRIER).name(messages.render(viewer, "gui.close")).hideAll().build(), event -> close());
    }

    private void areaStep() {
        Area area = area();
        List<Component> lore = area == null
                ? core.messages().lines(viewer, "menu.create.step-area.lore")
                : core.messages().lines(viewer, "menu.create.step-area.lore-done",
                "x", area.sizeX(), "y", area.sizeY(), "z", area.sizeZ(), "volume", TextUtil.number(area.volume()));
        set(20, ItemBuilder.of(area == null ? Material.WOODEN_AXE : Material.LIME_CONCRETE)
                .name(core.messages().render(viewer, area == null ? "menu.create.step-area.name" : "menu.create.step-area.name-done"))
                .lore(lore).glow(area != null).hideAll().build(), event -> {
            // Without an area, the click hands out the selection wand and closes the menu so the
            // player can select in the world. With an area, it opens the area editor in selection
            // mode, whose commit writes to the selection that the next area() call reads.
            if (area() == null) {
                viewer.getInventory().addItem(core.selections().wand(viewer));
                core.messages().send(viewer, "selection.wand-given");
                core.messages().send(viewer, "guide.wand-steps");
                close(); return;
            }
            click();
            new AreaEditorMenu(core, viewer, EditTarget.ofSelection(core, viewer, area())).parent(this).open();
        });
    }

    private void nameStep() {
        boolean done = name != null && !name.isBlank();
        List<Component> lore = done
                ? core.messages().lines(viewer, "menu.create.step-name.lore-done", "name", name)
                : core.messages().lines(viewer, "menu.create.step-name.lore");
        set(22, ItemBuilder.of(done ? Material.LIME_CONCRETE : Material.NAME_TAG)
                .name(core.messages().render(viewer, done ? "menu.create.step-name.name-done" : "menu.create.step-name.name"))
                .lore(lore).glow(done).hideAll().build(),
                event -> core.input().request(viewer,
                        core.messages().text(viewer, "input.question-name"), name == null ? "" : name,
                        text -> {
                            // Spaces become underscores before normalizeId, so "market hall" is
                            // checked as market_hall after normalizeId's own changes. A rejected
                            // name leaves the field unchanged and the menu reopens either way. The
                            // duplicate check only covers the viewer's current world.
                            String candidate = TextUtil.normalizeId(text.trim().replace(' ', '_'));
                            if (!TextUtil.isValidRegionId(candidate))
                                core.messages().send(viewer, "region.invalid-name");
                            else if (existing(candidate) != null)
                                core.messages().send(viewer, "region.exists", "region", candidate);
                            else name = candidate;
                            open();
                        }, this::open));
    }

    /**
     * A world with no region manager has no regions, so null means the id is free there.
     */
    private Region existing(String id) {
        RegionManager manager = core.container().get(viewer.getWorld());
        return manager == null ? null : manager.get(id);
    }

    private void presetStep() {
        MessageService messages = core.messages();
        // With no preset, the name is empty; it fills the preset placeholder in the step's title.
        String presetName = preset == null ? "" : messages.textRef(viewer, preset.name());
        List<Component> lore = new ArrayList<>(preset == null
                ? messages.lines(viewer, "menu.create.step-preset.lore")
                : messages.lines(viewer, "menu.create.step-preset.lore-done",
                "preset", presetName, "description", messages.textRef(viewer, preset.description()), "count", preset.size()));
        lore.add(Component.empty());
        lore.addAll(messages.lines(viewer, "menu.create.step-preset.footer"));
        set(24, ItemBuilder.of(preset == null ? Material.BOOK : preset.icon())
                .name(messages.render(viewer, preset == null ? "menu.create.step-preset.name" : "menu.create.step-preset.name-done", "preset", presetName))
                .lore(lore).glow(preset != null).hideAll().build(), event -> {
            click();
            // The picker's callback stores the choice and reopens this menu, so the preset step is
            // drawn again with it.
            new PresetPickerMenu(core, viewer, chosen -> { preset = chosen; open(); }).parent(this).open();
        });
    }

    private void create() {
        // Permission is checked before readiness. When the menu is not ready, a missing area is
        // reported instead of a missing name, even if both are missing.
        if (!viewer.hasPermission(Permissions.DEFINE)) {
            error();
            core.messages().send(viewer, "command.no-permission", "perm", Permissions.DEFINE);
            return;
        }
        if (!ready()) {
            error();
            if (area() == null) core.messages().send(viewer, "selection.none");
            else core.messages().send(viewer, "create.missing-name");
            return;
        }
        Area area = area();
        // create returns null on failure, and the menu then stays as it is. The manager is fetched
        // only after success, for applying the preset and for the region menu.
        Region region = core.regions().create(viewer, viewer.getWorld(), name, area, viewer, false);
        if (region == null) { error(); return; }
        RegionManager manager = core.container().getOrCreate(viewer.getWorld());
        // The preset's flags are applied to the region after it exists, through the same service
        // that created it.
        if (preset != null) core.regions().applyPreset(viewer, manager, region, preset.flags());
        success();
        core.messages().send(viewer, "region.created", "region", region.id(),
                "size-x", area.sizeX(), "size-y", area.sizeY(), "size-z", area.sizeZ(),
                "volume", TextUtil.number(area.volume()));
        // The area flashes once, then the region menu opens in place of this one, without a
        // parent.
        core.preview().flash(viewer, area, core.preview().expandColor());
        new RegionMenu(core, viewer, manager, region).open();
    }
}
