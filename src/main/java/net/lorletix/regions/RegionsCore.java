/*
 * Builds every service once, in the constructor, and hands each of them the values and shared
 * helpers they need, many by passing this core object itself. It also holds settings read from the
 * main config file. applyConfig copies those settings into this core's fields and into the
 * configure methods of several services. Until applyConfig runs, those settings keep the defaults
 * written on their fields. Services read shared state back through the accessor methods below.
 * placeholderStatus and startupMillis are set only through their setters, from outside this class.
 */
package net.lorletix.regions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import net.lorletix.regions.blacklist.BlacklistService;
import net.lorletix.regions.condition.ConditionService;
import net.lorletix.regions.core.config.ConfigFile;
import net.lorletix.regions.core.config.ConfigService;
import net.lorletix.regions.core.diag.ErrorReporter;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.gui.TextInput;
import net.lorletix.regions.core.task.Scheduler;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.flag.FlagUsageIndex;
import net.lorletix.regions.flag.PresetService;
import net.lorletix.regions.integration.DynmapBridge;
import net.lorletix.regions.integration.EconomyBridge;
import net.lorletix.regions.integration.GroupBridge;
import net.lorletix.regions.integration.SuiteBridge;
import net.lorletix.regions.lease.LeaseService;
import net.lorletix.regions.listener.Protect;
import net.lorletix.regions.region.ChunkKeeper;
import net.lorletix.regions.region.RegionContainer;
import net.lorletix.regions.region.RegionHistory;
import net.lorletix.regions.region.RegionService;
import net.lorletix.regions.rollback.BlockLogService;
import net.lorletix.regions.select.PreviewService;
import net.lorletix.regions.select.SelectionService;
import net.lorletix.regions.session.SessionManager;
import net.lorletix.regions.stats.StatsService;
import net.lorletix.regions.storage.StorageService;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.EventPriority;
import org.bukkit.plugin.Plugin;

/**
 * Shared dependencies and reloadable config-derived values, passed to
 * every service.
 */
public final class RegionsCore {

	private final Plugin plugin;
	private final Logger logger;
	private final ConfigService configs;
	private final MessageService messages;
	private final Scheduler scheduler;
	private final ErrorReporter errors;

	private final StorageService storage;
	/** Usage counter for flags. */
	private final FlagUsageIndex usage = new FlagUsageIndex();

	private final RegionContainer container;
	private final RegionHistory history = new RegionHistory();
	private final SessionManager sessions;
	private final SelectionService selections;
	private final PreviewService preview;
	private final TextInput input;
	private final GroupBridge groups = new GroupBridge();
	private final EconomyBridge economy = new EconomyBridge();
	private final SuiteBridge suite;
	private final PresetService presets;
	private final Protect protect;
	private final RegionService regions;
	private final ConditionService conditions;
	private final LeaseService lease;
	private final BlacklistService blacklist;
	private final StatsService stats;
	private final BlockLogService blockLog;
	private final DynmapBridge dynmap;
	private final ChunkKeeper chunks;

	/**
	 * Holds "absent" until a caller passes another value to placeholderStatus(String); this class
	 * never changes it otherwise.
	 */
	private String placeholderStatus = "absent";

	/**
	 * Both sets hold lower-cased world names and are cleared and refilled in place by applyConfig,
	 * so the same set objects live for the whole lifetime of the core.
	 */
	private final Set<String> enabledWorlds = new LinkedHashSet<>();
	private final Set<String> disabledWorlds = new LinkedHashSet<>();
	/**
	 * These defaults apply only until applyConfig succeeds; afterwards each field holds whatever
	 * the main config file gave.
	 */
	private EventPriority eventPriority = EventPriority.NORMAL;
	private boolean failClosed;
	private boolean logDenied;
	private boolean consoleCommands;
	private int effectsInterval = 20;
	private long flushIntervalMillis = 20_000L;

	private int defaultStep = 1;
	/**
	 * Starts as an unmodifiable list and is only ever replaced by another unmodifiable copy, so
	 * steps() can hand it out without callers being able to alter it.
	 */
	private List<Integer> steps = List.of(1, 2, 5, 10, 25, 50, 100);
	private int shiftMultiplier = 5;
	private int undoDepth = 32;
	private boolean editorAutoPreview = true;
	private long maxRegionsPerPlayer;
	private long maxVolumePerPlayer;
	private int minSize = 1;
	private boolean claimEnabled = true;
	/**
	 * Unlike enabledWorlds and disabledWorlds, this set is replaced by a new object on each
	 * applyConfig, so a set obtained earlier from claimWorlds() keeps the old contents.
	 */
	private Set<String> claimWorlds = new LinkedHashSet<>();
	private int claimMinSize = 5;
	private int claimMaxSize = 500;
	private boolean claimOverlapAllowed;

