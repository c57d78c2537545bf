/*
 * Lists the server's loaded worlds in the layout's content slots. Each world's item shows its
 * region count, whether its manager has a global region, and whether the plugin is enabled there,
 * and it glows for the viewer's current world. Clicking a world opens a RegionListMenu for it with
 * this menu as the parent.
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
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** World picker - one item per world with its region count and status. */
public final class WorldMenu extends Menu {

    private final MenuLayout layout;

    public WorldMenu(RegionsCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.menu("worlds");
    }

    @Override protected Component title() { return layout.title(viewer, "menu.worlds.title"); }
    /**
     * Four rows are passed by default. The back button goes to rows*9-5; with 4 rows that is 36-5
     * = 31, the centre of the bottom row.
     */
    @Override protected int rows() { return layout.rows(4); }

    @Override
    protected void build() {
        MessageService messages = core.messages();
        fillEmpty(layout.filler());
        // Content slots are derived from the row count. The loop below stops at whichever runs out
        // first, so with 3 worlds and 21 slots, 3 items are placed; worlds beyond the slot count
        // get no item.
        int[] slots = layout.contentSlots(rows());

        List<World> worlds = Bukkit.getWorlds();
        for (int i = 0; i < slots.length && i < worlds.size(); i++) {
            World world = worlds.get(i);
            RegionManager manager = core.container().get(world);
            // A world with no manager shows 0 regions and no global region.
            int count = manager == null ? 0 : manager.size();
            boolean enabled = core.worldEnabled(world);
            boolean global = manager != null && manager.global() != null;

            List<Component> lore = new ArrayList<>();
            lore.add(messages.render(viewer, "menu.worlds.regions", "count", count));
            lore.add(messages.render(viewer, "menu.worlds.global", "value",
                    messages.text(viewer, global ? "flag.value-yes" : "flag.value-no")));
            lore.add(messages.render(viewer, enabled ? "menu.worlds.enabled" : "menu.worlds.disabled"));
            lore.add(Component.empty());
            lore.add(messages.render(viewer, "menu.worlds.click"));

            set(slots[i], ItemBuilder.of(icon(world))
                            .name(messages.parse("<white><bold><w></bold>", "w", world.getName()))
                            .lore(lore)
                            .glow(world.equals(viewer.getWorld()))
                            .hideAll().build(),
                    event -> {
                        click();
                        // Only the world name is captured for the next menu.
                        new RegionListMenu(core, viewer, world.getName()).parent(this).open();
                    });
        }

        set(layout.slot("back", rows() * 9 - 5), ItemBuilder.of(layout.material("back", Material.ARROW))
                .name(layout.name(viewer, "back", "gui.back"))
                .hideAll().build(), event -> back());
    }

    /**
     * Maps the environment to an icon; every environment other than NETHER and THE_END gets grass.
     */
    private static Material icon(World world) {
        return switch (world.getEnvironment()) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
    }
}
