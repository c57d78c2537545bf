/*
 * Runs a chest-menu editor that changes a candidate area held in memory and hands it to the edit
 * target only when the player saves. Each click on a directional, snap, vertical or reset control
 * computes a new Area from the current one, pushes the old one onto the undo stack and clears
 * redo. Every edit then goes through after(), which plays a click, moves the live preview and
 * redraws the menu. Leaving with unsaved changes opens a confirm menu whose callbacks either save
 * or discard. The closing flag keeps onClose from removing the preview while leave() is in charge.
 */
package net.lorletix.regions.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ConfirmMenu;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.Direction;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;
import net.lorletix.regions.region.RegionType;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Interactive bounds editor. It edits a candidate {@link Area}; the
 * {@link EditTarget} decides where it goes on save.
 *
 * <p>Two modes - resize (grow/shrink one face) and move (translate the whole
 * area) - drive the same six directional controls. Changes go onto an undo
 * stack; a preview follows the area while it is enabled.</p>
 */
public final class AreaEditorMenu extends Menu {

    /**
     * Supplies the world name, the starting area, the display label and the commit step; isRegion
     * and region are used only to keep the edited region out of its own overlap count.
     */
    private final EditTarget target;
    /**
     * Layout for the "editor" menu; each control asks it for a slot, material and name by key,
     * giving the fallback used when the layout has none.
     */
    private final MenuLayout layout;
    /**
     * Null when no loaded world has the target's name; every use checks for null and then falls
     * back to 0..255 or skips the height line.
     */
    private final World world;

    /**
     * The area being edited; each edit replaces it with the Area returned by expand, shift,
     * withVertical or a new CuboidArea.
     */
    private Area current;
    /**
     * Newest entry first (addFirst/removeFirst); only move() trims it to core.undoDepth(), so
     * snap, vertical and reset add entries without a size check.
     */
    private final Deque<Area> undo = new ArrayDeque<>();
    /**
     * Filled only by undo; any new edit and every successful save empty it, so redo works only
     * right after undos.
     */
    private final Deque<Area> redo = new ArrayDeque<>();

    private enum Mode {
        RESIZE("menu.editor.mode.resize", Material.LEVER, "menu.editor.mode.resize-hint"),
        MOVE("menu.editor.mode.move", Material.MINECART, "menu.editor.mode.move-hint");

        private final String label;
        private final Material icon;
        private final String hint;

        Mode(String label, Material icon, String hint) {
            this.label = label;
            this.icon = icon;
            this.hint = hint;
        }

        /**
         * Toggles between the two modes; the mode button uses it to name the mode a click would
         * switch to.
         */
        Mode next() {
            return this == RESIZE ? MOVE : RESIZE;
        }
    }

    private Mode mode = Mode.RESIZE;
    /** Index into {@code core.steps()}, wrapped around its size. */
    private int stepIndex;
    /**
     * True while the viewer has a standing preview watch; the constructor sets it from config, and
     * the preview button and leave() change it.
     */
    private boolean previewOn;
    /**
     * Becomes true with every edit, undo and redo, even when the result equals the stored area;
     * only save() clears it, and reset sets it from saved.
     */
    private boolean dirty;
    /** Set by the first successful save, after which the initial area is no longer what is stored. */
    private boolean saved;
    /**
     * While true, onClose leaves the preview alone, so leave() and its confirm callbacks decide
     * when to unwatch it.
     */
    private boolean closing;

