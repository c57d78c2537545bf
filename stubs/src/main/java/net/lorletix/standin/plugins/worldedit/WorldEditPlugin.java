// Stand-in for the WorldEdit plugin (com.sk89q.worldedit.bukkit.WorldEditPlugin): registered as "WorldEdit", it keeps
// a session per player whose selection integration/WorldEditBridge reads by reflection. The selection is set from the
// console line "we <player> <shape> ..." or by the player with the WorldEdit-owned command "/we <shape> ...".
package net.lorletix.standin.plugins.worldedit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldEditPlugin extends JavaPlugin {

    static final String USAGE = "cuboid <x1> <y1> <z1> <x2> <y2> <z2> | poly <minY> <maxY> <x1> <z1> <x2> <z2> ... | "
            + "sphere <x> <y> <z> <r> [<ry> <rz>] | cyl <x> <z> <rx> <rz> <minY> <maxY> | clear";

    private final Map<UUID, LocalSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        BasicCommand command = (source, args) -> {
            if (source.getSender() instanceof Player player) {
                player.sendMessage(Component.text(select(player, args)));
            }
        };
        // Here the worldedit command, alias we, sets or clears the caller's selection from typed
        // numbers; in WorldEdit that command holds subcommands such as version and reload, and
        // selections are made with the wand or with //pos1 and //pos2.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register("worldedit", "WorldEdit selection", List.of("we"), command));
    }

    public LocalSession getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new LocalSession());
    }

    /** Sets the player's selection from a shape and its numbers (see USAGE); returns what was done. */
    public String select(Player player, String[] spec) {
        try {
            Region region = parse(spec);
            getSession(player).setSelection(region);
            return region == null ? "Selection cleared." : "Selection set: " + region.getClass().getSimpleName()
                    + " " + region.getMinimumPoint() + " - " + region.getMaximumPoint();
        } catch (RuntimeException e) {
            return "Usage: " + USAGE;
        }
    }

    private static Region parse(String[] spec) {
        int[] n = new int[spec.length - 1];
        for (int i = 1; i < spec.length; i++) {
            n[i - 1] = Integer.parseInt(spec[i]);
        }
        switch (spec[0].toLowerCase(java.util.Locale.ROOT)) {
            case "cuboid":
                return new CuboidRegion(new BlockVector3(n[0], n[1], n[2]), new BlockVector3(n[3], n[4], n[5]));
            case "poly":
                List<BlockVector2> points = new ArrayList<>();
                for (int i = 2; i + 1 < n.length; i += 2) {
                    points.add(new BlockVector2(n[i], n[i + 1]));
                }
                return new Polygonal2DRegion(points, n[0], n[1]);
            case "sphere":
                BlockVector3 radius = n.length >= 6 ? new BlockVector3(n[3], n[4], n[5]) : new BlockVector3(n[3], n[3], n[3]);
                return new EllipsoidRegion(new BlockVector3(n[0], n[1], n[2]), radius);
            case "cyl":
                return new CylinderRegion(new BlockVector2(n[0], n[1]), new BlockVector2(n[2], n[3]), n[4], n[5]);
            case "clear":
                return null;
            default:
                throw new IllegalArgumentException(spec[0]);
        }
    }
}