	private boolean conditionsEnabled = true;
	private int conditionInterval = 20;
	private long leaseInterval = 30_000L;
	/**
	 * Stays 0 until startupMillis(long) is called; nothing in this class sets it.
	 */
	private long startupMillis;

	/**
	 * The order of construction matters: services created later may use ones created earlier. For
	 * example, messages needs configs and storage needs the logger. this is passed to many
	 * services before the constructor finishes, so a service reading a core field in its own
	 * constructor sees null for any field assigned below it.
	 */
	public RegionsCore(Plugin plugin) {
		this.plugin = plugin;
		this.logger = plugin.getLogger();
		this.configs = new ConfigService(plugin);
		this.messages = new MessageService(configs);
		this.scheduler = new Scheduler(plugin);
		this.errors = new ErrorReporter(logger);
		this.storage = new StorageService(logger, plugin.getDataFolder());
		this.container = new RegionContainer(this);
		this.sessions = new SessionManager(this);
		this.selections = new SelectionService(this);
		this.preview = new PreviewService(this);
		this.input = new TextInput(this);
		this.suite = new SuiteBridge(this);
		this.presets = new PresetService(configs, logger);
		this.protect = new Protect(this);
		this.regions = new RegionService(this);
		this.conditions = new ConditionService(this);
		this.lease = new LeaseService(this);
		this.blacklist = new BlacklistService(this);
		this.stats = new StatsService(this);
		this.blockLog = new BlockLogService(this);
		this.dynmap = new DynmapBridge(this);
		this.chunks = new ChunkKeeper(this);
	}

