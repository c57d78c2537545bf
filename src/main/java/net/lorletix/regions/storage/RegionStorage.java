package net.lorletix.regions.storage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.regions.region.Region;

/**
 * A persistence backend, implemented by {@link YamlRegionStorage} and
 * {@link SqlRegionStorage}.
 */
public interface RegionStorage {

    /** Short identifier. */
    String id();

    /** Human-readable description. */
    String describe();

    /** Prepares the backend. Throws when the backend is unusable. */
    void initialize() throws Exception;

    /** Loads every region grouped by world. */
    Map<String, List<Region>> loadAll() throws Exception;

    /**
     * Saves one world.
     *
     * @param all     every region currently in that world
     * @param dirty   ids whose row must be written
     * @param deleted ids whose row must be removed
     */
    void saveWorld(String world, Collection<Region> all, Set<String> dirty, Set<String> deleted) throws Exception;

    /** Releases files or connections. */
    void shutdown();

    /**
     * True when the backend can take writes. StorageService.flush writes nothing while this is
     * false and leaves its queues untouched.
     */
    boolean isReady();
}
