/*
 * Starts the region plugin in numbered steps: configuration, messages, flags, presets and
 * blacklist, then storage, loaded regions and the saved history, statistics and block log. It then
 * registers listeners, the command, optional integrations, the API service, repeating tasks and
 * metrics, and logs a startup banner. A storage failure leads either to read only mode or to the
 * plugin disabling itself, depending on storage.fail-safe. The timers list holds every repeating
 * task that startTasks schedules, so restartTasks can cancel and recreate them. onDisable works in
 * roughly reverse order and saves the history, statistics and block log only if startup got far
 * enough to read them.
 */
package net.lorletix.regions;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.regions.api.RegionProvider;
import net.lorletix.regions.api.ShadowRegionsAPI;
import net.lorletix.regions.blacklist.BlacklistListener;
import net.lorletix.regions.command.RegionCommand;
import net.lorletix.regions.core.config.ConfigFile;
import net.lorletix.regions.core.gui.MenuManager;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.integration.Placeholders;
import net.lorletix.regions.lease.SignListener;
import net.lorletix.regions.listener.BuildListener;
import net.lorletix.regions.listener.EntityListener;
import net.lorletix.regions.listener.EnvironmentListener;
import net.lorletix.regions.listener.ItemListener;
import net.lorletix.regions.listener.MovementListener;
import net.lorletix.regions.listener.PlayerStateListener;
import net.lorletix.regions.listener.SessionListener;
import net.lorletix.regions.metrics.Metrics;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.select.WandListener;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. Boots the core in a fixed order, registers listeners, the command and the API,
 * and tears everything down on disable.
 */
public final class ShadowRegionsPlugin extends JavaPlugin {

    private RegionsCore core;
    /**
     * True only when connect succeeded. If loadAll fails afterwards it stays true while storage is
     * switched to read only, so the banner and the metrics gate check different things.
     */
    private boolean storageOk;
    /** Set once the history, the statistics and the block log are read; only then are they saved on disable. */
    private boolean dataLoaded;
    /**
     * Null unless storage connected and is not read only, which is why onDisable checks it before
     * stopping.
     */
    private Metrics metrics;
    /**
     * Filled by startTasks. restartTasks cancels and clears it before refilling, so a restart does
     * not stack duplicate timers.
     */
    private final List<ScheduledTask> timers = new ArrayList<>();