    /**
     * Starts on the configured default step, looked up by value: with steps [1, 5, 10] and default
     * 5, stepIndex becomes 1. If no entry matches, it stays 0.
     */
    public AreaEditorMenu(RegionsCore core, Player viewer, EditTarget target) {
        super(core, viewer);
        this.target = target;
        this.layout = core.menu("editor");
        this.world = Bukkit.getWorld(target.world());
        this.current = target.initial();

        List<Integer> steps = core.steps();
        int wanted = core.defaultStep();
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i) == wanted) {
                stepIndex = i;
                break;
            }
        }

        // Auto-preview needs both the editor setting and the preview service to be enabled; it
        // starts in the normal colour.
        if (core.editorAutoPreview() && core.preview().enabled()) {
            previewOn = true;
            core.preview().watch(viewer, target.world(), current, core.preview().normalColor(), target.label());
        }
    }

    @Override
    protected Component title() {
        return layout.title(viewer, "menu.editor.title", "target", target.label());
    }

    @Override
    protected int rows() {
        return 6;
    }

    /**
     * floorMod keeps the index in range after a right click makes it negative: stepIndex -1 with
     * three steps picks index 2. An empty list gives a step of 1.
     */
    private int step() {
        List<Integer> steps = core.steps();
        return steps.isEmpty() ? 1 : steps.get(Math.floorMod(stepIndex, steps.size()));
    }

    @Override
    protected void build() {
        // Empty slots get the filler first, then every control is placed; the lore, glow and stack
        // counts are read from the current fields each time build() runs.
        MessageService msg = core.messages();
        fillEmpty(layout.filler());

        // Top row: identity + help.
        set(layout.slot("name", 4), ItemBuilder.of(layout.material("name", Material.NAME_TAG))
                .name(layout.name(viewer, "name", "menu.editor.target.name", "target", target.label()))
                .lore(List.of(
                        msg.render(viewer, "menu.editor.target.world", "world", target.world()),
                        msg.render(viewer, "menu.editor.target.type", "type", current.type().lower()),
                        Component.empty(),
                        msg.render(viewer, dirty ? "menu.editor.target.dirty" : "menu.editor.target.clean")))
                .glow(dirty).hideAll().build());

        set(layout.slot("info", 1), ItemBuilder.of(layout.material("info", Material.BOOK))
                .name(layout.name(viewer, "info", "menu.editor.info.name"))
                .lore(msg.lines(viewer, "menu.editor.info.lore", "multiplier", core.shiftMultiplier()))
                .hideAll().build());

        set(layout.slot("help", 7), ItemBuilder.of(layout.material("help", Material.KNOWLEDGE_BOOK))
                .name(layout.name(viewer, "help", "menu.editor.help.name", "step", step()))
                .lore(msg.lines(viewer, "menu.editor.help.lore")).hideAll().build());

        // Mode.
        set(layout.slot("mode", 10), ItemBuilder.of(mode.icon)
                .name(layout.name(viewer, "mode", "menu.editor.mode.name",
                        "mode", msg.render(viewer, mode.label)))
                .lore(List.of(msg.render(viewer, mode.hint),
                        Component.empty(),
                        msg.render(viewer, "menu.editor.mode.switch",
                                "mode", msg.render(viewer, mode.next().label))))
                .glow(true).hideAll().build(), e -> {
            // The directional buttons read mode both when their lore is drawn and when they are
            // clicked, so refresh() is needed for the lore to match.
            mode = mode.next();
            click();
            refresh();
        });

        // Step cycler.
        set(layout.slot("step", 19), ItemBuilder.of(layout.material("step", Material.REPEATER), Math.min(64, Math.max(1, step())))
                .name(layout.name(viewer, "step", "menu.editor.step.name", "step", step()))
                .lore(stepLore()).hideAll().build(), e -> {
            // Left click moves forward and right click moves back; stepIndex itself is never
            // bounded, and step() and stepLore() wrap it.
            stepIndex += e.isRightClick() ? -1 : 1;
            click();
            refresh();
        });

        // Snap to a 16-block grid (8 on right click).
        set(layout.slot("snap", 28), ItemBuilder.of(layout.material("snap", Material.TARGET))
                .name(layout.name(viewer, "snap", "menu.editor.snap.name"))
                .lore(msg.lines(viewer, "menu.editor.snap.lore")).hideAll().build(), e -> {
            // Right click snaps to an 8-block grid, any other click to a 16-block grid.
            snap(e.isRightClick() ? 8 : 16);
        });

        // Directional cross: every face has grow + shrink (or forward + backward in move mode).
        cardinal("north", 13, Direction.NORTH, "menu.editor.directions.north");
        cardinal("south", 31, Direction.SOUTH, "menu.editor.directions.south");
        cardinal("west", 21, Direction.WEST, "menu.editor.directions.west");
        cardinal("east", 23, Direction.EAST, "menu.editor.directions.east");
        cardinal("up", 16, Direction.UP, "menu.editor.directions.up");
        cardinal("down", 34, Direction.DOWN, "menu.editor.directions.down");

        // Centre: the area itself.
        set(layout.slot("area", 22), ItemBuilder.of(layout.material("area", Material.STRUCTURE_BLOCK))
                .name(layout.name(viewer, "area", "menu.editor.area.name"))
                .lore(areaLore()).hideAll().build());

        // Vertical reach shortcuts.
        set(layout.slot("vertical", 25), ItemBuilder.of(layout.material("vertical", Material.END_ROD))
                .name(layout.name(viewer, "vertical", "menu.editor.vertical.name"))
                .lore(msg.lines(viewer, "menu.editor.vertical.lore")).hideAll().build(),
                e -> vertical(e.isRightClick()));

        // Bottom row: history, preview, save, close.
        set(layout.slot("undo", 37), ItemBuilder.of(layout.material("undo", Material.ORANGE_DYE), Math.max(1, Math.min(64, undo.size())))
                .name(layout.name(viewer, "undo", undo.isEmpty() ? "menu.editor.undo.name-empty" : "menu.editor.undo.name"))
                .lore(msg.lines(viewer, "menu.editor.undo.lore", "count", undo.size())).hideAll().build(), e -> {
            // An empty stack only plays the error sound and sends a message; nothing on either
            // stack changes.
            if (undo.isEmpty()) {
                error();
                msg.send(viewer, "editor.undo-empty");
                return;
            }
            // The current area goes to the front of redo before the previous one is popped, so a
            // later redo gives it back.
            redo.addFirst(current);
            current = undo.removeFirst();
            dirty = true;
            msg.send(viewer, "editor.undo-done");
            after(core.preview().normalColor());
        });

        set(layout.slot("redo", 38), ItemBuilder.of(layout.material("redo", Material.LIGHT_BLUE_DYE), Math.max(1, Math.min(64, redo.size())))
                .name(layout.name(viewer, "redo", redo.isEmpty() ? "menu.editor.redo.name-empty" : "menu.editor.redo.name"))
                .lore(msg.lines(viewer, "menu.editor.redo.lore", "count", redo.size())).hideAll().build(), e -> {
            if (redo.isEmpty()) {
                error();
                msg.send(viewer, "editor.redo-empty");
                return;
            }
            // Mirror of undo: the current area goes back onto undo and the newest redo entry
            // becomes current.
            undo.addFirst(current);
            current = redo.removeFirst();
            dirty = true;
            msg.send(viewer, "editor.redo-done");
            after(core.preview().normalColor());
        });

        set(layout.slot("preview", 40), ItemBuilder.of(layout.material("preview", Material.GLOWSTONE_DUST))
                .name(layout.name(viewer, "preview", previewOn ? "menu.editor.preview.name-on" : "menu.editor.preview.name-off"))
                .lore(msg.lines(viewer, "menu.editor.preview.lore")).glow(previewOn).hideAll().build(), e -> {
            // Turning the preview on starts it in the normal colour; after() re-watches with the
            // edit's tint only while it stays on.
            previewOn = !previewOn;
            if (previewOn) {
                core.preview().watch(viewer, target.world(), current, core.preview().normalColor(), target.label());
            } else {
                core.preview().unwatch(viewer);
            }
            click();
            refresh();
        });

        set(layout.slot("reset", 42), ItemBuilder.of(layout.material("reset", Material.BARRIER))
                .name(layout.name(viewer, "reset", "menu.editor.reset.name"))
                .lore(msg.lines(viewer, "menu.editor.reset.lore")).hideAll().build(), e -> {
            // Reset is undoable: the current area is pushed to undo and redo is cleared. The
            // result matches the initial area, so it counts as clean until a save stored another.
            undo.addFirst(current);
            redo.clear();
            current = target.initial();
            dirty = saved;
            after(core.preview().normalColor());
        });

        set(layout.slot("stats", 43), ItemBuilder.of(layout.material("stats", Material.PAPER))
                .name(layout.name(viewer, "stats", "menu.editor.stats.name"))
                .lore(statsLore()).hideAll().build());

        set(layout.slot("back", 45), ItemBuilder.of(layout.material("back", Material.ARROW))
                .name(layout.name(viewer, "back", "gui.back")).hideAll().build(), e -> leave(true));

        set(layout.slot("save", 49), ItemBuilder.of(layout.material("save", Material.EMERALD_BLOCK))
                .name(layout.name(viewer, "save", "menu.editor.save.name"))
                .lore(List.of(
                        msg.render(viewer, "menu.editor.save.target", "target", target.label()),
                        msg.render(viewer, dirty ? "menu.editor.save.dirty" : "menu.editor.save.clean")))
                .glow(dirty).hideAll().build(), e -> save());

        set(layout.slot("close", 53), ItemBuilder.of(layout.material("close", Material.BARRIER))
                .name(layout.name(viewer, "close", "gui.close")).hideAll().build(), e -> leave(false));
    }

    /**
     * Builds one tag-marked line listing every step with the active one highlighted. For steps [1,
     * 5, 10] at index 1 it gives "<gray><dark_gray>1 <dark_gray>- <white><bold>5</bold></white>
     * <dark_gray>- <dark_gray>10", which the message service then parses.
     */
    private List<Component> stepLore() {
        List<Component> out = new ArrayList<>();
        StringBuilder row = new StringBuilder("<gray>");
        List<Integer> steps = core.steps();
        for (int i = 0; i < steps.size(); i++) {
            boolean active = Math.floorMod(stepIndex, steps.size()) == i;
            row.append(active ? "<white><bold>" : "<dark_gray>").append(steps.get(i))
                    .append(active ? "</bold></white>" : "")
                    .append(i + 1 < steps.size() ? " <dark_gray>- " : "");
        }
        out.add(core.messages().parse(row.toString()));
        out.add(Component.empty());
        out.addAll(core.messages().lines(viewer, "menu.editor.step.lore"));
        return out;
    }

    /**
     * Shows corners, size and volume of the current area; the point count is added only for
     * polygon areas.
     */
    private List<Component> areaLore() {
        MessageService msg = core.messages();
        List<Component> out = new ArrayList<>();
        out.add(msg.render(viewer, "menu.editor.area.from", "min", current.min().toString()));
        out.add(msg.render(viewer, "menu.editor.area.to", "max", current.max().toString()));
        out.add(Component.empty());
        out.add(msg.render(viewer, "menu.editor.area.size",
                "x", current.sizeX(), "y", current.sizeY(), "z", current.sizeZ()));
        out.add(msg.render(viewer, "menu.editor.area.volume", "volume", TextUtil.number(current.volume())));
        if (current.type() == RegionType.POLYGON) {
            out.add(msg.render(viewer, "menu.editor.area.points", "count", current.points().size()));
        }
        return out;
    }

    /**
     * The height line appears only when the world is loaded; the overlap count leaves out the
     * edited region, matched by identity, and the limit line appears only for a positive max
     * volume.
     */
    private List<Component> statsLore() {
        MessageService msg = core.messages();
        List<Component> out = new ArrayList<>();
        out.add(msg.render(viewer, "menu.editor.stats.chunks", "count", TextUtil.number(current.chunkSpan())));
        if (world != null) {
            out.add(msg.render(viewer, "menu.editor.stats.height",
                    "min", world.getMinHeight(), "max", world.getMaxHeight() - 1));
        }
        RegionManager manager = core.container().get(target.world());
        int overlaps = 0;
        if (manager != null) {
            for (Region other : manager.overlapping(current)) {
                if (target.isRegion() && other == target.region()) {
                    continue;
                }
                overlaps++;
            }
        }
        out.add(msg.render(viewer, "menu.editor.stats.overlaps", "count", overlaps));
        long limit = core.selections().maxVolume();
        if (limit > 0) {
            out.add(msg.render(viewer, "menu.editor.stats.limit", "count", TextUtil.number(limit)));
        }
        return out;
    }

    /**
     * Places one directional button. Vertical directions default to lime (up) or red (down)
     * concrete, horizontal ones to lime glass panes. The lore changes with the mode, and the shift
     * line shows step times multiplier, for example 5 × 4 = 20.
     */
    private void cardinal(String key, int fallbackSlot, Direction direction, String labelKey) {
        MessageService msg = core.messages();
        boolean vertical = !direction.horizontal();
        Material def = vertical
                ? (direction == Direction.UP ? Material.LIME_CONCRETE : Material.RED_CONCRETE)
                : Material.LIME_STAINED_GLASS_PANE;
        Material material = layout.material(key, def);
        String label = msg.text(viewer, labelKey);

        // In resize mode left = grow the face, right = shrink it.
        // In move mode left moves toward the face, right moves the opposite way.
        List<Component> lore = new ArrayList<>();
        if (mode == Mode.RESIZE) {
            lore.add(msg.render(viewer, "menu.editor.side.grow", "amount", step()));
            lore.add(msg.render(viewer, "menu.editor.side.shrink", "amount", step()));
        } else {
            lore.add(msg.render(viewer, "menu.editor.side.forward", "amount", step(), "direction", label));
            lore.add(msg.render(viewer, "menu.editor.side.backward", "amount", step()));
        }
        lore.add(msg.render(viewer, "menu.editor.side.shift", "amount", step() * core.shiftMultiplier()));
        lore.add(Component.empty());
        lore.add(msg.render(viewer, "menu.editor.side.current", "side", faceValue(direction)));

        set(layout.slot(key, fallbackSlot), ItemBuilder.of(material)
                .name(layout.name(viewer, key, "menu.editor.directions.name", "direction", label))
                .lore(lore).hideAll().build(), e -> move(direction, e));
    }

    /**
     * Reports the coordinate of the face that this direction's button moves: north is the minimum
     * z, south the maximum z, up the maximum y.
     */
    private String faceValue(Direction direction) {
        return switch (direction) {
            case NORTH -> "z " + current.minZ();
            case SOUTH -> "z " + current.maxZ();
            case WEST -> "x " + current.minX();
            case EAST -> "x " + current.maxX();
            case UP -> "y " + current.maxY();
            case DOWN -> "y " + current.minY();
        };
    }

    private void move(Direction direction, InventoryClickEvent event) {
        // Shift multiplies the current step: a step of 5 with a multiplier of 4 moves 20 blocks
        // per click.
        int amount = step() * (event.isShiftClick() ? core.shiftMultiplier() : 1);
        boolean left = event.isLeftClick();
        Area next;
        Color tint;

        if (mode == Mode.RESIZE) {
            // A negative amount makes expand pull the face inward, so right click shrinks by the
            // same amount that left click grows.
            next = current.expand(direction, left ? amount : -amount);
            tint = left ? core.preview().expandColor() : core.preview().contractColor();
        } else {
            // In move mode right click goes the opposite way, so the direction's unit offsets
            // times the amount give the translation: EAST with 20 shifts x by +20, right click by
            // -20.
            Direction actual = left ? direction : direction.opposite();
            next = current.shift(actual.dx() * amount, actual.dy() * amount, actual.dz() * amount);
            tint = core.preview().shiftColor();
        }

        // A null from expand or shift is reported as the area becoming too small, and nothing
        // changes.
        if (next == null) {
            error();
            core.messages().send(viewer, "editor.too-small");
            return;
        }
        // clamp() can also give null when withVertical gives null, which is handled the same way.
        Area clamped = clamp(next);
        if (clamped == null) {
            error();
            core.messages().send(viewer, "editor.too-small");
            return;
        }
        // clamp() returns the same instance when the area already fits, so a different object
        // means it was trimmed; the trimmed area is still applied.
        if (clamped != next) {
            core.messages().send(viewer, "editor.world-limit");
        }

        undo.addFirst(current);
        // Drops the oldest entries from the back until the stack holds at most core.undoDepth()
        // areas.
        while (undo.size() > core.undoDepth()) {
            undo.removeLast();
        }
        redo.clear();
        current = clamped;
        dirty = true;
        after(tint);
    }

    /** Right click resets the height to 0..255, left click stretches it to the world's build height. */
    private void vertical(boolean reset) {
        // With no loaded world both clicks set 0..255; otherwise left click uses the world's full
        // build range.
        Area next = reset
                ? current.withVertical(0, 255)
                : current.withVertical(world == null ? 0 : world.getMinHeight(),
                        world == null ? 255 : world.getMaxHeight() - 1);
        if (next == null) {
            error();
            return;
        }
        undo.addFirst(current);
        redo.clear();
        current = next;
        dirty = true;
        after(core.preview().expandColor());
    }

    /** Snaps a cuboid's horizontal faces outward to a grid of {@code grid} blocks. */
    private void snap(int grid) {
        // Only cuboids can be snapped; any other type gets the error sound and the world-limit
        // message.
        if (current.type() != RegionType.CUBOID) {
            error();
            core.messages().send(viewer, "editor.world-limit");
            return;
        }
        // Mins round down and maxes round up to the block just before the next grid line: with
        // grid 16, minX -5 becomes -16 and maxX 20 becomes 31, while maxX 15 stays 15.
        int minX = Math.floorDiv(current.minX(), grid) * grid;
        int minZ = Math.floorDiv(current.minZ(), grid) * grid;
        int maxX = (Math.floorDiv(current.maxX(), grid) + 1) * grid - 1;
        int maxZ = (Math.floorDiv(current.maxZ(), grid) + 1) * grid - 1;
        Area next = new CuboidArea(minX, current.minY(), minZ,
                maxX, current.maxY(), maxZ);
        undo.addFirst(current);
        redo.clear();
        current = next;
        dirty = true;
        after(core.preview().expandColor());
    }

    /** Trims an area that strays outside the world's build height rather than refusing. */
    private Area clamp(Area area) {
        if (world == null) {
            return area;
        }
        int min = world.getMinHeight();
        int max = world.getMaxHeight() - 1;
        if (area.minY() >= min && area.maxY() <= max) {
            return area;
        }
        return area.withVertical(Math.max(min, area.minY()), Math.min(max, area.maxY()));
    }

    /**
     * Shared tail of every edit: plays a click, moves the standing preview to the new area in the
     * given tint if it is on, flashes the area anyway and redraws the menu.
     */
    private void after(Color tint) {
        click();
        if (previewOn) {
            core.preview().watch(viewer, target.world(), current, tint, target.label());
        }
        core.preview().flash(viewer, current, tint);
        refresh();
    }

    /**
     * Saving needs unsaved changes and a successful commit by the target; a refused commit plays
     * only the error sound here.
     */
    private void save() {
        if (!dirty) {
            error();
            core.messages().send(viewer, "editor.nothing-changed");
            return;
        }
        if (!target.commit(viewer, current)) {
            error();
            return;
        }
        // After a save both stacks are cleared, so earlier edits can no longer be undone, and
        // saved makes a later reset count as a change.
        dirty = false;
        saved = true;
        undo.clear();
        redo.clear();
        success();
        core.messages().send(viewer, "editor.saved",
                "size-x", current.sizeX(), "size-y", current.sizeY(),
                "size-z", current.sizeZ(), "volume", TextUtil.number(current.volume()));
        refresh();
    }

    /**
     * Without unsaved changes it unwatches the preview and goes back or closes at once. With
     * changes it opens a confirm menu whose accept callback saves and whose decline callback
     * discards.
     */
    private void leave(boolean toParent) {
        if (dirty) {
            // Set before the confirm menu opens, so onClose leaves the preview for the callbacks
            // below to handle.
            closing = true;
            new ConfirmMenu(core, viewer,
                    core.messages().render(viewer, "menu.editor.leave.confirm"),
                    List.of(core.messages().render(viewer, "menu.editor.leave.detail")),
                    () -> {
                        // Cleared before saving so that onClose works normally again from here on.
                        closing = false;
                        save();
                        // A failed save reopens the editor with its unsaved area, so the user can retry.
                        if (dirty) {
                            open();
                            return;
                        }
                        core.preview().unwatch(viewer);
                        if (toParent) {
                            back();
                        }
                    },
                    () -> {
                        // Discarding keeps nothing: the preview is removed and the viewer goes to
                        // the parent menu or has the inventory closed.
                        core.preview().unwatch(viewer);
                        core.messages().send(viewer, "editor.discarded");
                        if (toParent) {
                            back();
                        } else {
                            viewer.closeInventory();
                        }
                    }
            ).parent(this).open();
            return;
        }
        // Set before back() or close(), so the onClose that follows skips the unwatch already done
        // here.
        closing = true;
        core.preview().unwatch(viewer);
        if (toParent) {
            back();
        } else {
            close();
        }
    }

    @Override
    public void onClose() {
        // Returns early when leave() is already handling the close; the preview is then left as
        // is.
        if (closing) {
            return;
        }
        core.preview().unwatch(viewer);
    }

    /** The area currently shown by the editor. */
    public Area current() {
        // Reads the working area, which can differ from what the target last stored until a save
        // succeeds.
        return current;
    }
}
