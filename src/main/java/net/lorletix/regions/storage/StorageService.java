package net.lorletix.regions.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.lorletix.regions.core.config.ConfigFile;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionContainer;
import net.lorletix.regions.region.RegionManager;

/**
 * Owns the active {@link RegionStorage} backend and tracks which regions changed
 * or were deleted, so a flush only hands those ids to the backend.
 */
public final class StorageService {

    /** Which backend implementation is active. */
    public enum Mode { YAML, MYSQL }

    private final Logger logger;
    private final File dataFolder;

    private RegionStorage backend;
    private Mode mode = Mode.YAML;
    private volatile boolean readOnly;
    private String lastError;

    /**
     * Both queues are keyed by world and guarded by the lock on dirty, so every read or write of
     * deleted must also hold that lock.
     */
    private final Map<String, Set<String>> dirty = new LinkedHashMap<>();
    private final Map<String, Set<String>> deleted = new LinkedHashMap<>();

    private boolean backupEnabled = true;
    private boolean backupOnStartup = true;
    private int backupKeep = 10;

    public StorageService(Logger logger, File pluginFolder) {
        this.logger = logger;
        this.dataFolder = new File(pluginFolder, "data");
    }

    // ---------- lifecycle ----------

    /** Chooses the backend from config and opens it. Throws when it cannot start. */
    public void connect(ConfigFile config) throws Exception {
        // A null config acts as AUTO with no host, which selects YAML.
        String type = config == null ? "AUTO" : config.getString("storage.type", "AUTO").toUpperCase(Locale.ROOT);
        String host = config == null ? "" : config.getString("storage.mysql.host", "").trim();
        boolean wantSql = switch (type) {
            case "MYSQL", "SQL", "MARIADB" -> true;
            case "YAML", "FILES", "FILE" -> false;
            default -> !host.isEmpty(); // otherwise use SQL only when a host is configured
        };
        // An explicit SQL type with no host falls back to YAML instead of failing.
        if (wantSql && host.isEmpty()) {
            logger.warning("storage.type is MYSQL but no host is set: falling back to YAML files.");
            wantSql = false;
        }

        if (config != null) {
            backupEnabled = config.getBool("storage.backup.enabled", true);
            backupOnStartup = config.getBool("storage.backup.on-startup", true);
            backupKeep = config.getInt("storage.backup.keep", 10, 1, 200);
        }

        if (wantSql) {
            mode = Mode.MYSQL;
            backend = new SqlRegionStorage(config, logger);
        } else {
            mode = Mode.YAML;
            backend = new YamlRegionStorage(dataFolder, logger);
            // The startup backup runs only for YAML and happens before initialize, so it copies
            // the files as they were before this start.
            if (backupEnabled && backupOnStartup) backup();
        }
        backend.initialize();
        // A successful connect always clears read-only mode.
        readOnly = false;
        logger.info("Storage ready: " + backend.describe());
    }

    /** Loads all regions from the active backend. */
    public Map<String, List<Region>> loadAll() throws Exception {
        return backend.loadAll();
    }

    public void shutdown() {
        if (backend != null) backend.shutdown();
    }

    // ---------- dirty tracking ----------

    public void markDirty(String world, String regionId) {
        if (world == null || regionId == null) return;
        synchronized (dirty) {
            dirty.computeIfAbsent(world, k -> new LinkedHashSet<>()).add(regionId);
        }
    }

    public void markDeleted(String world, String regionId) {
        if (world == null || regionId == null) return;
        synchronized (dirty) {
            // Deletion removes the id from the dirty set, so the flush removes the row without
            // also writing it. markDirty does not clear deleted, so an id marked dirty again
            // afterwards reaches the backend in both sets.
            dirty.computeIfAbsent(world, k -> new LinkedHashSet<>()).remove(regionId);
            deleted.computeIfAbsent(world, k -> new LinkedHashSet<>()).add(regionId);
        }
    }

    /** Total number of regions waiting to be written. */
    public int queued() {
        int count = 0;
        synchronized (dirty) {
            for (Set<String> ids : dirty.values()) count += ids.size();
            for (Set<String> ids : deleted.values()) count += ids.size();
        }
        return count;
    }

    public boolean hasPending() {
        return queued() > 0;
    }

