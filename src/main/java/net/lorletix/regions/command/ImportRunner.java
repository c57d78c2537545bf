/*
 * Runs an admin import of regions from one of three external region plugins' data folders, chosen
 * by a full name or a two-letter alias in the first argument. run checks the source, reads an
 * optional world filter and a --dry-run flag, takes a shared busy flag, and then reads the data on
 * an async task. Every run first writes a text report to this plugin's data folder. A dry run then
 * only messages the totals. A real run may back up storage, then hands the result to the global
 * scheduler, where apply merges the regions under the configured conflict policy, rebuilds
 * dependent caches and flushes storage asynchronously.
 */
package net.lorletix.regions.command;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.command.CommandCtx;
import net.lorletix.regions.integration.GriefPreventionImporter;
import net.lorletix.regions.integration.ImportResult;
import net.lorletix.regions.integration.RedProtectImporter;
import net.lorletix.regions.integration.WorldGuardImporter;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.command.CommandSender;

final class ImportRunner {

    /**
     * Holds the per-source functions. The first tells whether the source's data exists under the
     * plugins folder. The second gives the folder to show when it doesn't. The reader takes the
     * plugins folder and the world filter, which is null when no world was given.
     */
    private record Source(String name, Function<File, Boolean> available,
                          Function<File, File> folder,
                          BiFunction<File, String, ImportResult> reader) {
    }

    /**
     * Static, so every ImportRunner shares it. run sets it with compareAndSet, and the async
     * task's finally block clears it, also when the read fails.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private final RegionsCore core;

    ImportRunner(RegionsCore core) {
        this.core = core;
    }

    /**
     * These are the names listed in the unknown-source message; sourceFor also accepts the aliases
     * wg, gp and rp.
     */
    static List<String> sources() {
        return List.of("worldguard", "griefprevention", "redprotect");
    }

    /**
     * The name arrives already lowercased by run. Any unrecognised name returns null, and run
     * reports that as an unknown source.
     */
    private static Source sourceFor(String name) {
        return switch (name) {
            case "worldguard", "wg" -> new Source("WorldGuard", WorldGuardImporter::available,
                WorldGuardImporter::folderIn, WorldGuardImporter::read);
            case "griefprevention", "gp" -> new Source("GriefPrevention", GriefPreventionImporter::available,
                GriefPreventionImporter::folderIn, GriefPreventionImporter::read);
            case "redprotect", "rp" -> new Source("RedProtect", RedProtectImporter::available,
                RedProtectImporter::folderIn, RedProtectImporter::read);
            default -> null;
        };
    }

    void run(CommandCtx ctx) {
        // With no argument the source defaults to worldguard.
        String requested = ctx.str(1, "worldguard").toLowerCase(Locale.ROOT);
        Source source = sourceFor(requested);
        if (source == null) {
            ctx.msg("admin.import-unknown-source", "source", requested, "sources", String.join(", ", sources()));
            return;
        }
        boolean dryRun = ctx.rest(1).contains("--dry-run");
        String world = null;
        // The world is the first argument after the source that doesn't start with "--". For
        // example, "gp --dry-run world_nether" picks world_nether, so the flag and the world can
        // come in either order.
        for (int i = 2; i < ctx.size(); i++) {
            String value = ctx.str(i);
            if (value != null && !value.startsWith("--")) {
                world = value;
                break;
            }
        }

        // This is the parent of this plugin's data folder, where each source's own folder is
        // looked up.
        File plugins = core.plugin().getDataFolder().getParentFile();
        if (!source.available().apply(plugins)) {
            ctx.msg("admin.import-not-found", "source", source.name(), "path", source.folder().apply(plugins).getPath());
            return;
        }
        // The availability check runs first, so a missing source never takes the busy flag. A
        // second import started while a read is in progress is refused here.
        if (!RUNNING.compareAndSet(false, true)) {
            ctx.msg("admin.import-busy");
            return;
        }

        CommandSender sender = ctx.sender();
        // This is an effectively final copy of world, so the async lambda can capture it.
        String worldFilter = world;
        core.messages().send(sender, "admin.import-start", "source", source.name());
        // The start time is taken on the calling thread, so the reported milliseconds include the
        // async read and, for real runs, the wait for the global task.
        long start = System.currentTimeMillis();

        core.scheduler().async(() -> {
            try {
                // The report is written before any region changes, so a dry run still leaves a
                // report file.
                ImportResult result = source.reader().apply(plugins, worldFilter);
                writeReport(result, dryRun);

                if (dryRun) {
                    core.messages().send(sender, "admin.import-dry");
                    // A dry run shows the reader's own imported and skipped counts, because
                    // nothing is merged.
                    report(sender, result, start, result.imported(), result.skipped());
                    return;
                }

                if (backupBefore()) {
                    core.storage().backup();
                }

                // The merge runs on the global scheduler. The finally block below clears RUNNING
                // as soon as this task is queued, not when the merge ends.
                core.scheduler().global(() -> {
                    int[] counts = apply(sender, result);
                    // Imported counts regions actually added. Skipped adds the reader's skips to
                    // the conflicts that were left unmerged.
                    report(sender, result, start, counts[0], result.skipped() + counts[1]);
                    // Every region is marked dirty, and the write-out then happens on a separate
                    // async task.
                    core.storage().markAllDirty(core.container());
                    core.scheduler().async(() -> core.storage().flush(core.container()));
                });
            } catch (Exception e) {
                // The error id sent to the sender matches the entry recorded by the error
                // reporter.
                String id = core.errors().report(e, "import:" + source.name());
                core.messages().send(sender, "command.internal-error", "id", id);
            } finally {
                RUNNING.set(false);
            }
        });
    }