    @Override
    public void onEnable() {
        long t0 = System.currentTimeMillis();
        core = new RegionsCore(this);

        // 1. Configuration.
        core.configs().load();
        // Problems are only logged; startup continues and applyConfig still runs whatever their
        // count.
        List<String> issues = core.configs().problems();
        if (!issues.isEmpty()) {
            getLogger().warning("Configuration problems found (" + issues.size() + "):");
            for (String issue : issues) {
                getLogger().warning("  " + issue);
            }
        }
        core.applyConfig();
        // May be null; later checks then treat fail-safe and metrics.enabled as true.
        ConfigFile config = core.configs().main();

        // 2. Messages and localisation.
        core.messages().load();

        // 3. Flags, presets, blacklist.
        Flags.registerAll();
        core.presets().load();
        core.blacklist().load();

        // 4. Storage. Failure enters read only mode unless fail-safe says otherwise.
        storageOk = false;
        try {
            core.storage().connect(config);
            storageOk = true;
        } catch (Exception e) {
            getLogger().severe("Could not initialise storage: " + e.getMessage());
            // Only an explicit fail-safe of false disables the plugin. A null config or the
            // default true falls through to read only mode.
            if (config != null && !config.getBool("storage.fail-safe", true)) {
                getLogger().severe("storage.fail-safe is false, disabling the plugin.");
                Bukkit.getPluginManager().disablePlugin(this);
                // The return skips every later step, so dataLoaded stays false. core is already
                // set, so onDisable still runs.
                return;
            }
            getLogger().warning("Entering read only mode: protections work, changes are refused.");
            core.storage().readOnly(true);
        }

        // 5. Load every region into memory.
        if (storageOk) {
            // Regions load only when connected. If loading fails, storageOk stays true but storage
            // becomes read only, so metrics are skipped later.
            try {
                Map<String, List<Region>> data = core.storage().loadAll();
                core.container().loadAll(data);
                int total = core.container().totalRegions();
                getLogger().info("Loaded " + total + " regions in " + data.size() + " worlds.");
            } catch (Exception e) {
                getLogger().severe("Could not load the regions: " + e.getMessage());
                core.storage().readOnly(true);
            }
        }

        // Restore the history, the statistics and the block log.
        core.history().load(new File(core.storage().dataFolder(), "history.yml"));
        core.stats().load(new File(core.storage().dataFolder(), "stats.yml"));
        core.blockLog().load(new File(core.storage().dataFolder(), "blocklog.txt"));
        // Set only after all three files are read, which happens even when storage failed to
        // connect.
        dataLoaded = true;

        // 6. Conditions.
        core.conditions().rebuild(core.container());

        // 7. Listeners.
        PluginManager pm = Bukkit.getPluginManager();
        // MenuManager is a new instance, while input and suite are objects owned by core; suite is
        // the same object refreshed in step 9.
        pm.registerEvents(new MenuManager(), this);
        pm.registerEvents(core.input(), this);
        pm.registerEvents(new WandListener(core), this);
        pm.registerEvents(new SessionListener(core), this);
        pm.registerEvents(new BuildListener(core), this);
        pm.registerEvents(new EntityListener(core), this);
        pm.registerEvents(new EnvironmentListener(core), this);
        pm.registerEvents(new MovementListener(core), this);
        pm.registerEvents(new ItemListener(core), this);
        pm.registerEvents(new PlayerStateListener(core), this);
        pm.registerEvents(new BlacklistListener(core), this);
        pm.registerEvents(new SignListener(core), this);
        pm.registerEvents(core.suite(), this);

        // 8. Command registration via the Paper lifecycle registrar.
        RegionCommand command = new RegionCommand(core);
        // The handler runs whenever Paper fires the COMMANDS lifecycle event, and each time it
        // registers the single RegionCommand built above.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(command.name(), command.descriptionText(),
                        command.aliases(), command));

        // 9. Optional integrations (soft dependencies).
        try {
            // Catching Throwable also covers linkage errors from absent soft dependencies. The
            // first failure skips the remaining integration calls in this block.
            core.suite().refresh();
            core.placeholderStatus(Placeholders.install(core));
            core.dynmap().connect();
            core.dynmap().refresh();
        } catch (Throwable t) {
            getLogger().warning("An optional integration failed to start: " + t);
        }

        // 10. Public API.
        ShadowRegionsAPI api = ShadowRegionsAPI.install(core);
        // Registered with this plugin as owner, so unregisterAll(this) in onDisable removes it.
        Bukkit.getServicesManager().register(RegionProvider.class, api, this, ServicePriority.Normal);

        // 11. Background tasks.
        startTasks();

        // 12. Usage statistics, on unless disabled by config.
        if (storageOk && !core.storage().isReadOnly()) {
            // The Metrics object is created even when disabled; the flag is handed to it.
            boolean enabled = config == null || config.getBool("metrics.enabled", true);
            metrics = Metrics.create(this, enabled);
            // Locale.ROOT keeps the lowercased mode name independent of the server's default
            // locale.
            metrics.chart("storage", () -> core.storage().mode().name().toLowerCase(Locale.ROOT));
            metrics.start();
        }

        // Covers every step above, including integrations and task scheduling.
        long elapsed = System.currentTimeMillis() - t0;
        core.startupMillis(elapsed);
        banner(elapsed);
    }

    /** Cancels and restarts the background timers. */
    public void restartTasks() {
        // A failing cancel is ignored so the remaining tasks are still cancelled.
        for (ScheduledTask task : timers) {
            try {
                task.cancel();
            } catch (Exception ignored) {
            }
        }
        timers.clear();
        startTasks();
    }

    private void startTasks() {
        // Interval in milliseconds, used both as initial delay and as period, with a floor of one
        // second: a configured 200 becomes 1000.
        long flushInterval = Math.max(1000L, core.flushIntervalMillis());
        timers.add(core.scheduler().asyncTimer(() -> {
            try {
                core.storage().flush(core.container());
                // Runs after the region flush in the same task, so an exception there skips the
                // block log flush for that round.
                core.blockLog().flush(new File(core.storage().dataFolder(), "blocklog.txt"));
            } catch (Exception e) {
                core.errors().report(e, "storage flush");
            }
        }, flushInterval, flushInterval));
        if (core.conditionsEnabled()) {
            // Used as ticks without a lower bound.
            int conditionTicks = core.conditionInterval();
            timers.add(core.scheduler().globalTimer(() -> {
                try {
                    core.conditions().tick();
                } catch (Exception e) {
                    core.errors().report(e, "condition tick");
                }
            }, conditionTicks, conditionTicks));
        }
        if (core.lease().enabled()) {
            // Converts milliseconds to ticks at 50 ms per tick, with a floor of 20 ticks. For
            // example, 60000 ms becomes 1200 ticks, and 500 ms gives 10, which is raised to 20.
            long leaseTicks = Math.max(20L, core.leaseInterval() / 50L);
            timers.add(core.scheduler().globalTimer(() -> {
                try {
                    core.lease().tick();
                } catch (Exception e) {
                    core.errors().report(e, "lease tick");
                }
            }, leaseTicks, leaseTicks));
        }
        // Clamped to at least one tick.
        int effectTicks = Math.max(1, core.effectsInterval());
        timers.add(core.scheduler().globalTimer(() -> {
            try {
                core.sessions().tick();
            } catch (Exception e) {
                core.errors().report(e, "effects tick");
            }
        }, effectTicks, effectTicks));
        // Syncs chunk unloads every 600 ticks.
        timers.add(core.scheduler().globalTimer(() -> {
            // First run comes 20 ticks after scheduling.
            try {
                core.chunks().sync();
            } catch (Exception e) {
                core.errors().report(e, "chunk-unload sync");
            }
        }, 20L, 600L));
        if (core.preview().enabled()) {
            // Used as ticks without a lower bound.
            int previewTicks = core.preview().interval();
            timers.add(core.scheduler().globalTimer(() -> {
                try {
                    core.preview().tick();
                } catch (Exception e) {
                    core.errors().report(e, "preview tick");
                }
            }, previewTicks, previewTicks));
        }
    }

    @Override
    public void onDisable() {
        // core is null only if onEnable never reached the point of creating it.
        if (core == null) {
            return;
        }
        if (metrics != null) {
            metrics.stop();
        }
        // Cleared first, so getIfPresent returns null while shutdown is in progress.
        ShadowRegionsAPI.uninstall();
        Bukkit.getServicesManager().unregisterAll(this);
        // Put everyone's leftover session effects back before the final save.
        core.sessions().restoreAll();
        // Give force loaded chunks back to the world so they can unload normally.
        core.chunks().releaseAll();
        // Regions are always flushed, even after a fail-safe stop. An exception in any save skips
        // the saves after it, and all of them are logged in one line.
        try {
            core.storage().flush(core.container());
            // A start stopped by storage.fail-safe never read these, and saving would empty them.
            if (dataLoaded) {
                core.history().save(new File(core.storage().dataFolder(), "history.yml"));
                core.stats().save(new File(core.storage().dataFolder(), "stats.yml"));
                core.blockLog().flush(new File(core.storage().dataFolder(), "blocklog.txt"));
                // Compaction runs after the flush, so it sees every buffered entry.
                core.blockLog().compact(new File(core.storage().dataFolder(), "blocklog.txt"));
            }
        } catch (Exception e) {
            getLogger().severe("Could not flush on shutdown: " + e.getMessage());
        }
        core.scheduler().cancelAll();
        // Shut down last because the flush above still needs the storage.
        core.storage().shutdown();
        getLogger().info("ShadowRegions stopped cleanly.");
    }

    private void banner(long elapsed) {
        // Purely informational; reads values from core, so it must run after every step above.
        getLogger().info("+-- ShadowRegions " + getPluginMeta().getVersion() + " -------------------");
        getLogger().info("|  Server    " + Bukkit.getMinecraftVersion()
                + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        getLogger().info("|  Storage   " + core.storage().describe()
                + (storageOk ? "" : " (READ ONLY)"));
        getLogger().info("|  Region    " + core.container().totalRegions() + " in "
                + core.container().managers().size() + " worlds");
        getLogger().info("|  Flag      " + FlagRegistry.size() + " registered, "
                + core.usage().usedCount() + " in use");
        getLogger().info("|  Languages " + core.messages().languages().size()
                + " | default " + core.messages().defaultLocale());
        getLogger().info("|  Presets   " + core.presets().size());
        // Fixed text; it does not reflect the command's actual aliases.
        getLogger().info("|  Commands  /rg (+4 aliases)");
        getLogger().info("|  Startup   " + elapsed + " ms");
        getLogger().info("+-------------------------------------------------");
    }

    /**
     * Returns null before onEnable has run.
     */
    public RegionsCore core() {
        return core;
    }
}
