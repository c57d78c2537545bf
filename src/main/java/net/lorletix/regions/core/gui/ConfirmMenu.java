/*
 * Shows a three-row yes/no dialog: the question and optional detail lines sit on a paper item in
 * the centre, with confirm on the left and cancel on the right. Every other slot is glass. The
 * caller's runnables decide what follows each choice.
 */
package net.lorletix.regions.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Confirmation menu with yes/no buttons. */
public final class ConfirmMenu extends Menu {

    private final Component question;
    private final List<Component> details;
    private final Runnable onConfirm;
    private final Runnable onCancel;

    public ConfirmMenu(RegionsCore core, Player viewer, Component question,
                       List<Component> details, Runnable onConfirm, Runnable onCancel) {
        super(core, viewer);
        this.question = question;
        // A null details list becomes an empty list, so lore() always receives a list.
        this.details = details == null ? List.of() : details;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override protected Component title() {
        return core.messages().render(viewer, "confirm.title");
    }

    @Override protected int rows() { return 3; }

    @Override
    protected void build() {
        // Filling first works because set then overwrites slots 11, 13 and 15 with the real
        // buttons.
        fillEmpty(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE)
                .name(Component.text(" ")).hideAll().build());
        set(13, ItemBuilder.of(Material.PAPER).name(question).lore(details).hideAll().build());
        set(11, ItemBuilder.of(Material.LIME_CONCRETE)
                .name(core.messages().render(viewer, "confirm.button-yes"))
                .lore(List.of(core.messages().render(viewer, "confirm.hover-yes"))).hideAll().build(), event -> {
            success();
            // The close is scheduled before onConfirm runs, and close only shuts the inventory
            // that was on top when it was called, so a menu the callback opens stays open.
            close();
            if (onConfirm != null) onConfirm.run();
        });
        set(15, ItemBuilder.of(Material.RED_CONCRETE)
                .name(core.messages().render(viewer, "confirm.button-no"))
                .lore(List.of(core.messages().render(viewer, "confirm.hover-no"))).hideAll().build(), event -> {
            click();
            core.messages().send(viewer, "confirm.cancelled");
            // With a cancel action the caller chooses what to show next, such as reopening an
            // earlier menu; without one the dialog just closes.
            if (onCancel != null) onCancel.run();
            else close();
        });
    }
}