	/**
	 * Reloads every setting from the main config and pushes values into the services' configure
	 * methods; it can be called again on reload.
	 */
	public void applyConfig() {
		ConfigFile main = configs.main();
		// With no main config loaded, it returns without changing anything, so every field and
		// service keeps its previous settings.
		if (main == null) {
			return;
		}
		enabledWorlds.clear();
		disabledWorlds.clear();
		// Names are lower-cased with Locale.ROOT so worldEnabled can match world names without
		// regard to case.
		for (String world : main.getStringList("protection.enabled-worlds")) {
			enabledWorlds.add(world.toLowerCase(Locale.ROOT));
		}
		for (String world : main.getStringList("protection.disabled-worlds")) {
			disabledWorlds.add(world.toLowerCase(Locale.ROOT));
		}
		eventPriority = main.getEnum("protection.event-priority", EventPriority.class, EventPriority.NORMAL);
		failClosed = main.getBool("protection.fail-closed", false);
		logDenied = main.getBool("debug.log-denied", false);
		consoleCommands = main.getBool("security.region-console-commands", true);
		// The last two numbers after each default in getInt calls are passed to ConfigFile along
		// with the default; here they are 1 and 1_000_000 for index.max-chunks.
		container.configure(main.getBool("protection.deny-build-for-non-members", true),
				main.getInt("index.max-chunks", 4096, 1, 1_000_000));
		sessions.configure(main.getBool("query-cache.enabled", true),
				main.getInt("query-cache.ttl", 500, 0, 60_000),
				main.getBool("protection.auto-bypass", true),
				main.getBool("protection.op-bypass", true),
				main.getBool("protection.bypass-ignores-effects", false),
				main.getBool("effects.restore-on-exit", true));
		selections.configure(
				main.getMaterial("selection.wand", Material.WOODEN_AXE),
				main.getBool("selection.match-by-material", false),
				main.getLong("selection.max-volume", 5_000_000L),
				main.getInt("selection.max-polygon-points", 1000, 3, 10_000));
		preview.configure(
				main.getBool("preview.enabled", true),
				main.getInt("preview.radius", 64, 8, 256),
				main.getInt("preview.max-points", 600, 50, 5000),
				main.getInt("preview.interval", 10, 2, 200),
				main.getColor("preview.color-edge", 0xFFFFFF),
				main.getColor("preview.color-normal", 0x55FF55),
				main.getColor("preview.color-expand", 0x55FF55),
				main.getColor("preview.color-contract", 0xFF5555),
				main.getColor("preview.color-shift", 0x55FFFF));
		effectsInterval = main.getInt("effects.tick-interval", 20, 1, 1200);
		flushIntervalMillis = main.getMillis("storage.flush-interval", 20_000L);
		defaultStep = main.getInt("editor.default-step", 1, 1, 1000);
		List<Integer> configured = main.getIntList("editor.steps");
		// An empty or absent editor.steps keeps the current list rather than resetting it. For
		// example, after a reload that removes the key, steps stays the last configured list, or
		// 1, 2, 5, 10, 25, 50, 100 if none was ever set.
		if (!configured.isEmpty()) {
			// List.copyOf makes an unmodifiable copy and throws NullPointerException if the
			// configured list contains a null element.
			steps = List.copyOf(configured);
		}
		shiftMultiplier = main.getInt("editor.shift-multiplier", 5, 1, 100);
		undoDepth = main.getInt("editor.undo-depth", 32, 1, 512);
		editorAutoPreview = main.getBool("editor.auto-preview", true);
		maxRegionsPerPlayer = main.getLong("limits.max-regions-per-player", 0L);
		maxVolumePerPlayer = main.getLong("limits.max-volume-per-player", 0L);
		minSize = main.getInt("limits.min-size", 1, 1, 1000);
		claimEnabled = main.getBool("limits.claim.enabled", true);
		// A fresh set is built each time, then filled with lower-cased names, the same way as the
		// protection world lists.
		claimWorlds = new LinkedHashSet<>();
		for (String world : main.getStringList("limits.claim.worlds")) {
			claimWorlds.add(world.toLowerCase(Locale.ROOT));
		}
		claimMinSize = main.getInt("limits.claim.min-size", 5, 1, 10_000);
		claimMaxSize = main.getInt("limits.claim.max-size", 500, 1, 100_000);
		claimOverlapAllowed = main.getBool("limits.claim.overlap-allowed", false);
		// Passes the undoDepth value read a few lines above, so this call must stay after that
		// assignment, or history would get the previous value.
		history.configure(
				main.getBool("history.enabled", true),
				main.getInt("history.keep-per-region", 50, 1, 1000),
				main.getInt("history.keep-days", 30, 1, 3650),
				undoDepth);

		conditionsEnabled = main.getBool("conditions.enabled", true);
		conditionInterval = main.getInt("conditions.interval", 20, 1, 1200);
		// The on-expiry text, defaulting to "UNCLAIM", is turned into LeaseService's own expiry
		// value by LeaseService.parseExpiry before configure receives it.
		lease.configure(
				main.getBool("lease.enabled", true),
				LeaseService.parseExpiry(main.getString("lease.on-expiry", "UNCLAIM")),
				main.getStringList("lease.warn-before"));
		// The check interval is read in milliseconds through getMillis, with a default of 30_000,
		// or 30 seconds.
		leaseInterval = main.getMillis("lease.check-interval", 30_000L);

		stats.configure(main.getBool("stats.enabled", true), main.getBool("stats.track-visitors", true));
		blockLog.configure(
				main.getBool("rollback.enabled", false),
				main.getInt("rollback.max-entries", 200_000, 1000, 5_000_000),
				main.getInt("rollback.keep-days", 7, 1, 365));
		dynmap.configure(
				main.getBool("map.dynmap.enabled", true),
				main.getString("map.dynmap.label", "Region"),
				main.getColor("map.dynmap.fill-colour", 0x7B2FF7),
				main.getDouble("map.dynmap.fill-opacity", 0.25),
				main.getColor("map.dynmap.line-colour", 0xF107A3),
				main.getDouble("map.dynmap.line-opacity", 0.8),
				main.getInt("map.dynmap.line-weight", 2, 1, 10));
		chunks.configure(main.getInt("chunk-unload.max-chunks-per-region", 256, 1, 16_384));
	}

	public Plugin plugin() {
		return plugin;
	}

	public Logger logger() {
		return logger;
	}

	public ConfigService configs() {
		return configs;
	}

	public MessageService messages() {
		return messages;
	}

	public Scheduler scheduler() {
		return scheduler;
	}

	public ErrorReporter errors() {
		return errors;
	}