    /**
     * Backup is on unless the main config sets import.backup-before to false. When no main config
     * is loaded, backup also happens.
     */
    private boolean backupBefore() {
        return core.configs().main() == null || core.configs().main().getBool("import.backup-before", true);
    }

    /**
     * Merges the result world by world into the container and returns {added, conflicts}. It
     * changes managers and caches, so run calls it only from the global scheduler.
     */
    private int[] apply(CommandSender sender, ImportResult result) {
        // This total across all worlds is only used for the progress messages.
        int total = 0;
        for (List<Region> regions : result.regions().values()) {
            total += regions.size();
        }

        int done = 0;
        int added = 0;
        int conflicts = 0;
        // A policy value other than OVERWRITE or RENAME reaches the default branch and acts as
        // SKIP.
        String onConflict = core.configs().main() == null ? "SKIP"
            : core.configs().main().getString("import.on-conflict", "SKIP").toUpperCase(Locale.ROOT);

        for (Map.Entry<String, List<Region>> entry : result.regions().entrySet()) {
            // An imported world with no manager yet gets one created.
            RegionManager manager = core.container().getOrCreate(entry.getKey());

            for (Region region : entry.getValue()) {
                Region existing = manager.get(region.id());
                if (existing != null) {
                    switch (onConflict) {
                        // OVERWRITE removes the existing region and then falls through to the
                        // normal add below.
                        case "OVERWRITE" -> { manager.remove(region.id()); }
                        case "RENAME" -> {
                            // RENAME adds a copy with "_imp" appended, so spawn becomes spawn_imp.
                            // It counts as a conflict when the region is global or that id is also
                            // taken. Renamed regions skip the progress counter.
                            Region renamed = rename(region, region.id() + "_imp");
                            if (!region.isGlobal() && !manager.has(renamed.id())) {
                                manager.add(renamed);
                                added++;
                                continue;
                            }
                            conflicts++;
                            continue;
                        }
                        default -> { conflicts++; continue; }
                    }
                }
                manager.add(region);
                added++;

                // done counts only regions added through this path, so with renames the progress
                // can stay below total. A message goes out every 250, for example at 250 and 500
                // out of 600.
                done++;
                if (done % 250 == 0) {
                    core.messages().send(sender, "admin.import-progress", "done", done, "total", total);
                }
            }
            // Parent links are rebuilt once per world, after all of that world's regions are in
            // place.
            manager.relinkParents();
        }

        // The usage index, condition list and sessions must see the new regions. The conditions
        // rebuild also runs one tick.
        core.usage().rebuild(core.container());
        core.conditions().rebuild(core.container());
        core.sessions().invalidateAll();
        core.dynmap().refresh();
        return new int[]{added, conflicts};
    }

    /**
     * Only the world, area, priority, owners, members, flags, flag groups and creation time are
     * carried over to the new id.
     */
    private static Region rename(Region source, String newId) {
        Region copy = new Region(newId, source.world(), source.area());
        copy.priority(source.priority());
        copy.owners().copyFrom(source.owners());
        copy.members().copyFrom(source.members());
        copy.flags().putAll(source.flags());
        copy.flagGroups().putAll(source.flagGroups());
        copy.createdAt(source.createdAt());
        return copy;
    }

    /**
     * The unknown-flags line is sent only when the reader reported at least one unknown flag.
     */
    private void report(CommandSender sender, ImportResult result, long start, int imported, int skipped) {
        core.messages().send(sender, "admin.import-done",
            "imported", imported, "skipped", skipped, "flags", result.flags(),
            "ms", System.currentTimeMillis() - start);
        if (!result.unknownFlags().isEmpty()) {
            core.messages().send(sender, "admin.import-unknown-flags", "flags", String.join(", ", result.unknownFlags()));
        }
    }

    /**
     * The counts come from the reader, not from the merge, so conflicts aren't shown here. The
     * file name holds the lowercased source and the current millis. A write failure is only logged
     * as a warning and does not stop the import.
     */
    private void writeReport(ImportResult result, boolean dryRun) {
        StringBuilder text = new StringBuilder();
        text.append("ShadowRegions - import report from ").append(result.source()).append('\n');
        if (dryRun) {
            text.append("DRY RUN: nothing was written\n");
        }
        text.append("Regions read      : ").append(result.read()).append('\n');
        text.append("Regions imported  : ").append(result.imported()).append('\n');
        text.append("Regions skipped   : ").append(result.skipped()).append('\n');
        text.append("Flags converted   : ").append(result.flags()).append('\n');
        text.append("Unknown flags     : ").append(String.join(", ", result.unknownFlags())).append('\n');
        text.append('\n');
        for (String note : result.notes()) {
            text.append(note).append('\n');
        }
        text.append('\n');
        // Adds one line per world with its region count.
        result.regions().forEach((world, regions) ->
            text.append(world).append(" -> ").append(regions.size()).append(" regions\n"));

        File file = new File(core.plugin().getDataFolder(),
            "import-" + result.source().toLowerCase(Locale.ROOT) + "-" + System.currentTimeMillis() + ".txt");
        try {
            Files.writeString(file.toPath(), text.toString(), StandardCharsets.UTF_8);
            core.logger().info("Import report written to " + file.getName());
        } catch (Exception e) {
            core.logger().warning("Could not write the import report: " + e.getMessage());
        }
    }
}
