/*
 * Implements the /rg command tree for region protection. A table of named sub-commands is built
 * once in the constructor; each entry holds an optional permission node, usage text, help key,
 * player-only mark and handler. run uses the table for dispatch, complete for tab suggestions and
 * help for the listing. Handlers find their target through region and manager, which read the
 * sender's world, or through selection, which reads the player's wand selection. They then
 * delegate to the core's region, lease, block-log, storage and preview services and report through
 * message keys. Slow work such as saving, migration, rollback and teleporting is handed to the
 * core's scheduler.
 */
package net.lorletix.regions.command;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.ShadowRegionsPlugin;
import net.lorletix.regions.condition.ConditionRule;
import net.lorletix.regions.core.command.CommandCtx;
import net.lorletix.regions.core.command.ShadowCommand;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.core.util.TimeUtil;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.FlagType;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.PresetService;
import net.lorletix.regions.gui.AreaEditorMenu;
import net.lorletix.regions.gui.EditTarget;
import net.lorletix.regions.gui.FlagCategoryMenu;
import net.lorletix.regions.gui.MainMenu;
import net.lorletix.regions.gui.RegionMenu;
import net.lorletix.regions.integration.WorldEditBridge;
import net.lorletix.regions.lease.LeaseService;
import net.lorletix.regions.listener.MovementListener;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.Direction;
import net.lorletix.regions.region.Domain;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionHistory;
import net.lorletix.regions.region.RegionManager;
import net.lorletix.regions.region.RegionType;
import net.lorletix.regions.rollback.BlockLogService;
import net.lorletix.regions.select.Selection;
import net.lorletix.regions.stats.StatsService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The main {@code /rg} command; sub-commands are registered with their permission node.
 */
public final class RegionCommand extends ShadowCommand {

    /**
     * One sub-command entry holds several parts. The name is what the user types after /rg. The
     * permission node is checked before the handler runs, and null skips that check, leaving any
     * owner or manager test to the handler. The usage string is shown by help and by usage errors.
     * The description is a message key rather than text. The player-only mark refuses the console.
     * The handler receives the whole context, with the sub-command name still at argument 0.
     */
    private record Sub(String name, String permission, String usage, String description,
                       boolean playerOnly, Consumer<CommandCtx> handler) {
    }

    /**
     * Sub-commands are keyed by lower-case name. Insertion order is kept, so help and the
     * first-argument tab list show entries in the order register adds them. Adding an existing
     * name would replace the earlier entry but keep its position.
     */
    private final Map<String, Sub> subs = new LinkedHashMap<>();

    public RegionCommand(RegionsCore core) {
        super(core, "rg");
        aliases("region", "regions", "shadowregions", "sr");
        permission(Permissions.COMMAND);
        description("ShadowRegions - region protection");
        // Fills the sub-command table. Until this runs, run treats every argument as an unknown
        // sub-command.
        register();
    }

    private void add(String name, String permission, String usage, String description,
                     boolean playerOnly, Consumer<CommandCtx> handler) {
        subs.put(name, new Sub(name, permission, usage, description, playerOnly, handler));
    }

    private void register() {
        // Entries with a null permission are not checked by run. They are help, redefine, rename,
        // remove, setpriority, setparent, the four membership commands, flag, sell, unsell,
        // setrent, condition and undo. Every one of these that changes a region gates itself
        // through requireManage inside its handler.
        add("help", null, "/rg help", "help.help", false, this::help);
        add("gui", Permissions.GUI, "/rg gui [region]", "help.gui", true, this::gui);
        add("edit", Permissions.GUI, "/rg edit <region>", "help.edit", true, this::edit);
        add("wand", Permissions.WAND, "/rg wand", "help.wand", true, this::wand);
        // pos1 and pos2 share one handler, and the boolean picks which corner is written.
        add("pos1", Permissions.WAND, "/rg pos1 [x y z]", "help.pos1", true,
                ctx -> pos(ctx, true));
        add("pos2", Permissions.WAND, "/rg pos2 [x y z]", "help.pos2", true,
                ctx -> pos(ctx, false));
        add("sel", Permissions.WAND, "/rg sel [clear|gui|mode|poly|sphere|cylinder|we]", "help.sel", true, this::sel);
        add("size", Permissions.WAND, "/rg size", "help.size", true, this::size);
        // expand and contract share resize. The sign turns the typed amount positive or negative,
        // and only the positive sign honours the vert keyword.
        add("expand", Permissions.WAND, "/rg expand <n|vert> [dir]", "help.expand", true,
                ctx -> resize(ctx, 1));
        add("contract", Permissions.WAND, "/rg contract <n> [dir]", "help.contract", true,
                ctx -> resize(ctx, -1));
        add("shift", Permissions.WAND, "/rg shift <n> [dir]", "help.shift", true, this::shift);
        add("select", Permissions.WAND, "/rg select <region>", "help.select", true, this::select);
        // define and claim share one handler. The claim flag is passed on to the region service,
        // and it also disables the -g global form, which only define accepts.
        add("define", Permissions.DEFINE, "/rg define <name> [owner...]", "help.define", true,
                ctx -> define(ctx, false));
        add("claim", Permissions.CLAIM, "/rg claim <name>", "help.claim", true,
                ctx -> define(ctx, true));
        add("redefine", null, "/rg redefine <region>", "help.redefine", true, this::redefine);
        add("rename", null, "/rg rename <region> <new-name>", "help.rename", false, this::rename);
        add("remove", null, "/rg remove <region> [-f]", "help.remove", false, this::remove);
        add("copy", Permissions.COPY, "/rg copy <from> <to>", "help.copy", false, this::copy);
        add("setpriority", null, "/rg setpriority <region> <n>", "help.setpriority", false, this::setPriority);
        add("setparent", null, "/rg setparent <region> [parent]", "help.setparent", false, this::setParent);
        // The four membership commands map onto membership(owner, adding): addowner is (true,
        // true) and removemember is (false, false). membership rebuilds the key from these two
        // booleans to look up its usage string. The names must therefore keep the add/remove plus
        // owner/member pattern.
        add("addowner", null, "/rg addowner <region> <who...>", "help.addowner", false,
                ctx -> membership(ctx, true, true));
        add("removeowner", null, "/rg removeowner <region> <who...>", "help.removeowner", false,
                ctx -> membership(ctx, true, false));
        add("addmember", null, "/rg addmember <region> <who...>", "help.addmember", false,
                ctx -> membership(ctx, false, true));
        add("removemember", null, "/rg removemember <region> <who...>", "help.removemember", false,
                ctx -> membership(ctx, false, false));
        add("flag", null, "/rg flag <region> <flag> [value] [-g group]", "help.flag", false, this::flag);
        add("flags", Permissions.GUI, "/rg flags [region]", "help.flags", true, this::flags);
        add("flaginfo", Permissions.INFO, "/rg flaginfo <flag>", "help.flaginfo", false, this::flagInfo);
        add("preset", Permissions.PRESET, "/rg preset <region> <preset>", "help.preset", false, this::preset);
        add("presets", Permissions.PRESET, "/rg presets", "help.presets", false, this::presets);
        add("info", Permissions.INFO, "/rg info [region]", "help.info", false, this::info);
        add("list", Permissions.INFO, "/rg list [world] [page]", "help.list", false, this::list);
        add("here", Permissions.INFO, "/rg here", "help.here", true, this::here);
        add("near", Permissions.INFO, "/rg near [radius]", "help.near", true, this::near);
        add("count", Permissions.INFO, "/rg count [player]", "help.count", false, this::count);
        add("overlap", Permissions.STATUS, "/rg overlap [world]", "help.overlap", false, this::overlap);
        add("tp", Permissions.TELEPORT_OWN, "/rg tp <region>", "help.tp", true, this::teleport);
        add("show", Permissions.SHOW, "/rg show [region]", "help.show", true, this::show);
        add("buy", Permissions.CLAIM, "/rg buy [region]", "help.buy", true, this::buy);
        add("rent", Permissions.CLAIM, "/rg rent [region]", "help.rent", true, this::rent);
        add("sell", null, "/rg sell <region> <price>", "help.sell", false, this::sell);
        add("unsell", null, "/rg unsell <region>", "help.unsell", false, this::unsell);
        add("setrent", null, "/rg setrent <region> <price> <period>", "help.setrent", false, this::setRent);
        add("lease", Permissions.ADMIN, "/rg lease <region> <duration|never>", "help.lease", false, this::lease);
        add("condition", null, "/rg condition <region> <add|list|remove|clear> ...",
                "help.condition", false, this::condition);
        add("stats", Permissions.INFO, "/rg stats [region]", "help.stats", false, this::stats);
        add("rollback", Permissions.ROLLBACK, "/rg rollback <region> <duration> [player]",
                "help.rollback", false, this::rollback);
        add("inspect", Permissions.ROLLBACK, "/rg inspect [region]", "help.inspect", true, this::inspect);
        add("bypass", Permissions.BYPASS_TOGGLE, "/rg bypass [player]", "help.bypass", false, this::bypass);
        add("undo", null, "/rg undo", "help.undo", true, this::undo);
        add("history", Permissions.HISTORY, "/rg history <region>", "help.history", false, this::history);
        add("reload", Permissions.RELOAD, "/rg reload", "help.reload", false, this::reload);
        add("save", Permissions.SAVE, "/rg save", "help.save", false, this::save);
        add("status", Permissions.STATUS, "/rg status", "help.status", false, this::status);
        add("storage", Permissions.STORAGE, "/rg storage <status|migrate>", "help.storage", false, this::storage);
        add("import", Permissions.IMPORT, "/rg import worldguard [world] [--dry-run]",
                "help.import", false, this::importCommand);
        add("debug", Permissions.STATUS, "/rg debug <flags|index>", "help.debug", false, this::debug);
    }

    // ------------------------------------------------------------------
    // dispatch

    @Override
    protected void run(CommandCtx ctx) {
        // With no sub-command, a player who may use menus gets the main menu. Everyone else,
        // including any non-player sender, gets the help list.
        if (!ctx.has(0)) {
            if (ctx.isPlayer() && ctx.permission(Permissions.GUI)) {
                gui(ctx);
            } else {
                help(ctx);
            }
            return;
        }
        // Lookup is case-insensitive because keys are stored lower-case. An unknown name is
        // answered with a plain message rather than a thrown failure.
        final Sub sub = subs.get(ctx.str(0).toLowerCase(Locale.ROOT));
        if (sub == null) {
            ctx.msg("command.unknown-sub", "sub", ctx.str(0));
            return;
        }
        // The player-only check comes before the permission check. The console is therefore told a
        // command is player-only even when it would also lack the node.
        if (sub.playerOnly() && !ctx.isPlayer()) {
            throw ctx.fail("command.player-only");
        }
        if (sub.permission() != null && !ctx.permission(sub.permission())) {
            throw ctx.fail("command.no-permission", "perm", sub.permission());
        }
        // The handler sees the same context, so its argument indexes count the sub-command name as
        // argument 0.
        sub.handler().accept(ctx);
    }