    /**
     * Writes every queued change. The queues are snapshotted and cleared under
     * the lock before anything is written.
     *
     * @return the number of worlds that saved successfully
     */
    public int flush(RegionContainer container) {
        // Nothing is taken off the queues here, so the changes wait for a later flush.
        if (backend == null || !backend.isReady() || readOnly) return 0;

        Map<String, Set<String>> dirtySnap;
        Map<String, Set<String>> deletedSnap;
        synchronized (dirty) {
            if (dirty.isEmpty() && deleted.isEmpty()) return 0;
            dirtySnap = new LinkedHashMap<>();
            dirty.forEach((w, ids) -> dirtySnap.put(w, new LinkedHashSet<>(ids)));
            deletedSnap = new LinkedHashMap<>();
            deleted.forEach((w, ids) -> deletedSnap.put(w, new LinkedHashSet<>(ids)));
            // Clearing under the lock means marks made while the backend writes go into fresh
            // queues and are saved on the next flush.
            dirty.clear();
            deleted.clear();
        }

        Set<String> worldSet = new LinkedHashSet<>(dirtySnap.keySet());
        worldSet.addAll(deletedSnap.keySet());

        int saved = 0;
        for (String world : worldSet) {
            RegionManager manager = container.get(world);
            // Copy the region list so the backend works on a stable snapshot.
            Collection<Region> all = manager == null ? List.of() : new ArrayList<>(manager.allWithGlobal());
            try {
                backend.saveWorld(world, all, dirtySnap.getOrDefault(world, Set.of()),
                        deletedSnap.getOrDefault(world, Set.of()));
                saved++;
            } catch (Exception e) {
                lastError = e.getMessage();
                logger.severe("Could not save world " + world + ": " + e.getMessage());
                // Re-queue so the next flush retries instead of losing the change.
                synchronized (dirty) {
                    // Failed ids merge with any marks added since the snapshot, and the sets keep
                    // each id once.
                    dirty.computeIfAbsent(world, k -> new LinkedHashSet<>()).addAll(dirtySnap.getOrDefault(world, Set.of()));
                    deleted.computeIfAbsent(world, k -> new LinkedHashSet<>()).addAll(deletedSnap.getOrDefault(world, Set.of()));
                }
            }
        }
        // This counts worlds, not regions. It is 0 when nothing was queued.
        return saved;
    }

    /** Marks every region in every world dirty. */
    public void markAllDirty(RegionContainer container) {
        for (RegionManager manager : container.managers()) {
            for (Region region : manager.allWithGlobal()) {
                markDirty(manager.world(), region.id());
            }
        }
    }

    // ---------- migration ----------

    /**
     * Copies every region from the running backend into a freshly-built target
     * backend of the other type. The active backend is left unchanged.
     */
    public int migrate(ConfigFile config, RegionContainer container) throws Exception {
        // The target is always the opposite of the current mode. It is filled from the regions
        // held in memory, not read from the active backend.
        RegionStorage target = mode == Mode.MYSQL ? new YamlRegionStorage(dataFolder, logger)
                : new SqlRegionStorage(config, logger);
        target.initialize();
        int total = 0;
        try {
            for (RegionManager manager : container.managers()) {
                List<Region> all = manager.allWithGlobal();
                Set<String> ids = new LinkedHashSet<>();
                for (Region r : all) ids.add(r.id());
                // Every id is marked dirty so the target writes all regions.
                target.saveWorld(manager.world(), all, ids, Set.of());
                // This counts every region written, including global ones. A failure partway
                // through leaves the earlier worlds already written in the target.
                total += all.size();
            }
        } finally {
            target.shutdown();
        }
        return total;
    }

    /** The backend a {@link #migrate} call copies into. */
    public String otherModeName() {
        return mode == Mode.MYSQL ? "YAML" : "MySQL";
    }

    // ---------- backups ----------

    /**
     * Copies the current YAML region files into a timestamped folder and removes
     * the oldest copies beyond {@code storage.backup.keep}.
     */
    public void backup() {
        File source = new File(dataFolder, "regions");
        if (!source.isDirectory()) return;
        File[] files = source.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null || files.length == 0) return;

        // Names in yyyyMMdd-HHmmss form sort by name in time order, which is what lets
        // pruneBackups drop the oldest first.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File target = new File(new File(dataFolder, "backups"), stamp);
        // mkdirs returns false when the folder already exists, so a second backup within the same
        // second is skipped.
        if (!target.mkdirs()) return;
        try {
            for (File file : files) {
                Path to = new File(target, file.getName()).toPath();
                Files.copy(file.toPath(), to, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.warning("Backup failed: " + e.getMessage());
            // A failed copy keeps the partial folder and skips pruning.
            return;
        }
        pruneBackups();
    }

    private void pruneBackups() {
        File root = new File(dataFolder, "backups");
        File[] children = root.listFiles(File::isDirectory);
        // With keep set to 10 and 12 folders present, the two oldest by name are deleted.
        if (children == null || children.length <= backupKeep) return;
        Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
        for (int i = 0; i < children.length - backupKeep; i++) {
            deleteRecursive(children[i]);
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. A failure is
     * only logged at fine level.
     */
    private void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        if (!file.delete()) logger.fine("Could not delete old backup " + file);
    }

    // ---------- status ----------

    public Mode mode() {
        return mode;
    }

    public String describe() {
        return backend == null ? "none" : backend.describe();
    }

    /** True once a backend has been opened. */
    public boolean hasBackend() {
        return backend != null;
    }

    /** True when the backend is open and considered healthy. */
    public boolean isReady() {
        return backend != null && backend.isReady();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void readOnly(boolean value) {
        this.readOnly = value;
    }

    public String lastError() {
        return lastError;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /** Warnings raised while loading regions (only populated by the YAML backend). */
    public List<String> loadProblems() {
        return backend instanceof YamlRegionStorage yaml ? yaml.problems() : List.of();
    }
}