	public StorageService storage() {
		return storage;
	}

	public FlagUsageIndex usage() {
		return usage;
	}

	public RegionContainer container() {
		return container;
	}

	public RegionHistory history() {
		return history;
	}

	public SessionManager sessions() {
		return sessions;
	}

	public SelectionService selections() {
		return selections;
	}

	public PreviewService preview() {
		return preview;
	}

	public TextInput input() {
		return input;
	}

	public GroupBridge groups() {
		return groups;
	}

	public EconomyBridge economy() {
		return economy;
	}

	public SuiteBridge suite() {
		return suite;
	}

	public PresetService presets() {
		return presets;
	}

	public Protect protect() {
		return protect;
	}

	public RegionService regions() {
		return regions;
	}

	public ConditionService conditions() {
		return conditions;
	}

	public LeaseService lease() {
		return lease;
	}

	public BlacklistService blacklist() {
		return blacklist;
	}

	public StatsService stats() {
		return stats;
	}

	public BlockLogService blockLog() {
		return blockLog;
	}

	public ChunkKeeper chunks() {
		return chunks;
	}

	public DynmapBridge dynmap() {
		return dynmap;
	}

	public String placeholderStatus() {
		return placeholderStatus;
	}

	public void placeholderStatus(String value) {
		this.placeholderStatus = value;
	}

	/**
	 * Builds a new MenuLayout on every call from the named menu config and the shared
	 * MessageService, so a layout reflects the configs as they stand at that moment.
	 */
	public MenuLayout menu(String name) {
		return new MenuLayout(configs.menu(name), messages);
	}

	/**
	 * Plugin version string from the plugin metadata, resolved at runtime.
	 */
	public String version() {
		// Read from the plugin metadata at call time through getPluginMeta rather than stored in a
		// field.
		return plugin.getPluginMeta().getVersion();
	}

	/**
	 * A disabled entry always wins over an enabled one. An empty enabled set means every world not
	 * disabled is protected. For example, with enabled empty and disabled {"nether"}, a world
	 * named "World" is enabled and "Nether" is not. With enabled {"world"}, only "world" passes.
	 */
	public boolean worldEnabled(World world) {
		// A null world counts as not enabled rather than throwing.
		if (world == null) {
			return false;
		}
		String name = world.getName().toLowerCase(Locale.ROOT);
		if (disabledWorlds.contains(name)) {
			return false;
		}
		return enabledWorlds.isEmpty() || enabledWorlds.contains(name);
	}

	public EventPriority eventPriority() {
		return eventPriority;
	}

	public boolean failClosed() {
		return failClosed;
	}

	public boolean consoleCommands() {
		return consoleCommands;
	}

	public boolean logDenied() {
		return logDenied;
	}

	public int effectsInterval() {
		return effectsInterval;
	}

	public long flushIntervalMillis() {
		return flushIntervalMillis;
	}

	public int defaultStep() {
		return defaultStep;
	}

	/**
	 * Returns the shared unmodifiable list itself, not a copy.
	 */
	public List<Integer> steps() {
		return steps;
	}

	public int shiftMultiplier() {
		return shiftMultiplier;
	}

	public int undoDepth() {
		return undoDepth;
	}

	public boolean editorAutoPreview() {
		return editorAutoPreview;
	}

	public long maxRegionsPerPlayer() {
		return maxRegionsPerPlayer;
	}

	public long maxVolumePerPlayer() {
		return maxVolumePerPlayer;
	}

	public int minSize() {
		return minSize;
	}

	public boolean claimEnabled() {
		return claimEnabled;
	}

	/**
	 * Returns the live set; a later applyConfig swaps in a new set instead of changing this one.
	 */
	public Set<String> claimWorlds() {
		return claimWorlds;
	}

	public int claimMinSize() {
		return claimMinSize;
	}

	public int claimMaxSize() {
		return claimMaxSize;
	}

	public boolean claimOverlapAllowed() {
		return claimOverlapAllowed;
	}

	public boolean conditionsEnabled() {
		return conditionsEnabled;
	}

	public int conditionInterval() {
		return conditionInterval;
	}

	public long leaseInterval() {
		return leaseInterval;
	}

	/**
	 * Returns 0 if the setter has not been called yet.
	 */
	public long startupMillis() {
		return startupMillis;
	}

	public void startupMillis(long value) {
		this.startupMillis = value;
	}
}