    /**
     * Index 0 or below lists only the sub-command names the sender may run, using the same
     * permission rule as dispatch. Later indexes switch on the sub-command typed first. Region
     * names come from the sender's world, flag names from the registry and player names from the
     * online list. For example, /rg flag spawn pvp asks the flag typed at argument 2 for its value
     * suggestions.
     */
    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index <= 0) {
            List<String> names = new ArrayList<>();
            for (Sub sub : subs.values()) {
                if (sub.permission() == null || ctx.permission(sub.permission())) {
                    names.add(sub.name());
                }
            }
            return names;
        }
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        return switch (sub) {
            // These commands take a region as their only completable argument, so they suggest
            // region names at index 1 and nothing after.
            case "tp", "sell", "unsell", "setrent", "lease", "rollback", "inspect", "stats", "buy", "rent" ->
                    index == 1 ? regionNames(ctx) : List.of();
            case "list", "overlap" -> worldNames();
            case "import" -> index == 1 ? ImportRunner.sources() : worldNames();
            // For condition, index 1 is the region, 2 the action, 3 a flag name, and every later
            // index offers only the when keyword.
            case "condition" -> index == 1 ? regionNames(ctx)
                    : index == 2 ? List.of("add", "list", "remove", "clear")
                    : index == 3 ? FlagRegistry.names() : List.of("when");
            case "count", "bypass" -> onlineNames();
            // Index 2 suggests a direction, where me means the direction the player faces. Any
            // other index offers sample amounts plus vert, which only expand acts on.
            case "expand", "contract", "shift" -> index == 2
                    ? List.of("north", "south", "east", "west", "up", "down", "me")
                    : List.of("1", "5", "10", "vert");
            case "sel" -> List.of("clear", "gui", "poly", "sphere", "cylinder", "cuboid", "mode", "we");
            case "storage" -> List.of("status", "migrate");
            case "debug" -> List.of("flags", "index");
            // Membership commands take any number of names, so every index after the region
            // suggests online players.
            case "addowner", "removeowner", "addmember", "removemember" ->
                    index == 1 ? regionNames(ctx) : onlineNames();
            case "setparent", "copy" -> regionNames(ctx);
            case "flag" -> index == 1 ? regionNames(ctx)
                    : index == 2 ? FlagRegistry.names() : flagValues(ctx);
            case "flaginfo" -> index == 1 ? FlagRegistry.names() : List.of();
            case "preset" -> index == 1 ? regionNames(ctx) : core.presets().names();
            // Any other sub-command gets region names at index 1. This also covers commands such
            // as info, gui, history and select.
            default -> index == 1 ? regionNames(ctx) : List.of();
        };
    }

    /**
     * Collects ids of every region in the sender's world, the global one included. It uses get
     * rather than getOrCreate, so tab completion never creates a manager. A sender without a
     * world, or a world with no manager yet, gets an empty list.
     */
    private List<String> regionNames(CommandCtx ctx) {
        World world = ctx.world();
        RegionManager manager = world == null ? null : core.container().get(world);
        if (manager == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (Region region : manager.allWithGlobal()) {
            names.add(region.id());
        }
        return names;
    }

    /**
     * Value suggestions for /rg flag come from the flag named at argument 2. An unknown or missing
     * flag name gives none.
     */
    private List<String> flagValues(CommandCtx ctx) {
        Flag flag = FlagRegistry.get(ctx.str(2, ""));
        return flag == null ? List.of() : flag.suggestions();
    }

    private static List<String> worldNames() {
        List<String> names = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            names.add(world.getName());
        }
        return names;
    }

    private static List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    // ------------------------------------------------------------------
    // target lookup

    private RegionManager manager(CommandCtx ctx) {
        // Unlike regionNames, this creates the world's manager on first use, so writing commands
        // always have one to work on. A sender with no world fails, with '?' as the world name.
        World world = ctx.world();
        if (world == null) {
            throw ctx.fail("common.invalid-world", "world", "?");
        }
        return core.container().getOrCreate(world);
    }

    /** The named region, or — when absent and the caller stands in one — that region. */
    private Region region(CommandCtx ctx, int index) {
        // The argument at index names the region. When it is absent, the caller's block position
        // is used and the first region regionsAt returns there is taken. A sender that is not a
        // player and gives no name fails as not found with '?'. For example, /rg info with no name
        // while standing in two overlapping regions reports whichever one regionsAt lists first.
        RegionManager manager = manager(ctx);
        String name = ctx.str(index);
        if (name == null) {
            Player player = ctx.playerOrNull();
            if (player == null) {
                throw ctx.fail("region.not-found", "region", "?", "world", manager.world());
            }
            List<Region> here = manager.regionsAt(player.getLocation().getBlockX(),
                    player.getLocation().getBlockY(), player.getLocation().getBlockZ());
            if (here.isEmpty()) {
                throw ctx.fail("region.none-here");
            }
            return here.get(0);
        }
        Region region = manager.get(name);
        if (region == null) {
            throw ctx.fail("region.not-found", "region", name, "world", manager.world());
        }
        return region;
    }

    /**
     * Returns the player's selection as an area, or fails with the most specific reason. A polygon
     * selection that cannot form an area is reported as having too few points. With neither corner
     * set there is no selection at all; otherwise one corner is missing.
     */
    private Area selection(CommandCtx ctx) {
        Player player = ctx.player();
        Selection selection = core.selections().of(player);
        Area area = selection.toArea();
        if (area == null) {
            if (selection.polygonMode()) {
                throw ctx.fail("selection.poly-too-few");
            }
            if (selection.pos1() == null && selection.pos2() == null) {
                throw ctx.fail("selection.none");
            }
            throw ctx.fail("selection.incomplete");
        }
        // The volume cap applies only when maxVolume is positive, and holders of the limits-bypass
        // node skip it. For example, a cap of 1,000,000 rejects a 200 by 100 by 100 selection of
        // 2,000,000 blocks.
        long max = core.selections().maxVolume();
        if (max > 0 && area.volume() > max && !player.hasPermission(Permissions.LIMITS_BYPASS)) {
            throw ctx.fail("selection.too-big",
                    "volume", TextUtil.number(area.volume()), "max", TextUtil.number(max));
        }
        return area;
    }

    /** The selection as land in the player's world: points set in another world describe none here. */
    private Area selectionHere(CommandCtx ctx) {
        Area area = selection(ctx);
        // The selection stores the world name its points were set in. define and redefine place
        // the region in the player's current world, so a mismatch is reported as no selection.
        if (!ctx.player().getWorld().getName().equals(core.selections().of(ctx.player()).world())) {
            throw ctx.fail("selection.none");
        }
        return area;
    }

    // ------------------------------------------------------------------
    // wand and selection

    private void wand(CommandCtx ctx) {
        Player player = ctx.player();
        player.getInventory().addItem(core.selections().wand(player));
        ctx.msg("selection.wand-given");
    }

    private void pos(CommandCtx ctx, boolean first) {
        Player player = ctx.player();
        BlockVec point;
        // With three coordinates after the sub-command (arguments 1 to 3), that block is used.
        // Otherwise it is the block the player stands in, so giving fewer than three numbers falls
        // back to the player's position instead of failing.
        if (ctx.has(3)) {
            point = new BlockVec(ctx.integer(1), ctx.integer(2), ctx.integer(3));
        } else {
            point = BlockVec.of(player.getLocation());
        }
        Selection selection = core.selections().of(player);
        if (first) {
            // Each corner is stored together with the player's current world name.
            selection.pos1(player.getWorld().getName(), point);
        } else {
            selection.pos2(player.getWorld().getName(), point);
        }
        // When takeWorldReset is true, the player is warned about different worlds before the
        // corner itself is confirmed.
        if (selection.takeWorldReset()) {
            ctx.msg("selection.different-worlds");
        }
        ctx.msg(first ? "selection.wand-pos1" : "selection.wand-pos2",
                "x", point.x(), "y", point.y(), "z", point.z());
        flashSelection(player);
    }

    private void sel(CommandCtx ctx) {
        Player player = ctx.player();
        Selection selection = core.selections().of(player);
        // A missing argument becomes the empty string. That falls to the default branch and prints
        // the current selection.
        String mode = ctx.str(1, "").toLowerCase(Locale.ROOT);
        switch (mode) {
            case "clear" -> {
                selection.clear();
                core.preview().unwatch(player);
                ctx.msg("selection.cleared");
            }
            // poly is a toggle. Turning it off always returns to cuboid mode, not to the shape
            // used before.
            case "poly", "polygon" -> {
                boolean on = !selection.polygonMode();
                selection.mode(on ? RegionType.POLYGON : RegionType.CUBOID);
                ctx.msg(on ? "selection.poly-enabled" : "selection.poly-disabled");
            }
            // The alternative spellings sfera, cilindro, cubo, cyl and box select the same shapes
            // as their neighbours.
            case "sphere", "sfera" -> setMode(ctx, selection, RegionType.SPHERE);
            case "cylinder", "cyl", "cilindro" -> setMode(ctx, selection, RegionType.CYLINDER);
            case "cuboid", "box", "cubo" -> setMode(ctx, selection, RegionType.CUBOID);
            // mode steps to whatever nextMode returns, so repeating /rg sel mode walks through the
            // shapes.
            case "mode" -> setMode(ctx, selection, selection.nextMode());
            case "we", "worldedit" -> importWorldEdit(ctx);
            // gui needs a complete selection first, because the area editor is opened on that
            // area.
            case "gui" -> {
                Area area = selection(ctx);
                new AreaEditorMenu(core, player, EditTarget.ofSelection(core, player, area)).open();
            }
            // Any unrecognised word lands here too, so a typo shows the current selection instead
            // of an error.
            default -> {
                Area area = selection(ctx);
                ctx.msg("selection.info", "world", selection.world(), "min", area.min().toString(),
                        "max", area.max().toString(), "volume", TextUtil.number(area.volume()));
                flashSelection(player);
            }
        }
    }

    private void setMode(CommandCtx ctx, Selection selection, RegionType mode) {
        selection.mode(mode);
        ctx.msg("selection.mode-set", "mode", mode.lower());
    }

    /**
     * Copies the WorldEdit selection into this plugin's selection, tagged with the player's
     * current world. A null area from the bridge fails with the worldedit-missing message.
     */
    private void importWorldEdit(CommandCtx ctx) {
        Player player = ctx.player();
        Area area = WorldEditBridge.selectionOf(player);
        if (area == null) {
            throw ctx.fail("selection.worldedit-missing");
        }
        core.selections().of(player).fromArea(player.getWorld().getName(), area);
        ctx.msg("selection.worldedit-loaded", "size-x", area.sizeX(), "size-y", area.sizeY(),
                "size-z", area.sizeZ(), "volume", TextUtil.number(area.volume()));
        flashSelection(player);
    }

    /**
     * Sends the same report as /rg sel with no argument, but without the size bar and preview
     * flash.
     */
    private void size(CommandCtx ctx) {
        Area area = selection(ctx);
        ctx.msg("selection.info", "world", core.selections().of(ctx.player()).world(),
                "min", area.min().toString(), "max", area.max().toString(),
                "volume", TextUtil.number(area.volume()));
    }

    /**
     * sign is +1 for expand and -1 for contract, and the typed amount (default 1) is multiplied by
     * it. For example, /rg contract 5 north calls expand(north, -5). A null result from the area
     * means the change would leave no valid area and is reported as too small.
     */
    private void resize(CommandCtx ctx, int sign) {
        Player player = ctx.player();
        Selection selection = core.selections().of(player);
        Area area = selection(ctx);

        // expand vert ignores any direction and stretches the selection from the world's minimum
        // height to its maximum height minus one. For a world spanning -64 up to 320, that gives y
        // -64 to 319.
        if (sign > 0 && "vert".equalsIgnoreCase(ctx.str(1, ""))) {
            World world = player.getWorld();
            Area result = area.withVertical(world.getMinHeight(), world.getMaxHeight() - 1);
            if (result == null) {
                throw ctx.fail("selection.too-small");
            }
            selection.setArea(result);
            ctx.msg("selection.vertical", "min-y", result.minY(), "max-y", result.maxY());
            flashSelection(player);
            return;
        }
        int amount = ctx.intOr(1, 1);
        // Without arg 2, or with "me", the direction is the one the player is facing. An
        // unparsable direction name fails with the text the player typed.
        Direction direction = ctx.has(2) && !"me".equalsIgnoreCase(ctx.str(2)) ? Direction.parse(ctx.str(2)) : Direction.facing(player.getLocation());
        if (direction == null) {
            throw ctx.fail("selection.invalid-direction", "direction", ctx.str(2));
        }
        Area result = area.expand(direction, amount * sign);
        if (result == null) {
            throw ctx.fail("selection.too-small");
        }
        selection.setArea(result);
        ctx.msg(sign > 0 ? "selection.expanded" : "selection.contracted",
                "amount", amount, "direction", direction.lower(),
                "size-x", result.sizeX(), "size-y", result.sizeY(), "size-z", result.sizeZ());
        flashSelection(player);
    }

    /**
     * Moves the whole selection without changing its size. Each axis is offset by the direction's
     * unit step times the amount, so amount 4 with a direction whose dy is 1 raises it four
     * blocks. Direction parsing matches resize, including me and the facing default.
     */
    private void shift(CommandCtx ctx) {
        Player player = ctx.player();
        Selection selection = core.selections().of(player);
        Area area = selection(ctx);
        int amount = ctx.intOr(1, 1);
        Direction direction = ctx.has(2) && !"me".equalsIgnoreCase(ctx.str(2)) ? Direction.parse(ctx.str(2)) : Direction.facing(player.getLocation());
        if (direction == null) {
            throw ctx.fail("selection.invalid-direction", "direction", ctx.str(2));
        }
        Area result = area.shift(direction.dx() * amount, direction.dy() * amount, direction.dz() * amount);
        selection.setArea(result);
        ctx.msg("selection.shifted", "amount", amount, "direction", direction.lower());
        flashSelection(player);
    }

    /**
     * Loads a region's own area and world into the player's selection, replacing what was there.
     * The selection can then be reshaped and written back with redefine.
     */
    private void select(CommandCtx ctx) {
        Player player = ctx.player();
        Region region = region(ctx, 1);
        core.selections().of(player).fromArea(region.world(), region.area());
        ctx.msg("selection.loaded", "region", region.id());
        flashSelection(player);
    }

    /**
     * Shows the size bar and a preview outline in the normal colour. It does nothing while the
     * selection cannot form an area, so callers can use it after any change without checking
     * first.
     */
    private void flashSelection(Player player) {
        Area area = core.selections().of(player).toArea();
        if (area == null) {
            return;
        }
        core.messages().send(player, "selection.size-bar",
                "size-x", area.sizeX(), "size-y", area.sizeY(),
                "size-z", area.sizeZ(), "volume", TextUtil.number(area.volume()));
        core.preview().flash(player, area, core.preview().normalColor());
    }

    // ------------------------------------------------------------------
    // creation

    private void define(CommandCtx ctx, boolean claim) {
        Player player = ctx.player();

        // -g as the name, accepted by define only, creates or fetches the world's global region
        // instead. No selection is needed and no further argument is read.
        if (!claim && "-g".equalsIgnoreCase(ctx.str(1, ""))) {
            RegionManager manager = manager(ctx);
            manager.globalOrCreate();
            ctx.msg("region.created-global", "world", manager.world());
            return;
        }
        String name = ctx.str(1);
        if (name == null) {
            throw ctx.fail("command.usage", "usage", claim ? "/rg claim <name>" : "/rg define <name>");
        }
        // The selection must be in the player's current world, because the region is created
        // there.
        Area area = selectionHere(ctx);

        // A null result ends the command here without any further message from this method.
        Region region = core.regions().create(player, player.getWorld(), name, area, player, claim);
        if (region == null) {
            return;
        }
        // Every argument after the name is added as an owner, with a g: prefix marking a group.
        // Entries that fail to resolve or are already present are skipped without a message,
        // unlike in membership. The manager is touched a second time only when such extra owners
        // were given.
        for (int i = 2; i < ctx.size(); i++) {
            addToDomain(region, ctx.str(i), true);
        }
        if (ctx.size() > 2) {
            manager(ctx).touch(region);
        }
        ctx.msg("region.created", "region", region.id(), "size-x", area.sizeX(),
                "size-y", area.sizeY(), "size-z", area.sizeZ(), "volume", TextUtil.number(area.volume()));
        // The new area flashes in the expand colour, which sets it apart from the normal selection
        // flash.
        core.preview().flash(player, area, core.preview().expandColor());
    }

    /**
     * Replaces a region's area with the player's current selection after the manage check. When
     * redefine returns false, this method adds no message.
     */
    private void redefine(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "redefine")) {
            return;
        }
        Area area = selectionHere(ctx);
        if (!core.regions().redefine(ctx.sender(), manager(ctx), region, area)) {
            return;
        }
        ctx.msg("region.redefined", "region", region.id(), "size-x", area.sizeX(),
                "size-y", area.sizeY(), "size-z", area.sizeZ());
    }

    /**
     * The global region cannot be renamed. The new name is normalised before validation, so the
     * check and the stored id use the same string. manager.has catches a taken name up front, and
     * a false from rename is reported the same way. Afterwards condition rules are rebuilt and
     * every session invalidated. History is written under the new id, with the old id as detail.
     */
    private void rename(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "rename")) {
            return;
        }
        if (region.isGlobal()) {
            throw ctx.fail("region.reserved-name", "region", region.id());
        }
        String newName = TextUtil.normalizeId(ctx.str(2));
        if (newName == null || !TextUtil.isValidRegionId(newName)) {
            throw ctx.fail("region.invalid-name");
        }
        RegionManager manager = manager(ctx);
        if (manager.has(newName)) {
            throw ctx.fail("region.exists", "region", newName);
        }
        String old = region.id();
        if (!manager.rename(region, newName)) {
            throw ctx.fail("region.exists", "region", newName);
        }
        core.conditions().rebuild(core.container());
        core.sessions().invalidateAll();
        core.history().record(ctx.sender(), manager.world(), newName, "rename", old);
        ctx.msg("region.renamed", "old", old, "new", newName);
    }

    /**
     * Deletion is two-step for players. Without -f anywhere after the region name, the command
     * only shows the flag count, owners plus members, and the confirming command. Senders that are
     * not players skip the confirmation. The global region can never be removed.
     */
    private void remove(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "remove")) {
            return;
        }
        if (region.isGlobal()) {
            throw ctx.fail("region.reserved-name", "region", region.id());
        }
        boolean force = ctx.rest(2).contains("-f") || !ctx.isPlayer();
        if (!force) {
            ctx.msg("region.delete-confirm", "region", region.id(),
                    "flags", region.flagCount(), "members", region.owners().size() + region.members().size());
            ctx.msg("common.confirm-with", "command", "/rg remove " + region.id() + " -f");
            return;
        }
        if (core.regions().delete(ctx.sender(), manager(ctx), region)) {
            ctx.msg("region.deleted", "region", region.id());
        }
    }

    /**
     * Replaces the destination's flags, flag groups, owners and members with the source's; its
     * area, priority and parent are left alone. The manage check is made on the destination under
     * the flag action.
     */
    private void copy(CommandCtx ctx) {
        Region from = region(ctx, 1);
        Region to = region(ctx, 2);
        if (!core.regions().requireManage(ctx.sender(), to, "flag")) {
            return;
        }
        // Clearing a region copied onto itself would empty it, and it already holds what it gets.
        if (from != to) {
            to.flags().clear();
            to.flags().putAll(from.flags());
            to.flagGroups().clear();
            to.flagGroups().putAll(from.flagGroups());
            to.owners().copyFrom(from.owners());
            to.members().copyFrom(from.members());
        }
        // Flag usage is rebuilt because the set of flags in use across regions may have changed
        // with the copy.
        manager(ctx).touch(to);
        core.usage().rebuild(core.container());
        core.sessions().invalidateAll();
        ctx.msg("region.copied", "from", from.id(), "to", to.id(),
                "flags", from.flagCount(), "members", from.owners().size() + from.members().size());
    }

    private void setPriority(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "priority")) {
            return;
        }
        Integer priority = ctx.integer(2);
        if (priority == null) {
            throw ctx.fail("command.usage", "usage", "/rg setpriority <region> <n>");
        }
        manager(ctx).setPriority(region, priority);
        core.sessions().invalidateAll();
        ctx.msg("region.priority-set", "region", region.id(), "priority", priority);
    }

    /**
     * Without a parent argument, the parent is cleared. A region cannot be its own parent, and
     * longer loops are refused when setParent returns false. For example, setting A's parent to B
     * fails when B's parent is already A.
     */
    private void setParent(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "parent")) {
            return;
        }
        RegionManager manager = manager(ctx);
        if (!ctx.has(2)) {
            manager.setParent(region, null);
            core.sessions().invalidateAll();
            ctx.msg("region.parent-cleared", "region", region.id());
            return;
        }
        Region parent = manager.get(ctx.str(2));
        if (parent == null) {
            throw ctx.fail("region.not-found", "region", ctx.str(2), "world", manager.world());
        }
        if (parent == region) {
            throw ctx.fail("region.parent-self");
        }
        if (!manager.setParent(region, parent)) {
            throw ctx.fail("region.parent-cycle");
        }
        core.sessions().invalidateAll();
        ctx.msg("region.parent-set", "region", region.id(), "parent", parent.id());
    }

    // ------------------------------------------------------------------
    // membership

    private void membership(CommandCtx ctx, boolean owner, boolean adding) {
        // Adds or removes each name after argument 1 in turn and reports each one. A name counts
        // as changed only when the domain reports a change. The manager is touched, sessions
        // invalidated and a single history entry written only if at least one change happened.
        // That entry's detail is the raw argument text. Adding a player who is already a member
        // together with a new group reports the player as present and adds only the group.
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, owner ? "owner" : "member")) {
            return;
        }
        if (!ctx.has(2)) {
            Sub sub = subs.get((adding ? "add" : "remove") + (owner ? "owner" : "member"));
            throw ctx.fail("command.usage", "usage", sub.usage());
        }
        int changed = 0;
        for (int i = 2; i < ctx.size(); i++) {
            String entry = ctx.str(i);
            boolean done = adding ? addToDomain(region, entry, owner) : removeFromDomain(region, entry, owner);
            if (done) {
                changed++;
                ctx.msg(owner
                                ? (adding ? "member.owner-added" : "member.owner-removed")
                                : (adding ? "member.member-added" : "member.member-removed"),
                        "name", entry, "region", region.id());
            } else {
                ctx.msg(adding ? "member.already" : "member.not-present", "name", entry);
            }
        }
        if (changed > 0) {
            manager(ctx).touch(region);
            core.sessions().invalidateAll();
            core.history().record(ctx.sender(), region.world(), region.id(),
                    (adding ? "add-" : "remove-") + (owner ? "owner" : "member"), ctx.rest(2));
        }
    }

    /**
     * Entries starting with g: in any case name a group, which is added with the text after the
     * prefix. Any other entry is resolved as a player and stored by UUID with a name. The server's
     * name is used when known, otherwise the typed text. Blank entries are refused. Returns
     * whether the domain changed.
     */
    private boolean addToDomain(Region region, String entry, boolean owner) {
        if (entry == null || entry.isBlank()) {
            return false;
        }
        Domain domain = owner ? region.owners() : region.members();
        if (entry.toLowerCase(Locale.ROOT).startsWith("g:")) {
            return domain.addGroup(entry.substring(2));
        }
        OfflinePlayer target = resolve(entry);
        if (target == null) {
            return false;
        }
        return domain.addPlayer(target.getUniqueId(),
                target.getName() == null ? entry : target.getName());
    }

    /**
     * Mirror of addToDomain. Players are removed by UUID, so the typed name only needs to resolve
     * to the same account, not match the stored name.
     */
    private boolean removeFromDomain(Region region, String entry, boolean owner) {
        if (entry == null || entry.isBlank()) {
            return false;
        }
        Domain domain = owner ? region.owners() : region.members();
        if (entry.toLowerCase(Locale.ROOT).startsWith("g:")) {
            return domain.removeGroup(entry.substring(2));
        }
        OfflinePlayer target = resolve(entry);
        if (target == null) {
            return false;
        }
        return domain.removePlayer(target.getUniqueId());
    }

    /**
     * Creator name for the info report. It is '-' when no creator is stored, and the first eight
     * characters of the UUID when the server knows no name for it.
     */
    private String authorName(Region region) {
        if (region.createdBy() == null) {
            return "-";
        }
        String name = Bukkit.getOfflinePlayer(region.createdBy()).getName();
        return name == null ? region.createdBy().toString().substring(0, 8) : name;
    }

    /**
     * Resolves typed text to a player. A UUID string is looked up directly. Otherwise the lookup
     * tries an exact online match, then the server's cached offline profile, and finally Bukkit's
     * plain name lookup.
     */
    private OfflinePlayer resolve(String name) {
        UUID uuid = TextUtil.parseUuid(name);
        if (uuid != null) {
            return Bukkit.getOfflinePlayer(uuid);
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached != null ? cached : Bukkit.getOfflinePlayer(name);
    }

    // ------------------------------------------------------------------
    // flags

    private void flag(CommandCtx ctx) {
        // Sets, clears or re-groups one flag. Everything after the flag name is read as one value,
        // so values may contain spaces.
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "flag")) {
            return;
        }
        String flagName = ctx.str(2);
        if (flagName == null) {
            throw ctx.fail("command.usage", "usage", "/rg flag <region> <flag> [value]");
        }
        Flag flag = FlagRegistry.get(flagName);
        if (flag == null) {
            throw ctx.fail("flag.unknown", "flag", flagName);
        }

        // the optional -g <group> suffix
        String rest = ctx.rest(3).trim();
        FlagGroup group = null;
        // The last '-g ' in the text marks the group: what follows is the group name and what
        // precedes it is the value. For 'deny -g abc' the marker sits at 5, the group text is
        // 'abc' and the value becomes 'deny'. A group name FlagGroup cannot parse fails the
        // command.
        int marker = rest.lastIndexOf("-g ");
        if (marker >= 0) {
            String groupName = rest.substring(marker + 3).trim();
            group = FlagGroup.parse(groupName);
            if (group == null) {
                throw ctx.fail("flag.unknown-group", "group", groupName);
            }
            rest = rest.substring(0, marker).trim();
        }

        // When only a group is given, the stored value stays and only its group changes. The
        // confirmation then shows the current value.
        if (rest.isEmpty() && group != null) {
            if (!core.regions().setFlagGroup(ctx.sender(), manager(ctx), region, flag, group)) {
                return;
            }
            ctx.msg("flag.set", "flag", flag.name(), "region", region.id(),
                    "value", flag.display(region.flag(flag)),
                    "group", core.messages().plain(core.messages().render(ctx.sender(),
                            "flag.set-group", "group", group.lower())));
            return;
        }
        // With neither value nor group, the flag is cleared by setting it to null.
        if (rest.isEmpty()) {
            if (!core.regions().setFlag(ctx.sender(), manager(ctx), region, flag, null)) {
                return;
            }
            ctx.msg("flag.cleared", "flag", flag.name(), "region", region.id());
            return;
        }

        // "here" for location flags, then flag-specific value adaptation
        if (flag.type() == FlagType.LOCATION && rest.equalsIgnoreCase("here") && ctx.isPlayer()) {
            // Location flags accept here, replaced with the sender's position formatted the way
            // the movement listener reads it. From a non-player sender, here passes on as ordinary
            // text.
            rest = MovementListener.formatLocation(ctx.player().getLocation());
        }
        // adaptValue rewrites the typed text by flag name before parsing.
        rest = Flags.adaptValue(flagName, rest);

        Object value;
        try {
            // A parse failure is reported with the value, the flag and a localised reason taken
            // from the exception.
            value = flag.parse(rest);
        } catch (IllegalArgumentException e) {
            throw ctx.fail("flag.invalid-value", "value", rest, "flag", flag.name(),
                    "expected", core.messages().reason(ctx.sender(), e));
        }
        if (!core.regions().setFlag(ctx.sender(), manager(ctx), region, flag, value)) {
            return;
        }
        // The group is applied only after the value is stored, and the group call's own result is
        // not checked.
        if (group != null) {
            core.regions().setFlagGroup(ctx.sender(), manager(ctx), region, flag, group);
        }
        ctx.msg("flag.set", "flag", flag.name(), "region", region.id(),
                "value", flag.display(value),
                "group", group == null ? "" : core.messages().plain(core.messages().render(ctx.sender(),
                        "flag.set-group", "group", group.lower())));
    }

    /**
     * Opens the flag category menu on the named region or the one the player stands in. No manage
     * check is made here.
     */
    private void flags(CommandCtx ctx) {
        Region region = region(ctx, 1);
        new FlagCategoryMenu(core, ctx.player(), manager(ctx), region).open();
    }

    /**
     * Prints what the registry knows about one flag. Texts are message keys built from the flag's
     * name, category and type, and the type key turns underscores into hyphens, so a type named
     * a_b reads flag-type.a-b. The values and aliases lines appear only when non-empty, and
     * dangerous flags get one more line.
     */
    private void flagInfo(CommandCtx ctx) {
        String name = ctx.str(1);
        if (name == null) {
            throw ctx.fail("command.usage", "usage", "/rg flaginfo <flag>");
        }
        Flag flag = FlagRegistry.get(name);
        if (flag == null) {
            throw ctx.fail("flag.unknown", "flag", name);
        }
        ctx.msg("flag.info-header", "flag", flag.name());
        ctx.msg("flag.info-desc", "desc", core.messages().text(ctx.sender(), "flag-desc." + flag.name()));
        ctx.msg("flag.info-category", "category", core.messages().text(ctx.sender(), "flag-category." + flag.category().lower()));
        ctx.msg("flag.info-type", "type", flag.type().lower(),
                "expected", core.messages().text(ctx.sender(), "flag-type." + flag.type().lower().replace('_', '-')));
        ctx.msg("flag.info-default", "value", flag.display(flag.defaultValue()));
        if (!flag.enumValues().isEmpty()) {
            ctx.msg("flag.info-values", "values", String.join(", ", flag.enumValues()));
        }
        if (!flag.aliases().isEmpty()) {
            ctx.msg("flag.info-aliases", "aliases", String.join(", ", flag.aliases()));
        }
        ctx.msg("flag.info-permission", "perm", flag.permissionNode());
        if (flag.isDangerous()) {
            ctx.msg("flag.info-dangerous");
        }
    }

    /**
     * Applies a preset's flags through the region service, which returns how many were set. The
     * preset's name is a text reference resolved for the sender.
     */
    private void preset(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "flag")) {
            return;
        }
        PresetService.Preset preset = core.presets().get(ctx.str(2, ""));
        if (preset == null) {
            throw ctx.fail("flag.preset-unknown", "preset", ctx.str(2, "?"));
        }
        int count = core.regions().applyPreset(ctx.sender(), manager(ctx), region, preset.flags());
        core.sessions().invalidateAll();
        ctx.msg("flag.preset-applied", "preset", core.messages().textRef(ctx.sender(), preset.name()),
                "region", region.id(), "count", count);
    }

    private void presets(CommandCtx ctx) {
        ctx.msg("flag.preset-header");
        for (PresetService.Preset preset : core.presets().all()) {
            ctx.msg("flag.preset-entry", "preset", preset.id(),
                    "desc", core.messages().textRef(ctx.sender(), preset.description()),
                    "count", preset.size());
        }
    }

    // ------------------------------------------------------------------
    // info

    private void info(CommandCtx ctx) {
        // Prints a region's report. Bounds are skipped for the GLOBAL area type. In the flag list,
        // names the registry does not know are left out. A flag whose group is ALL shows no group
        // suffix.
        Region region = region(ctx, 1);
        Area area = region.area();
        ctx.msg("info.header", "region", region.id());
        ctx.msg("info.type", "type", area.type().lower(), "world", region.world());
        if (area.type() != RegionType.GLOBAL) {
            ctx.msg("info.bounds", "min", area.min().toString(), "max", area.max().toString(),
                    "size-x", area.sizeX(), "size-y", area.sizeY(), "size-z", area.sizeZ(),
                    "volume", TextUtil.number(area.volume()));
        }
        ctx.msg("info.priority", "priority", region.priority(),
                "parent", region.parentId() == null ? "-" : region.parentId());
        ctx.msg("info.owners", "owners", region.owners().isEmpty() ? "-" : region.owners().toString());
        ctx.msg("info.members", "members", region.members().isEmpty() ? "-" : region.members().toString());
        ctx.msg("info.flags", "flags", region.flagCount());
        if (region.flags().isEmpty()) {
            ctx.msg("info.no-flags");
        } else {
            region.flags().forEach((name, value) -> {
                Flag flag = FlagRegistry.get(name);
                if (flag == null) {
                    return;
                }
                FlagGroup group = region.flagGroup(flag);
                ctx.msg("info.flag-entry", "flag", name, "value", flag.display(value),
                        "group", group == FlagGroup.ALL
                                ? ""
                                : core.messages().plain(core.messages().render(ctx.sender(),
                                        "info.flag-group", "group", group.lower())));
            });
        }
        ctx.msg("info.created", "date", TimeUtil.stamp(region.createdAt()),
                "author", authorName(region));
    }

    /**
     * Lists a world's regions sorted by id, ten per page. Argument 1 is taken as a world only when
     * such a world exists; otherwise the sender's world is used and the page is read from argument
     * 1. So /rg list 3 and /rg list world_nether 3 both work. With 23 regions, (23 + 9) / 10 gives
     * 3 pages; page 5 is clamped to 3 and indexes 20 to 22 are printed.
     */
    private void list(CommandCtx ctx) {
        World world = ctx.has(1) && Bukkit.getWorld(ctx.str(1)) != null
                ? Bukkit.getWorld(ctx.str(1)) : ctx.world();
        if (world == null) {
            throw ctx.fail("common.invalid-world", "world", ctx.str(1, "?"));
        }
        RegionManager manager = core.container().get(world);
        // A world without a manager lists as empty rather than having one created.
        List<Region> regions = manager == null ? List.of() : new ArrayList<>(manager.allWithGlobal());
        if (regions.isEmpty()) {
            ctx.msg("region.list-empty", "world", world.getName());
            return;
        }
        regions.sort(Comparator.comparing(Region::id));

        int page = Math.max(1, ctx.intOr(ctx.has(2) ? 2 : 1, 1));
        int perPage = 10;
        int pages = Math.max(1, (regions.size() + perPage - 1) / perPage);
        page = Math.min(page, pages);

        ctx.msg("region.list-header", "world", world.getName(), "page", page, "pages", pages);
        for (int i = (page - 1) * perPage; i < Math.min(regions.size(), page * perPage); i++) {
            Region region = regions.get(i);
            ctx.msg("region.list-entry", "region", region.id(), "priority", region.priority(),
                    "size-x", region.area().sizeX(), "size-y", region.area().sizeY(),
                    "size-z", region.area().sizeZ(),
                    "owners", region.owners().isEmpty() ? "-" : region.owners().toString());
        }
    }

    /**
     * Queries the regions at the player's exact location and numbers them from 1. When a player is
     * both owner and member, the role shown is owner.
     */
    private void here(CommandCtx ctx) {
        Player player = ctx.player();
        ApplicableRegionSet set = core.container().query(player.getLocation());
        if (set.isEmpty()) {
            ctx.msg("region.none-here");
            return;
        }
        ctx.msg("region.here-header", "count", set.size());
        int index = 1;
        for (Region region : set.regions()) {
            String role = region.isOwner(player, core.groups())
                    ? core.messages().text(player, "region.role-owner")
                    : region.isMember(player, core.groups())
                    ? core.messages().text(player, "region.role-member") : "";
            ctx.msg("region.here-entry", "n", index++, "region", region.id(),
                    "priority", region.priority(), "role", role);
        }
    }

    private void near(CommandCtx ctx) {
        Player player = ctx.player();
        // The radius defaults to 32 and is clamped to 1..512. The search box is a square column
        // around the player spanning the world's full height, so regions far above or below still
        // count.
        int radius = Math.max(1, Math.min(512, ctx.intOr(1, 32)));
        RegionManager manager = manager(ctx);
        BlockVec at = BlockVec.of(player.getLocation());
        Area box = new CuboidArea(at.x() - radius, player.getWorld().getMinHeight(), at.z() - radius,
                at.x() + radius, player.getWorld().getMaxHeight() - 1, at.z() + radius);
        List<Region> found = manager.overlapping(box);
        if (found.isEmpty()) {
            ctx.msg("region.near-empty");
            return;
        }
        ctx.msg("region.near-header", "radius", radius);
        int shown = 0;
        for (Region region : found) {
            // At most 40 regions are listed. With 55 found, the 41st pass prints that 15 more
            // exist and stops.
            if (++shown > 40) {
                ctx.msg("region.near-more", "count", found.size() - 40);
                break;
            }
            ctx.msg("region.list-entry", "region", region.id(), "priority", region.priority(),
                    "size-x", region.area().sizeX(), "size-y", region.area().sizeY(),
                    "size-z", region.area().sizeZ(),
                    "owners", region.owners().isEmpty() ? "-" : region.owners().toString());
        }
    }

    /**
     * Counts regions and volume owned by a named player or, without an argument, by the sender.
     * Naming anyone other than yourself needs the list-others node. A non-player sender that names
     * someone also needs it, since it has no UUID to match. A non-player sender without an
     * argument fails as unknown player '?'.
     */
    private void count(CommandCtx ctx) {
        OfflinePlayer target = ctx.has(1) ? resolve(ctx.str(1)) : ctx.playerOrNull();
        if (target == null) {
            throw ctx.fail("command.unknown-player", "name", ctx.str(1, "?"));
        }
        if (ctx.has(1) && !ctx.permission(Permissions.LIST_OTHERS)
                && (ctx.playerOrNull() == null || !target.getUniqueId().equals(ctx.player().getUniqueId()))) {
            throw ctx.fail("command.no-permission", "perm", Permissions.LIST_OTHERS);
        }
        ctx.msg("region.count", "player", target.getName() == null ? ctx.str(1, "?") : target.getName(),
                "regions", core.regions().ownedCount(target.getUniqueId()),
                "volume", TextUtil.number(core.regions().ownedVolume(target.getUniqueId())));
    }

    /**
     * Checks every unordered pair of the world's regions for intersecting areas and skips pairs
     * where one is the other's direct parent. The higher priority is named the winner, and a tie
     * goes to the earlier region in the list. At most 40 overlaps are printed; after that the
     * command stops without a note.
     */
    private void overlap(CommandCtx ctx) {
        World world = ctx.has(1) ? ctx.worldArg(1) : ctx.world();
        if (world == null) {
            throw ctx.fail("common.invalid-world", "world", "?");
        }
        RegionManager manager = core.container().get(world);
        if (manager == null) {
            ctx.msg("region.overlap-none", "world", world.getName());
            return;
        }
        List<Region> regions = new ArrayList<>(manager.all());
        int found = 0;
        long budget = 2_000_000L;
        ctx.msg("region.overlap-header", "world", world.getName());
        for (int i = 0; i < regions.size(); i++) {
            for (int j = i + 1; j < regions.size(); j++) {
                // The budget caps pair checks at 2,000,000. For example, 2,000 regions make
                // 1,999,000 pairs and are checked fully, while 2,001 regions make 2,001,000 and
                // stop partway. At that point the outer index reached is reported.
                if (--budget < 0) {
                    ctx.msg("region.overlap-partial", "checked", i);
                    return;
                }
                Region a = regions.get(i);
                Region b = regions.get(j);
                if (!a.area().intersects(b.area())) {
                    continue;
                }
                if (a.parent() == b || b.parent() == a) {
                    continue;
                }
                Region winner = a.priority() >= b.priority() ? a : b;
                ctx.msg("region.overlap-entry", "a", a.id(), "b", b.id(),
                        "winner", winner.id(), "priority", winner.priority());
                if (++found >= 40) {
                    return;
                }
            }
        }
        if (found == 0) {
            ctx.msg("region.overlap-none", "world", world.getName());
        }
    }

    private void teleport(CommandCtx ctx) {
        Player player = ctx.player();
        Region region = region(ctx, 1);
        // Allowed for owners of the region and for holders of the teleport-all or admin node.
        // Refusal always names the teleport-all node.
        if (!region.isOwner(player, core.groups())
                && !ctx.permission(Permissions.TELEPORT_ALL)
                && !ctx.permission(Permissions.ADMIN)) {
            throw ctx.fail("command.no-permission", "perm", Permissions.TELEPORT_ALL);
        }
        String raw = (String) region.flag(Flags.TELEPORT);
        Location target = raw == null ? null : MovementListener.parseLocation(raw);
        // A parsable TELEPORT flag is used as the destination as it stands. Without one, the
        // player is sent above the area's centre column instead.
        if (target != null) {
            teleportTo(player, region, target);
            return;
        }
        World world = Bukkit.getWorld(region.world());
        if (world == null) {
            throw ctx.fail("common.invalid-world", "world", region.world());
        }
        BlockVec centre = region.area().center();
        // The surface height is read inside the task given to onRegionThread for that column; the
        // location's y of 0 only names the place. The player lands one block above the highest
        // block, centred with +0.5 on x and z.
        core.scheduler().onRegionThread(new Location(world, centre.x(), 0, centre.z()), () -> {
            Location safe = new Location(world, centre.x() + 0.5,
                    world.getHighestBlockYAt(centre.x(), centre.z()) + 1.0, centre.z() + 0.5);
            teleportTo(player, region, safe);
        });
    }

    /**
     * Runs the asynchronous teleport on the player's entity scheduler and reacts only when the
     * future completes with true. A non-blank TELEPORT_MESSAGE replaces the default message. Text
     * starting with lang: is a message key, read from the part after that five-character prefix.
     * Anything else is parsed as user text, and both forms get player and region placeholders.
     */
    private void teleportTo(Player player, Region region, Location destination) {
        core.scheduler().entity(player, () ->
                player.teleportAsync(destination).thenAccept(moved -> {
                    if (!Boolean.TRUE.equals(moved)) {
                        return;
                    }
                    Object custom = region.flag(Flags.TELEPORT_MESSAGE);
                    if (custom instanceof String text && !text.isBlank()) {
                        player.sendMessage(text.startsWith("lang:")
                                ? core.messages().render(player, text.substring(5),
                                        "player", player.getName(), "region", region.id())
                                : core.messages().parseUserText(text,
                                        "player", player.getName(), "region", region.id()));
                        return;
                    }
                    core.messages().send(player, "region.teleported", "region", region.id());
                }));
    }

    /**
     * Toggles the outline preview. With no argument, a player already watching switches it off.
     * Otherwise a named region's area, or failing that the current selection, is watched under a
     * label in the player's current world.
     */
    private void show(CommandCtx ctx) {
        Player player = ctx.player();
        if (!core.preview().enabled()) {
            throw ctx.fail("preview.disabled");
        }
        if (core.preview().isWatching(player) && !ctx.has(1)) {
            core.preview().unwatch(player);
            ctx.msg("preview.off");
            return;
        }
        Area area;
        String label;
        if (ctx.has(1)) {
            Region region = region(ctx, 1);
            area = region.area();
            label = region.id();
        } else {
            area = selection(ctx);
            label = core.messages().text(player, "preview.selection-label");
        }
        core.preview().watch(player, player.getWorld().getName(), area,
                core.preview().normalColor(), label);
        ctx.msg("preview.on", "region", label);
    }

    // ------------------------------------------------------------------
    // GUI, commerce, lease, conditions, stats, rollback, history

    private void gui(CommandCtx ctx) {
        // With an argument, the region must exist, because region fails otherwise, and its menu
        // opens. Without one, the main menu opens, not the region underfoot.
        Player player = ctx.player();
        if (ctx.has(1)) {
            Region region = region(ctx, 1);
            new RegionMenu(core, player, manager(ctx), region).open();
            return;
        }
        new MainMenu(core, player).open();
    }

    /**
     * Opens the area editor on an existing region. It needs the same manage right as redefine and
     * refuses the global region.
     */
    private void edit(CommandCtx ctx) {
        Player player = ctx.player();
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "redefine")) {
            return;
        }
        if (region.isGlobal()) {
            throw ctx.fail("region.reserved-name", "region", region.id());
        }
        new AreaEditorMenu(core, player, EditTarget.of(core, region)).open();
        ctx.msg("editor.opened", "target", region.id());
    }

    /**
     * Buying and renting are decided by the lease service. Its result carries the message key and
     * placeholders to send, so success and every refusal are reported through the same call.
     */
    private void buy(CommandCtx ctx) {
        Region region = region(ctx, 1);
        LeaseService.Result result = core.lease().buy(ctx.player(), manager(ctx), region);
        ctx.msg(result.messageKey(), result.placeholders());
    }

    private void rent(CommandCtx ctx) {
        Region region = region(ctx, 1);
        LeaseService.Result result = core.lease().rent(ctx.player(), manager(ctx), region);
        ctx.msg(result.messageKey(), result.placeholders());
    }

    /**
     * Marks a region for sale. The price accepts a comma as decimal separator, so '12,5' becomes
     * 12.5. PRICE and BUYABLE are then written in that order, and the || stops at the first
     * refused write. The reply formats the price through the economy when one is available,
     * otherwise echoing the typed text.
     */
    private void sell(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "flag")) {
            return;
        }
        String raw = ctx.str(2);
        if (raw == null) {
            throw ctx.fail("command.usage", "usage", "/rg sell <region> <price>");
        }
        double price;
        try {
            price = Double.parseDouble(raw.replace(',', '.'));
        } catch (NumberFormatException e) {
            throw ctx.fail("common.invalid-number", "value", raw);
        }
        RegionManager manager = manager(ctx);
        if (!core.regions().setFlag(ctx.sender(), manager, region, Flags.PRICE, price)
                || !core.regions().setFlag(ctx.sender(), manager, region, Flags.BUYABLE, Boolean.TRUE)) {
            return;
        }
        ctx.msg("region.sell-done", "region", region.id(),
                "price", core.economy().available() ? core.economy().format(price) : raw);
    }

    /**
     * Clears only BUYABLE; the stored price stays on the region.
     */
    private void unsell(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "flag")) {
            return;
        }
        if (!core.regions().setFlag(ctx.sender(), manager(ctx), region, Flags.BUYABLE, null)) {
            return;
        }
        ctx.msg("region.sell-stopped", "region", region.id());
    }

    /**
     * Uses the same price parsing as sell. The period defaults to 7d and must parse as a duration,
     * but it is stored as the typed text, and a bad period is reported with the invalid-number
     * message. The reply reuses sell-done with 'price / period', for example '10 / 7d'.
     */
    private void setRent(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "flag")) {
            return;
        }
        String rawPrice = ctx.str(2);
        String rawPeriod = ctx.str(3, "7d");
        if (rawPrice == null) {
            throw ctx.fail("command.usage", "usage", "/rg setrent <region> <price> <period>");
        }
        double price;
        try {
            price = Double.parseDouble(rawPrice.replace(',', '.'));
        } catch (NumberFormatException e) {
            throw ctx.fail("common.invalid-number", "value", rawPrice);
        }
        if (TimeUtil.parse(rawPeriod) == null) {
            throw ctx.fail("common.invalid-number", "value", rawPeriod);
        }
        RegionManager manager = manager(ctx);
        if (!core.regions().setFlag(ctx.sender(), manager, region, Flags.RENT_PRICE, price)
                || !core.regions().setFlag(ctx.sender(), manager, region, Flags.RENT_PERIOD, rawPeriod)) {
            return;
        }
        ctx.msg("region.sell-done", "region", region.id(),
                "price", (core.economy().available() ? core.economy().format(price) : rawPrice)
                        + " / " + rawPeriod);
    }

    /**
     * Sets or clears a region's expiry time in epoch milliseconds. never or 0 stores 0 and writes
     * no history. A duration such as 2d stores now plus 172,800,000 ms and records a lease entry.
     * Any other zero-length duration fails.
     */
    private void lease(CommandCtx ctx) {
        Region region = region(ctx, 1);
        String raw = ctx.str(2, "never");
        if (raw.equalsIgnoreCase("never") || raw.equals("0")) {
            region.expiresAt(0);
            manager(ctx).touch(region);
            ctx.msg("region.lease-cleared", "region", region.id());
            return;
        }
        Duration duration = TimeUtil.parse(raw);
        if (duration == null || duration.isZero()) {
            throw ctx.fail("common.invalid-number", "value", raw);
        }
        region.expiresAt(System.currentTimeMillis() + duration.toMillis());
        manager(ctx).touch(region);
        core.history().record(ctx.sender(), region.world(), region.id(), "lease", raw);
        ctx.msg("region.lease-set", "region", region.id(), "date", TimeUtil.stamp(region.expiresAt()));
    }

    /**
     * Routes to add, remove or clear; anything else, including no action, lists the rules. remove
     * takes a 1-based index from argument 3, checks it against the list size, then removes index
     * minus 1. clear also replaces the region's active condition map with an empty one.
     */
    private void condition(CommandCtx ctx) {
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "flag")) {
            return;
        }
        String mode = ctx.str(2, "list").toLowerCase(Locale.ROOT);
        switch (mode) {
            case "add" -> conditionAdd(ctx, region);
            case "remove", "rimuovi", "del" -> {
                Integer index = ctx.integer(3);
                if (index == null || index < 1 || index > region.conditions().size()) {
                    throw ctx.fail("condition.unknown-index", "n", ctx.str(3, "?"));
                }
                ConditionRule removed = region.conditions().remove(index - 1);
                afterConditionChange(ctx, region);
                ctx.msg("condition.removed", "rule", removed.describe());
            }
            case "clear", "azzera" -> {
                int count = region.conditions().size();
                region.conditions().clear();
                region.activeConditions(Map.of());
                afterConditionChange(ctx, region);
                ctx.msg("condition.cleared", "count", count);
            }
            default -> {
                if (region.conditions().isEmpty()) {
                    ctx.msg("condition.empty", "region", region.id());
                    return;
                }
                ctx.msg("condition.header", "region", region.id());
                int index = 1;
                // A rule shows as active when the region's active-condition map is non-empty and
                // holds every flag name the rule sets. For example, a rule setting pvp is active
                // while pvp is a key there.
                for (ConditionRule rule : region.conditions()) {
                    boolean active = !region.activeConditions().isEmpty()
                            && region.activeConditions().keySet().containsAll(rule.flags().keySet());
                    ctx.msg("condition.entry", "n", index++, "rule", rule.describe(),
                            "state", core.messages().text(ctx.sender(),
                                    active ? "condition.state-active" : "condition.state-idle"));
                }
            }
        }
    }

    /**
     * Builds one rule from argument 3 (flag), argument 4 (value) and the text after them, dropping
     * a leading when or quando. So /rg condition spawn add pvp deny when X parses X with the map
     * {pvp=deny}. An IllegalArgumentException anywhere in the try becomes a condition.invalid
     * failure. mayWriteRule can refuse before the rule is stored.
     */
    private void conditionAdd(CommandCtx ctx, Region region) {
        String flagName = ctx.str(3);
        String value = ctx.str(4);
        if (flagName == null || value == null) {
            throw ctx.fail("command.usage", "usage",
                    "/rg condition <region> add <flag> <value> when <condition>");
        }
        String rest = ctx.rest(5).trim();
        if (rest.toLowerCase(Locale.ROOT).startsWith("when ")) {
            rest = rest.substring("when ".length()).trim();
        } else if (rest.toLowerCase(Locale.ROOT).startsWith("quando ")) {
            rest = rest.substring("quando ".length()).trim();
        }
        if (rest.isEmpty()) {
            throw ctx.fail("command.usage", "usage",
                    "/rg condition <region> add <flag> <value> when <condition>");
        }
        try {
            ConditionRule rule = ConditionRule.of(rest, Map.of(flagName, value));
            if (!core.regions().mayWriteRule(ctx.sender(), rule)) {
                return;
            }
            region.conditions().add(rule);
            afterConditionChange(ctx, region);
            ctx.msg("condition.added", "rule", rule.describe());
        } catch (IllegalArgumentException e) {
            throw ctx.fail("condition.invalid", "reason", core.messages().reason(ctx.sender(), e));
        }
    }

    /**
     * This is the shared tail of every condition change. It marks the region changed, rebuilds
     * condition rules and flag usage across all worlds, then invalidates sessions after both
     * rebuilds.
     */
    private void afterConditionChange(CommandCtx ctx, Region region) {
        manager(ctx).touch(region);
        core.conditions().rebuild(core.container());
        core.usage().rebuild(core.container());
        core.sessions().invalidateAll();
    }

    /**
     * A non-player sender without an argument gets the top 10 regions. Everyone else gets one
     * region's figures, named or underfoot. Times are kept in seconds and multiplied by 1000 for
     * formatting, so 90 seconds is formatted from 90,000 ms.
     */
    private void stats(CommandCtx ctx) {
        if (!core.stats().enabled()) {
            throw ctx.fail("stats.disabled");
        }
        if (!ctx.has(1) && !ctx.isPlayer()) {
            ctx.msg("stats.top-header");
            for (Map.Entry<String, StatsService.Stats> entry : core.stats().top(10)) {
                ctx.msg("stats.top-entry", "region", entry.getKey(),
                        "time", TimeUtil.formatMillis(entry.getValue().seconds() * 1000L),
                        "entries", entry.getValue().entries());
            }
            return;
        }
        Region region = region(ctx, 1);
        StatsService.Stats stats = core.stats().peek(region);
        if (stats == null) {
            ctx.msg("stats.empty", "region", region.id());
            return;
        }
        ctx.msg("stats.header", "region", region.id());
        ctx.msg("stats.entries", "entries", stats.entries(), "visitors", stats.visitors());
        ctx.msg("stats.time", "time", TimeUtil.formatMillis(stats.seconds() * 1000L));
        ctx.msg("stats.blocks", "placed", stats.placed(), "broken", stats.broken());
        ctx.msg("stats.last", "date", TimeUtil.stamp(stats.lastSeen()));
    }

    /**
     * Rolls back in two steps: the first command only shows how many changes would be undone and
     * offers buttons; a second one with {@code -f} runs it.
     */
    private void rollback(CommandCtx ctx) {
        if (!core.blockLog().enabled()) {
            throw ctx.fail("rollback.disabled");
        }
        Region region = region(ctx, 1);
        if (!core.regions().requireManage(ctx.sender(), region, "redefine")) {
            return;
        }
        // The flags are looked for anywhere in the arguments after the region name. "-cancel" is
        // checked first and ends the command before any duration is parsed.
        String tail = ctx.rest(2);
        if (tail.contains("-cancel")) {
            ctx.msg("rollback.cancelled");
            return;
        }
        boolean forced = tail.contains("-f");
        Duration duration = TimeUtil.parse(ctx.str(2, "1h"));
        if (duration == null || duration.isZero()) {
            throw ctx.fail("common.invalid-number", "value", ctx.str(2, "?"));
        }
        UUID actor = null;
        String actorName = "";
        // Argument 3 names a player unless it starts with '-'. So '/rg rollback spawn 2h -f'
        // undoes everyone's changes, while '/rg rollback spawn 2h Name -f' undoes only that
        // player's. actorName keeps the typed spelling for the confirm button.
        if (ctx.has(3) && !ctx.str(3).startsWith("-")) {
            OfflinePlayer target = resolve(ctx.str(3));
            if (target == null) {
                throw ctx.fail("command.unknown-player", "name", ctx.str(3));
            }
            actor = target.getUniqueId();
            actorName = ctx.str(3);
        }
        // since is the window's start in epoch milliseconds; with 1h it is now minus 3,600,000.
        long since = System.currentTimeMillis() - duration.toMillis();
        // The preview only collects matching entries to count them; nothing changes until the
        // forced run.
        List<BlockLogService.Entry> preview = core.blockLog().collect(region, since, actor);
        if (preview.isEmpty()) {
            explainNothing(ctx, region, actor, actorName, since, duration.toMillis());
            return;
        }
        if (!forced) {
            ctx.msg("rollback.confirm", "region", region.id(), "count", preview.size(),
                    "time", TimeUtil.formatMillis(duration.toMillis()));
            // The yes button repeats the same duration and player with -f appended. The no button
            // runs the -cancel form, which only prints a cancel message.
            buttons(ctx, "/rg rollback " + region.id() + " " + ctx.str(2, "1h")
                            + (actorName.isEmpty() ? "" : " " + actorName) + " -f",
                    "/rg rollback " + region.id() + " -cancel");
            return;
        }
        // actor is reassigned above, so a final copy is taken for the scheduled lambda.
        UUID finalActor = actor;
        // on Folia the rollback runs chunk by chunk; elsewhere in one pass on the region's thread
        Consumer<BlockLogService.Result> report = result -> {
            // report answers the original sender with restored and skipped counts, adds a line
            // when remaining is positive, and records a history entry with the restored count.
            core.messages().send(ctx.sender(), "rollback.done",
                    "region", region.id(), "restored", result.restored(), "skipped", result.skipped());
            if (result.remaining() > 0) {
                core.messages().send(ctx.sender(), "rollback.remaining", "count", result.remaining());
            }
            core.history().record(ctx.sender(), region.world(), region.id(), "rollback",
                    core.messages().text(null, "admin.history-rollback", "count", result.restored()));
        };
        if (core.scheduler().isFolia()) {
            core.blockLog().rollbackByChunk(region, since, finalActor, report);
            return;
        }
        // Outside Folia, the whole rollback runs as one task scheduled at the region's centre in
        // its world, and its result goes to report.
        core.scheduler().region(new Location(Bukkit.getWorld(region.world()),
                region.area().center().x(), region.area().center().y(), region.area().center().z()),
                () -> report.accept(core.blockLog().rollback(region, since, finalActor)));
    }

    /**
     * Explains an empty rollback: either others edited within the window while the given player did
     * not, or how old the newest logged change is, with a wider command to try.
     */
    private void explainNothing(CommandCtx ctx, Region region, UUID actor, String actorName,
                                long since, long windowMillis) {
        // Called after an empty preview. With a player filter, an unfiltered collect over the same
        // window shows whether other players did change blocks; if so, only that is said.
        ctx.msg("rollback.nothing", "region", region.id(), "time", TimeUtil.formatMillis(windowMillis));
        // other players did edit within the window
        if (actor != null && !core.blockLog().collect(region, since, null).isEmpty()) {
            ctx.msg("rollback.nothing-by-player", "player", actorName);
            return;
        }
        // Otherwise the region's whole log is scanned for the newest entry, and its age and the
        // entry count are reported. A clickable suggestion follows with a window from windowFor;
        // for example, a newest change 5 hours 20 minutes old suggests 6h. An empty log ends after
        // the first line.
        List<BlockLogService.Entry> all = core.blockLog().collect(region, 0, null);
        if (all.isEmpty()) {
            return;
        }
        long newest = Long.MIN_VALUE;
        for (BlockLogService.Entry entry : all) {
            newest = Math.max(newest, entry.at());
        }
        long age = System.currentTimeMillis() - newest;
        ctx.msg("rollback.nothing-older", "count", all.size(), "age", TimeUtil.formatMillis(age));
        String wider = "/rg rollback " + region.id() + " " + windowFor(age);
        ctx.raw("<gray>  " + label(ctx, "rollback.nothing-hint")
                + " <white><click:suggest_command:'" + wider + "'>" + wider + "</click></white>");
    }

    /** A rollback window covering the given age, rounded up to whole hours or days. */
    private static String windowFor(long ageMillis) {
        // Counts whole hours of the age, truncated. Under one hour gives 1h, and under a day adds
        // one hour, so 5 h 20 min gives 6h. Beyond that it gives whole days plus one, so 30 hours
        // gives 2d and 40 days gives 41d.
        long hours = ageMillis / 3_600_000L;
        if (hours < 1) {
            return "1h";
        }
        if (hours < 24) {
            return (hours + 1) + "h";
        }
        long days = hours / 24;
        if (days < 30) {
            return (days + 1) + "d";
        }
        return (days + 1) + "d";
    }

    /** Sends clickable yes/no buttons that run the given commands. */
    private void buttons(CommandCtx ctx, String yesCommand, String noCommand) {
        // Yes is shown in green and no in red, separated by spaces. Clicking either one runs its
        // command for the sender.
        ctx.raw("<green><click:run_command:'" + yesCommand + "'>"
                + label(ctx, "common.button-yes") + "</click></green>"
                + "<dark_gray>   <red><click:run_command:'" + noCommand + "'>"
                + label(ctx, "common.button-no") + "</click></red>");
    }

    /**
     * Localised text for the sender, returned as a string so it can be embedded in raw markup or
     * passed as a placeholder.
     */
    private String label(CommandCtx ctx, String key, Object... placeholders) {
        return core.messages().text(ctx.sender(), key, placeholders);
    }

    /**
     * Shows the latest logged block changes in a region and how far back the log reaches.
     */
    private void inspect(CommandCtx ctx) {
        if (!core.blockLog().enabled()) {
            throw ctx.fail("rollback.disabled");
        }
        Region region = region(ctx, 1);
        // recent is asked for 12 entries to display. The full collect from time 0 is used only for
        // the total count and the oldest timestamp.
        List<BlockLogService.Entry> entries = core.blockLog().recent(region, 12);
        if (entries.isEmpty()) {
            // With nothing logged, the empty-rollback line is shown with the log's keep time as
            // the window.
            ctx.msg("rollback.nothing", "region", region.id(),
                    "time", TimeUtil.formatMillis(core.blockLog().keepMillis()));
            return;
        }
        long oldest = Long.MAX_VALUE;
        List<BlockLogService.Entry> all = core.blockLog().collect(region, 0, null);
        for (BlockLogService.Entry entry : all) {
            oldest = Math.min(oldest, entry.at());
        }
        ctx.msg("rollback.inspect-header", "region", region.id());
        for (BlockLogService.Entry entry : entries) {
            ctx.raw("<gray> <white><d></white> <dark_gray>| <aqua><who></aqua> <dark_gray>| "
                            + "<gray><x>,<y>,<z> <dark_gray>| <gray><before> <dark_gray>-> "
                            + "<gray><after>",
                    "d", TimeUtil.stamp(entry.at()), "who", entry.actorName(),
                    "x", entry.x(), "y", entry.y(), "z", entry.z(),
                    "before", shortData(entry.before()), "after", shortData(entry.after()));
        }
        // span is the age of the oldest logged change, and the suggested command covers it. For
        // example, an oldest entry 74 hours back is 3 whole days and suggests 4d.
        long span = System.currentTimeMillis() - oldest;
        ctx.msg("rollback.inspect-footer", "shown", entries.size(), "count", all.size(),
                "age", TimeUtil.formatMillis(span));
        String wide = "/rg rollback " + region.id() + " " + windowFor(span);
        ctx.raw("<gray>  " + label(ctx, "rollback.inspect-hint")
                + " <white><click:suggest_command:'" + wide + "'>" + wide + "</click></white>");
    }

    /** Strips block states and the {@code minecraft:} namespace from block data. */
    private static String shortData(String blockData) {
        // 'minecraft:oak_stairs[facing=north]' becomes 'oak_stairs', and null prints '?'. A '[' at
        // index 0 is not treated as a state block, so such text stays whole.
        if (blockData == null) {
            return "?";
        }
        int bracket = blockData.indexOf('[');
        String name = bracket > 0 ? blockData.substring(0, bracket) : blockData;
        return name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
    }

    /**
     * Toggles protection bypass. Naming a player needs the admin node and an online target. The
     * sender gets the new state in their own language, and the target gets their own on or off
     * message.
     */
    private void bypass(CommandCtx ctx) {
        if (ctx.has(1)) {
            if (!ctx.permission(Permissions.ADMIN)) {
                throw ctx.fail("command.no-permission", "perm", Permissions.ADMIN);
            }
            Player target = ctx.onlinePlayer(1);
            boolean on = core.sessions().toggleBypass(target);
            ctx.msg("protection.bypass-other", "player", target.getName(),
                    "state", core.messages().text(ctx.sender(),
                            on ? "protection.bypass-state-on" : "protection.bypass-state-off"));
            core.messages().send(target, on ? "protection.bypass-on" : "protection.bypass-off");
            return;
        }
        Player player = ctx.player();
        boolean on = core.sessions().toggleBypass(player);
        ctx.msg(on ? "protection.bypass-on" : "protection.bypass-off");
    }

    /**
     * Undoes the player's most recent recorded change. history.undo returns the affected region
     * id, or null when there is nothing to undo. The localised label passed in is rendered with no
     * sender.
     */
    private void undo(CommandCtx ctx) {
        Player player = ctx.player();
        String region = core.history().undo(player, core.container(),
                core.messages().text(null, "admin.history-undo"));
        if (region == null) {
            ctx.msg("admin.undo-empty");
            return;
        }
        core.sessions().invalidateAll();
        ctx.msg("admin.undo-done", "region", region);
    }

    /**
     * Shows at most 15 entries, in the order history returns them. An action with no message key
     * of its own prints its raw name; for example, rename shows 'rename' when
     * admin.history-action-rename is missing.
     */
    private void history(CommandCtx ctx) {
        Region region = region(ctx, 1);
        List<RegionHistory.Entry> entries = core.history().of(region.world(), region.id());
        if (entries.isEmpty()) {
            ctx.msg("admin.history-empty", "region", region.id());
            return;
        }
        ctx.msg("admin.history-header", "region", region.id());
        int shown = 0;
        for (RegionHistory.Entry entry : entries) {
            if (shown++ >= 15) {
                break;
            }
            ctx.msg("admin.history-entry", "date", TimeUtil.stamp(entry.at()),
                    "action", core.messages().textOr(ctx.sender(),
                            "admin.history-action-" + entry.action(), entry.action()),
                    "author", entry.actor(), "detail", entry.detail());
        }
    }

    // ------------------------------------------------------------------
    // administration

    private void reload(CommandCtx ctx) {
        // Configs are read before applyConfig uses them, and messages, presets and the blacklist
        // follow. Condition rules are then rebuilt against the current regions, and the dynmap
        // link reconnects and redraws. Background tasks restart only when the plugin is a
        // ShadowRegionsPlugin. Config problems go to the log, not the sender; the reply gives
        // elapsed milliseconds and the counts of languages, menu files and presets.
        long start = System.currentTimeMillis();
        core.configs().load();
        core.applyConfig();
        core.messages().load();
        core.presets().load();
        core.blacklist().load();
        core.conditions().rebuild(core.container());
        core.dynmap().connect();
        core.dynmap().refresh();
        if (core.plugin() instanceof ShadowRegionsPlugin plugin) {
            plugin.restartTasks();
        }
        for (String problem : core.configs().problems()) {
            core.logger().warning(problem);
        }
        ctx.msg("admin.reloaded", "ms", System.currentTimeMillis() - start,
                "langs", core.messages().languages().size(),
                "menus", core.configs().allIn("menus/").size(),
                "presets", core.presets().size());
    }

    /**
     * Flushes queued changes off the main thread. queued is sampled before the task, so the reply
     * states how many changes were pending at the request. history.yml in the data folder is
     * written whether or not the flush succeeded.
     */
    private void save(CommandCtx ctx) {
        if (!core.storage().hasPending()) {
            ctx.msg("admin.save-nothing");
            return;
        }
        long start = System.currentTimeMillis();
        int queued = core.storage().queued();
        core.scheduler().async(() -> {
            // A flush that wrote nothing and left the changes queued failed (the log has each world).
            boolean failed = core.storage().flush(core.container()) == 0 && core.storage().hasPending();
            core.history().save(new File(core.storage().dataFolder(), "history.yml"));
            if (failed) {
                core.messages().send(ctx.sender(), "admin.save-failed", "error", String.valueOf(core.storage().lastError()));
                return;
            }
            core.messages().send(ctx.sender(), "admin.saved", "count", queued,
                    "ms", System.currentTimeMillis() - start);
        });
    }

    /**
     * Prints one line per subsystem, and disabled parts show the localised disabled text instead
     * of a count. Query average has two decimals and cache hit rate one, formatted with
     * Locale.ROOT so the decimal separator is a point.
     */
    private void status(CommandCtx ctx) {
        String off = label(ctx, "common.disabled");
        ctx.msg("admin.status-header", "version", core.version());
        ctx.msg("admin.status-storage", "backend", backendName(ctx),
                "queued", core.storage().queued());
        ctx.msg("admin.status-regions", "regions", core.container().totalRegions(),
                "worlds", core.container().managers().size());
        ctx.msg("admin.status-flags", "used", core.usage().usedCount(), "total", core.usage().totalCount());
        ctx.msg("admin.status-queries",
                "queries", TextUtil.number(core.container().queries()),
                "average", String.format(Locale.ROOT, "%.2f", core.container().averageQueryMicros()),
                "cache", String.format(Locale.ROOT, "%.1f", core.container().cacheHitRate()));
        ctx.msg("admin.status-sessions", "sessions", core.sessions().count(),
                "previews", core.preview().watchers());
        ctx.msg("admin.status-groups", "source",
                core.groups().hasPermissionPlugin()
                        ? core.groups().source()
                        : label(ctx, "admin.status-bukkit-permissions"));
        ctx.msg("admin.status-economy", "source",
                core.economy().available() ? core.economy().source() : label(ctx, "admin.status-absent"));
        String yes = label(ctx, "admin.status-installed");
        String no = label(ctx, "admin.status-missing");
        StringBuilder suite = new StringBuilder();
        // Installed suite plugins are joined with commas, each name followed by the localised
        // installed or missing word.
        core.suite().installed().forEach((name, present) -> {
            if (!suite.isEmpty()) {
                suite.append(", ");
            }
            suite.append(name).append(' ').append(present ? yes : no);
        });
        ctx.msg("admin.status-suite", "plugins", suite.toString());
        ctx.msg("admin.status-integrations", "placeholders",
                core.messages().textOr(ctx.sender(), "admin.status-" + core.placeholderStatus(),
                        core.placeholderStatus()),
                "dynmap", dynmapStatus(ctx));
        ctx.msg("admin.status-conditions", "rules", core.conditions().ruleCount(),
                "active", core.conditions().activeCount());
        ctx.msg("admin.status-blacklist", "blacklist",
                core.blacklist().enabled() ? label(ctx, "admin.status-rules", "count", core.blacklist().ruleCount()) : off);
        ctx.msg("admin.status-logs", "stats",
                core.stats().enabled() ? label(ctx, "admin.status-tracked", "count", core.stats().trackedRegions()) : off,
                "blocklog", core.blockLog().enabled() ? label(ctx, "admin.status-entries", "count", core.blockLog().size()) : off);
        ctx.msg("admin.status-startup", "ms", core.startupMillis());
        ctx.msg("admin.status-footer");
    }

    /**
     * Disabled takes precedence over absent. Only an enabled and available dynmap link reports how
     * many areas it has drawn.
     */
    private String dynmapStatus(CommandCtx ctx) {
        if (!core.dynmap().enabled()) {
            return label(ctx, "common.disabled");
        }
        if (!core.dynmap().available()) {
            return label(ctx, "admin.status-absent");
        }
        return label(ctx, "admin.status-areas", "count", core.dynmap().drawn());
    }

    /**
     * Returns the backend description, or the localised none text when storage has no backend.
     */
    private String backendName(CommandCtx ctx) {
        return core.storage().hasBackend()
                ? core.storage().describe() : label(ctx, "common.none");
    }

    /**
     * status is the default action. migrate asks for confirmation, naming the current and the
     * other mode, until -f follows. It then migrates off the main thread; any exception is caught
     * and its message sent back, or 'null' when it has none.
     */
    private void storage(CommandCtx ctx) {
        String mode = ctx.str(1, "status").toLowerCase(Locale.ROOT);
        if (mode.equals("migrate")) {
            if (!ctx.rest(2).contains("-f")) {
                ctx.msg("admin.storage-migrate-confirm",
                        "from", core.storage().mode().name(), "to", core.storage().otherModeName());
                ctx.msg("common.confirm-with", "command", "/rg storage migrate -f");
                return;
            }
            core.scheduler().async(() -> {
                try {
                    int count = core.storage().migrate(core.configs().main(), core.container());
                    core.messages().send(ctx.sender(), "admin.storage-migrated",
                            "count", count, "to", core.storage().otherModeName());
                } catch (Exception e) {
                    core.messages().send(ctx.sender(), "admin.storage-migrate-failed",
                            "error", String.valueOf(e.getMessage()));
                }
            });
            return;
        }
        ctx.msg("admin.storage-status", "backend", backendName(ctx),
                "queued", core.storage().queued(), "regions", core.container().totalRegions());
    }

    /**
     * Each invocation gets a new ImportRunner, which receives the whole context.
     */
    private void importCommand(CommandCtx ctx) {
        new ImportRunner(core).run(ctx);
    }

    private void debug(CommandCtx ctx) {
        String what = ctx.str(1, "flags").toLowerCase(Locale.ROOT);
        // Any argument starting with i prints per-world index statistics. Anything else, including
        // no argument, prints the flag usage report.
        if (what.startsWith("i")) {
            for (RegionManager manager : core.container().managers()) {
                ctx.msg("admin.debug-index", "world", manager.world(),
                        "regions", manager.size(), "buckets", manager.index().bucketCount(),
                        "large", manager.index().largeCount());
            }
            return;
        }
        ctx.msg("admin.debug-flags", "used", core.usage().usedCount(), "total", core.usage().totalCount());
        for (String line : core.usage().report()) {
            ctx.msg("admin.debug-flag-entry", "line", line);
        }
    }

    /**
     * Lists the sub-commands the sender may use, in registration order, with entries lacking a
     * permission always shown. Each usage has its '/rg ' prefix cut off, and its description key
     * is rendered and then flattened to plain text.
     */
    private void help(CommandCtx ctx) {
        ctx.msg("command.help-header");
        for (Sub sub : subs.values()) {
            if (sub.permission() != null && !ctx.permission(sub.permission())) {
                continue;
            }
            ctx.msg("command.help-line", "cmd", sub.usage().substring("/rg ".length()),
                    "desc", core.messages().plain(core.messages().render(ctx.sender(), sub.description())));
        }
        ctx.msg("command.help-footer");
    }
}
