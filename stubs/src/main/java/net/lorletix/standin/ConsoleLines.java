// Stand-in for what a Paper server gets from its console and its players' clients: one console line (README.md, "Start")
// (plus the further lines that the plugin's tests use) becomes the command, event or state change it stands for.
package net.lorletix.standin;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.lorletix.essentials.api.suite.SuiteRegistry;
import net.lorletix.standin.plugins.ShadowEssentialsPlugin;
import net.lorletix.standin.plugins.StandinEconomy;
import net.lorletix.standin.plugins.dynmap.DynmapPlugin;
import net.lorletix.standin.plugins.dynmap.MarkerSet;
import net.lorletix.standin.plugins.worldedit.WorldEditPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class ConsoleLines {

    private final StandinServer server;

    public ConsoleLines(StandinServer server) {
        this.server = server;
    }

    /**
     * Runs one line; false after "stop". A line that is none of the actions below is a command line run by the
     * console. Bad arguments throw IllegalArgumentException.
     */
    public boolean run(String line) {
        String text = line.stripLeading();
        if (text.isEmpty() || text.startsWith("#")) {
            return true;
        }
        String[] w = text.strip().split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(arg(w, 1));
            case "quit" -> server.quit(arg(w, 1));
            case "op" -> server.setOp(arg(w, 1), w.length < 3 || Boolean.parseBoolean(w[2]));
            case "perm" -> player(w).permission(arg(w, 2), w.length < 4 ? Boolean.TRUE
                    : w[3].equalsIgnoreCase("unset") ? null : Boolean.valueOf(w[3]));
            case "as" -> as(player(w), rest(text, 2));
            case "tp" -> player(w).teleport(new Location(world(arg(w, 2)), num(w, 3), num(w, 4), num(w, 5),
                    player(w).getLocation().getYaw(), player(w).getLocation().getPitch()), PlayerTeleportEvent.TeleportCause.COMMAND);
            case "walk" -> walk(player(w), num(w, 2), num(w, 3), num(w, 4));
            case "sneak" -> player(w).setSneaking(w.length < 3 || Boolean.parseBoolean(w[2]));
            case "break" -> breakBlock(player(w), block(player(w), w, 2));
            case "place" -> place(player(w), block(player(w), w, 2), material(arg(w, 5)));
            case "hold" -> player(w).getInventory().setItemInMainHand(new ItemStack(material(arg(w, 2)), 1));
            case "use" -> use(player(w), arg(w, 2), w.length >= 6 ? block(player(w), w, 3) : null);
            case "click" -> click(player(w), (int) num(w, 2), w.length > 3 ? w[3] : "left");
            case "close" -> player(w).closeInventory();
            case "chat" -> chat(player(w), rest(text, 2));
            case "sign" -> sign(player(w), block(player(w), w, 2), rest(text, 5));
            case "tab" -> tab(w[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(w), rest(line.stripLeading(), 2));
            case "locale" -> player(w).locale(Locale.forLanguageTag(arg(w, 2).replace('_', '-')));
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "papi" -> console(PlaceholderAPI.setPlaceholders(offline(arg(w, 1)), rest(text, 2)));
            case "we" -> console(((WorldEditPlugin) plugin("WorldEdit")).select(player(w), Arrays.copyOfRange(w, 2, w.length)));
            case "dynmap" -> dynmap();
            case "suite" -> suite();
            case "money" -> StandinEconomy.instance().set(offline(arg(w, 1)), num(w, 2));
            case "balance" -> console(arg(w, 1) + ": " + StandinEconomy.instance().format(StandinEconomy.instance().getBalance(offline(w[1]))));
            case "stop" -> {
                server.pluginManager().disablePlugins();
                server.shutdown();
                return false;
            }
            default -> server.pluginManager().dispatch(server.getConsoleSender(), text.strip());
        }
        return true;
    }

    // ---- arguments ----

    private static String arg(String[] w, int i) {
        if (i >= w.length) {
            throw new IllegalArgumentException("'" + w[0] + "' needs more arguments");
        }
        return w[i];
    }

    private static double num(String[] w, int i) {
        try {
            return Double.parseDouble(arg(w, i));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + w[i]);
        }
    }

    /** The text after the first n words, as typed. */
    private static String rest(String text, int n) {
        String remaining = text;
        for (int i = 0; i < n; i++) {
            remaining = remaining.stripLeading();
            int space = remaining.indexOf(' ');
            if (space < 0) {
                throw new IllegalArgumentException("'" + text.strip() + "' needs more arguments");
            }
            remaining = remaining.substring(space + 1);
        }
        return remaining;
    }

    private StandinPlayer player(String[] w) {
        StandinPlayer player = server.player(arg(w, 1));
        if (player == null) {
            throw new IllegalArgumentException(w[1] + " is not online");
        }
        return player;
    }

    private static OfflinePlayer offline(String name) {
        return Bukkit.getOfflinePlayer(name);
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    private static Block block(StandinPlayer player, String[] w, int i) {
        return player.getWorld().getBlockAt((int) Math.floor(num(w, i)), (int) Math.floor(num(w, i + 1)), (int) Math.floor(num(w, i + 2)));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("No material " + name);
        }
        return material;
    }

    private static org.bukkit.plugin.Plugin plugin(String name) {
        org.bukkit.plugin.Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalArgumentException(name + " is not enabled");
        }
        return plugin;
    }

    private static void console(String text) {
        Bukkit.getConsoleSender().sendMessage(Component.text(text));
    }

    // ---- actions ----

    /** A player types a command: PlayerCommandPreprocessEvent, then the (maybe changed) line runs unless cancelled. */
    private void as(StandinPlayer player, String commandLine) {
        String message = commandLine.startsWith("/") ? commandLine : "/" + commandLine;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            server.pluginManager().dispatch(player, event.getMessage());
        }
    }

    /** The player walks to x y z in the same world: PlayerMoveEvent; cancelled, the player stays where they were. */
    private void walk(StandinPlayer player, double x, double y, double z) {
        Location from = player.getLocation();
        // One event covers the whole move from start to end, whereas a real client sends small
        // steps each tick, each firing its own PlayerMoveEvent.
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) {
            player.setLocation(event.getTo());
        }
    }

    /** BlockBreakEvent; unless cancelled the block becomes air. */
    private void breakBlock(StandinPlayer player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // The block just turns to air: no items drop and no BlockDropItemEvent fires, unlike a
            // real player break.
            block.setType(Material.AIR);
        }
    }

    /** The block is set, then BlockPlaceEvent fires; cancelled, the block is put back. */
    private boolean place(StandinPlayer player, Block block, Material material) {
        BlockState replaced = block.getState();
        // The material comes from the console line and nothing is taken from the player's hand,
        // unlike a real placement, which uses up the held item.
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setBlockData(replaced.getBlockData(), false);
            return false;
        }
        return true;
    }

    /** A click with the held item, on a block (face up) or in the air. */
    private void use(StandinPlayer player, String hand, Block block) {
        boolean left = hand.equalsIgnoreCase("left");
        if (!left && !hand.equalsIgnoreCase("right")) {
            throw new IllegalArgumentException("use <player> left|right [<x> <y> <z>]");
        }
        Action action = block == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item != null && item.getType() == Material.AIR) {
            item = null;
        }
        // The clicked face is always UP and only the main hand fires here; a real client's right
        // click reports the face it hit and can fire a second event for the off hand.
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, action, item, block,
                block == null ? null : BlockFace.UP, EquipmentSlot.HAND));
    }

    /**
     * InventoryClickEvent on a raw slot of the open view. Not cancelled, a click on a filled slot of the top inventory
     * takes the stack into the player's inventory. The menu is printed again when it is still the open one.
     */
    private void click(StandinPlayer player, int slot, String how) {
        ClickType type = switch (how.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new IllegalArgumentException("click <player> <slot> [left|right|shift]");
        };
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        ItemStack current = slot >= 0 && slot < top.getSize() ? top.getItem(slot) : null;
        InventoryAction action = current == null ? InventoryAction.NOTHING : switch (type) {
            case RIGHT -> InventoryAction.PICKUP_HALF;
            case SHIFT_LEFT -> InventoryAction.MOVE_TO_OTHER_INVENTORY;
            default -> InventoryAction.PICKUP_ALL;
        };
        // Every slot from 0 up is reported as CONTAINER, even one in the player's own part of the
        // view, where a real view gives QUICKBAR, ARMOR and the like.
        InventoryClickEvent event = new InventoryClickEvent(view, slot < 0 ? InventoryType.SlotType.OUTSIDE
                : InventoryType.SlotType.CONTAINER, slot, type, action);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && current != null) {
            // Any click type, right (PICKUP_HALF) included, moves the whole stack straight into
            // the player's inventory; a real click puts the stack, or half of it, on the cursor.
            top.setItem(slot, null);
            player.getInventory().addItem(current);
        }
        if (player.getOpenInventory() == view) {
            player.printMenu();
        }
    }

    /** AsyncChatEvent off the main thread; unless cancelled each viewer gets the message through the renderer. */
    private void chat(StandinPlayer player, String message) {
        Set<Audience> viewers = new HashSet<>(server.getOnlinePlayers());
        viewers.add(server.getConsoleSender());
        Component text = Component.text(message);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, ChatRenderer.defaultRenderer(), text);
        Thread chat = new Thread(() -> server.getPluginManager().callEvent(event), "Async Chat Thread - " + player.getName());
        chat.start();
        try {
            chat.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (event.isCancelled()) {
            return;
        }
        Component name = Component.text(player.getName());
        for (Audience viewer : new ArrayList<>(event.viewers())) {
            viewer.sendMessage(event.renderer().render(player, name, event.message(), viewer));
        }
    }

    /** Places an oak sign, then SignChangeEvent with the typed lines (split at '|'); unless cancelled they go on its front. */
    private void sign(StandinPlayer player, Block block, String text) {
        // A real SignChangeEvent fires when a player finishes editing a sign already placed; here
        // placing and editing come in one step, and the sign is always oak.
        if (!place(player, block, Material.OAK_SIGN)) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        for (String part : (text + "|||").split("\\|", -1)) {
            if (lines.size() < 4) {
                lines.add(part.isEmpty() ? Component.empty() : Component.text(part));
            }
        }
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && block.getState() instanceof Sign sign) {
            SignSide side = sign.getSide(Side.FRONT);
            for (int i = 0; i < 4; i++) {
                side.line(i, event.line(i) == null ? Component.empty() : event.line(i));
            }
        }
    }

    /** Prints the completions a sender would get for a partly typed command line. */
    private void tab(CommandSender sender, String partial) {
        List<String> options = new ArrayList<>(server.pluginManager().complete(sender, partial));
        StandinServer.out(sender.getName(), "[tab] " + String.join(" ", options));
    }

    private void dynmap() {
        for (MarkerSet set : ((DynmapPlugin) plugin("dynmap")).getMarkerAPI().getMarkerSets()) {
            console(set.toString());
            set.getAreaMarkers().forEach(marker -> console("  " + marker));
        }
    }

    private void suite() {
        for (SuiteRegistry.PluginInfo info : ((ShadowEssentialsPlugin) plugin("ShadowEssentials")).core().suite().announced()) {
            console("announced " + info);
        }
    }
}
