/*
 * Stores and loads regions in a SQL database through a HikariCP pool using the MariaDB JDBC
 * driver. The constructor only reads settings. initialize must run before loadAll or saveWorld,
 * because it builds the pool, checks one connection and creates the tables. shutdown closes the
 * pool and clears the ready flag. loadAll first reads every region row into a world-to-id map. It
 * then attaches member, flag, condition and marker rows by looking up that map, and drops rows
 * whose region is missing. saveWorld writes only the deleted and dirty ids of one world in a
 * single transaction: it upserts each region row and replaces its child rows wholesale.
 */
package net.lorletix.regions.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.lorletix.regions.condition.ConditionRule;
import net.lorletix.regions.core.config.ConfigFile;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.FlagRegistry;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.mariadb.jdbc.Driver;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.Domain;
import net.lorletix.regions.region.GlobalArea;
import net.lorletix.regions.region.PolygonArea;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionType;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Persists regions in MySQL / MariaDB through a HikariCP pool.
 *
 * Schema (all names prefixed with {@code storage.table-prefix}, default "sr_"):
 *   meta(k, v)                 - schema version marker
 *   region(...)                - geometry, priority, parent, audit columns
 *   region_member(...)         - owners and members of players and groups
 *   region_flag(...)           - typed flag values plus per-flag FlagGroup
 *   region_condition(...)      - conditional flag rules
 *   region_meta(...)           - engine markers (expires-at, rented-until,
 *                                rented-by); unknown keys are ignored
 *
 * Flags serialize through {@link Flag#toStorageString}, and the parent link
 * is nullable.
 */
public final class SqlRegionStorage implements RegionStorage {

    private final Logger logger;

    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    /**
     * Already checked by safePrefix. Table names are concatenated into every statement because
     * identifiers cannot be bound as parameters.
     */
    private final String prefix;
    /**
     * Insertion-ordered, so the JDBC URL query string lists the properties in the order the
     * configuration section returns them.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Pool settings handed to HikariConfig in initialize. The three timeouts are milliseconds read
     * through getMillis.
     */
    private final int poolSize;
    private final long connectionTimeout;
    private final long idleTimeout;
    private final long maxLifetime;

    /**
     * Null until initialize runs, which is why shutdown checks for null.
     */
    private HikariDataSource dataSource;
    /**
     * Volatile so that isReady, possibly called from another thread, sees the value set by
     * initialize or shutdown. It becomes true only after the schema step succeeds.
     */
    private volatile boolean ready;

    /**
     * Reads configuration only and opens no connection. Each value falls back to the default given
     * next to its key.
     */
    public SqlRegionStorage(ConfigFile config, Logger logger) {
        this.logger = logger;
        this.host = config.getString("storage.mysql.host", "").trim();
        // getInt is given the range 1 to 65535 next to the default 3306.
        this.port = config.getInt("storage.mysql.port", 3306, 1, 65535);
        this.database = config.getString("storage.mysql.database", "shadowregions");
        this.username = config.getString("storage.mysql.username", "");
        this.password = config.getString("storage.mysql.password", "");
        this.prefix = safePrefix(config.getString("storage.table-prefix", "sr_"));

        this.poolSize = config.getInt("storage.pool.maximum-size", 6, 1, 64);
        this.connectionTimeout = config.getMillis("storage.pool.connection-timeout", 10_000L);
        this.idleTimeout = config.getMillis("storage.pool.idle-timeout", 600_000L);
        this.maxLifetime = config.getMillis("storage.pool.max-lifetime", 1_800_000L);

        // The section may be absent, giving null and no extra properties. getKeys(false) takes
        // only direct child keys, and each value is copied as the raw object.
        ConfigurationSection props = config.section("storage.mysql.properties");
        if (props != null) {
            for (String key : props.getKeys(false)) {
                properties.put(key, props.get(key));
            }
        }
    }

    /**
     * Returns "mysql" for MariaDB servers as well.
     */
    @Override public String id() {
        return "mysql";
    }

    /**
     * Includes host, port and database but not the username or password.
     */
    @Override public String describe() {
        return "MySQL/MariaDB (" + host + ":" + port + "/" + database + ")";
    }

    // ------------------------------------------------------------------
    // Connection
    // ------------------------------------------------------------------

    @Override
    public void initialize() throws Exception {
        StringBuilder url = new StringBuilder("jdbc:mariadb://")
            .append(host).append(':').append(port).append('/').append(database);

        // The first property is joined with '?' and every later one with '&'.
        boolean first = true;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            url.append(first ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }

        HikariConfig config = new HikariConfig();
        config.setPoolName("ShadowRegions-SQL");
        config.setJdbcUrl(url.toString());
        config.setUsername(username);
        config.setPassword(password);
        // Names the MariaDB driver class explicitly instead of relying on driver discovery from
        // the URL.
        config.setDriverClassName(Driver.class.getName());
        config.setMaximumPoolSize(poolSize);
        // Keeps the idle minimum at or below the pool maximum. A pool size of 1 gives 1 idle
        // connection, and any size of 2 or more gives 2.
        config.setMinimumIdle(Math.min(2, poolSize));
        config.setConnectionTimeout(connectionTimeout);
        config.setIdleTimeout(idleTimeout);
        config.setMaxLifetime(maxLifetime);

        dataSource = new HikariDataSource(config);

        // Fail fast and visibly if the server is unreachable or the schema cannot be created.
        try (Connection connection = dataSource.getConnection()) {
            // isValid takes its timeout in seconds. A false result is turned into an exception, so
            // initialize fails and ready stays false.
            if (!connection.isValid(5)) {
                throw new SQLException("Connection validation failed");
            }
            createSchema(connection);
        }
        // Reached only when validation and createSchema both completed without throwing.
        ready = true;
    }

    /**
     * Runs every CREATE TABLE in list order, then the index, then the version marker, all on one
     * Statement. The tables declare no foreign keys, so child rows do not depend on the region row
     * and must be cleaned up by the code, as deleteRegion does.
     */
    private void createSchema(Connection connection) throws SQLException {
        String p = prefix;
        // IF NOT EXISTS turns a rerun into a no-op, and a table that already exists is left
        // unchanged by these definitions. region_member's key includes kind and kind_t, so one
        // UUID can be both owner and member. region_condition's key allows one value per flag
        // within each rule index.
        List<String> ddl = List.of(
            "CREATE TABLE IF NOT EXISTS " + p + "meta (\n  k VARCHAR(64) NOT NULL PRIMARY KEY,\n  v VARCHAR(255) NOT NULL\n) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

            "CREATE TABLE IF NOT EXISTS " + p + "region (\n"
                + "  world      VARCHAR(64) NOT NULL,\n"
                + "  id         VARCHAR(48) NOT NULL,\n"
                + "  type       VARCHAR(16) NOT NULL,\n"
                + "  min_x INT NOT NULL DEFAULT 0, min_y INT NOT NULL DEFAULT 0, min_z INT NOT NULL DEFAULT 0,\n"
                + "  max_x INT NOT NULL DEFAULT 0, max_y INT NOT NULL DEFAULT 0, max_z INT NOT NULL DEFAULT 0,\n"
                + "  points     MEDIUMTEXT,\n"
                + "  priority   INT NOT NULL DEFAULT 0,\n"
                + "  parent     VARCHAR(48),\n"
                + "  created_at BIGINT NOT NULL,\n"
                + "  created_by VARCHAR(36),\n"
                + "  updated_at BIGINT NOT NULL,\n"
                + "  PRIMARY KEY (world, id)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

            "CREATE TABLE IF NOT EXISTS " + p + "region_member (\n"
                + "  world  VARCHAR(64) NOT NULL,\n"
                + "  region VARCHAR(48) NOT NULL,\n"
                + "  kind   TINYINT     NOT NULL,\n"
                + "  kind_t TINYINT     NOT NULL,\n"
                + "  value  VARCHAR(64) NOT NULL,\n"
                + "  label  VARCHAR(32),\n"
                + "  PRIMARY KEY (world, region, kind, kind_t, value)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

            "CREATE TABLE IF NOT EXISTS " + p + "region_flag (\n"
                + "  world  VARCHAR(64) NOT NULL,\n"
                + "  region VARCHAR(48) NOT NULL,\n"
                + "  flag   VARCHAR(48) NOT NULL,\n"
                + "  value  MEDIUMTEXT  NOT NULL,\n"
                + "  grp    VARCHAR(16),\n"
                + "  PRIMARY KEY (world, region, flag)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

            "CREATE TABLE IF NOT EXISTS " + p + "region_condition (\n"
                + "  world      VARCHAR(64)  NOT NULL,\n"
                + "  region     VARCHAR(48)  NOT NULL,\n"
                + "  idx        INT          NOT NULL,\n"
                + "  expression VARCHAR(255) NOT NULL,\n"
                + "  flag       VARCHAR(48)  NOT NULL,\n"
                + "  value      MEDIUMTEXT   NOT NULL,\n"
                + "  PRIMARY KEY (world, region, idx, flag)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",

            "CREATE TABLE IF NOT EXISTS " + p + "region_meta (\n"
                + "  world  VARCHAR(64)  NOT NULL,\n"
                + "  region VARCHAR(48)  NOT NULL,\n"
                + "  k      VARCHAR(48)  NOT NULL,\n"
                + "  v      VARCHAR(255) NOT NULL,\n"
                + "  PRIMARY KEY (world, region, k)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
        );

        // The same Statement is reused for every DDL string, the index and the marker insert.
        try (Statement statement = connection.createStatement()) {
            for (String sql : ddl) {
                statement.execute(sql);
            }

            // IF NOT EXISTS is only added for H2; elsewhere an existing index
            // raises an "already exists" error that is swallowed below.
            boolean nativeIfNotExists = isH2(statement);
            try {
                statement.execute("CREATE INDEX "
                    + (nativeIfNotExists ? "IF NOT EXISTS " : "")
                    + "idx_region_world ON " + p + "region (world)");
            } catch (SQLException e) {
                // Any other index error is only logged, so initialize still completes and the
                // table stays usable without the index.
                if (!alreadyExists(e)) {
                    logger.warning("Could not create index: " + e.getMessage());
                }
            }

            // ON DUPLICATE KEY UPDATE makes the marker an upsert, so repeated startups leave
            // exactly one schema_version row holding '2'.
            statement.execute("INSERT INTO " + p + "meta (k, v) VALUES ('schema_version', '2') "
                + "ON DUPLICATE KEY UPDATE v = '2'");
        }
        logger.info("Database schema ready (version 2)");
    }

    /**
     * True when the exception reports that the object named in the DDL already
     * exists (error code 1061 "duplicate key name", or an "already exists"
     * message).
     */
    private static boolean alreadyExists(SQLException e) {
        // 1061 is the MySQL/MariaDB error code for a duplicate key name.
        if (e.getErrorCode() == 1061) {
            return true;
        }
        // A null message counts as empty. Lowercasing with Locale.ROOT keeps the match independent
        // of the JVM's default locale.
        String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        return message.contains("duplicate key name") || message.contains("already exists");
    }

    // ------------------------------------------------------------------
    // Load
    // ------------------------------------------------------------------

    @Override
    public Map<String, List<Region>> loadAll() throws Exception {
        // World, then region id, then Region. Linked maps keep the row order from the database.
        // The later phases resolve rows through find against this map.
        Map<String, Map<String, Region>> byWorld = new LinkedHashMap<>();

        try (Connection connection = dataSource.getConnection()) {
            // 1. Regions (geometry + metadata)
            try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM " + prefix + "region"); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String world = rs.getString("world");
                    String regionId = rs.getString("id");
                    // A missing or unrecognised type string falls back to CUBOID, so such rows are
                    // read from the six bound columns.
                    RegionType type = RegionType.parse(rs.getString("type"), RegionType.CUBOID);

                    Area area;
                    if (type == RegionType.GLOBAL) {
                        area = GlobalArea.INSTANCE;
                    } else if (type == RegionType.POLYGON) {
                        // Polygon corners come from the points column, and fewer than three
                        // corners skips the row. Member, flag, condition and marker rows for that
                        // id then find no region and are dropped as well.
                        List<BlockVec> points = RegionSerializer.pointsFromString(rs.getString("points"));
                        if (points.size() < 3) {
                            continue; // corrupt polygon, skip rather than crash
                        }
                        // Only the y bounds are read from columns here; the horizontal extent
                        // comes from the points.
                        area = new PolygonArea(points, rs.getInt("min_y"), rs.getInt("max_y"));
                    } else if (type == RegionType.SPHERE || type == RegionType.CYLINDER) {
                        // Sphere and cylinder shapes are decoded from the points column together
                        // with the y range. A null result skips the region with a warning.
                        area = RegionSerializer.shapeFromString(
                            type, rs.getString("points"),
                            rs.getInt("min_y"), rs.getInt("max_y"));
                        if (area == null) {
                            logger.warning("Skipping region " + regionId + ": unreadable shape data");
                            continue;
                        }
                    } else {
                        area = new CuboidArea(
                            rs.getInt("min_x"), rs.getInt("min_y"), rs.getInt("min_z"),
                            rs.getInt("max_x"), rs.getInt("max_y"), rs.getInt("max_z"));
                    }

                    // For the reserved global id, Region.global builds the region from the world
                    // alone, and the area computed above is passed only to regions with other ids.
                    Region region = Region.GLOBAL_ID.equals(regionId)
                        ? Region.global(world)
                        : new Region(regionId, world, area);
                    // The setters below copy priority, parent, timestamps and creator from the row
                    // onto the new Region.
                    region.priority(rs.getInt("priority"));

                    String parent = rs.getString("parent");
                    // Null and blank both mean no parent, matching writeRegion, which stores a
                    // null parentId as NULL.
                    if (parent != null && !parent.isBlank()) {
                        region.parentId(parent);
                    }
                    region.createdAt(rs.getLong("created_at"));
                    region.updatedAt(rs.getLong("updated_at"));
                    // A NULL column or a value that parseUuid cannot read leaves the creator
                    // unset.
                    UUID createdBy = TextUtil.parseUuid(rs.getString("created_by"));
                    if (createdBy != null) {
                        region.createdBy(createdBy);
                    }

                    // The (world, id) primary key rules out two rows landing on the same map
                    // entry.
                    byWorld.computeIfAbsent(world, ignored -> new LinkedHashMap<>()).put(regionId, region);
                }
            }

            // 2. Members
            try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM " + prefix + "region_member"); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Region region = find(byWorld, rs.getString("world"), rs.getString("region"));
                    if (region == null) {
                        continue;
                    }
                    // The encoding matches addMembers: kind 1 is owner and 0 is member; kind_t 1
                    // is a group name and 0 is a player UUID.
                    boolean owner = rs.getInt("kind") == 1;
                    boolean group = rs.getInt("kind_t") == 1;
                    String value = rs.getString("value");

                    if (group) {
                        if (owner) {
                            region.owners().addGroup(value);
                        } else {
                            region.members().addGroup(value);
                        }
                    } else {
                        // A player row whose value does not parse as a UUID is skipped, while
                        // group rows keep the raw string.
                        UUID uuid = TextUtil.parseUuid(value);
                        if (uuid == null) {
                            continue;
                        }
                        // The label may be NULL and is passed through as null.
                        String label = rs.getString("label");
                        if (owner) {
                            region.owners().addPlayer(uuid, label);
                        } else {
                            region.members().addPlayer(uuid, label);
                        }
                    }
                }
            }

            // 3. Flags
            try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM " + prefix + "region_flag"); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Region region = find(byWorld, rs.getString("world"), rs.getString("region"));
                    if (region == null) {
                        continue;
                    }
                    // Rows naming a flag not in FlagRegistry are dropped. The next save rewrites
                    // this region's flag rows from memory, so those rows are gone after it.
                    Flag flag = FlagRegistry.get(rs.getString("flag"));
                    if (flag == null) {
                        continue; // unknown flag - skip quietly
                    }
                    try {
                        // parse returning null skips the row silently, while an
                        // IllegalArgumentException is logged below. Neither stops the rest of the
                        // load.
                        Object value = flag.parse(rs.getString("value"));
                        if (value == null) {
                            continue;
                        }
                        region.flags().put(flag.name(), value);
                        // Only a parsed group other than ALL is stored. A NULL column, an
                        // unparseable one or ALL leaves the flag with no entry in flagGroups.
                        FlagGroup group = FlagGroup.parse(rs.getString("grp"));
                        if (group != null && group != FlagGroup.ALL) {
                            region.flagGroups().put(flag.name(), group);
                        }
                    } catch (IllegalArgumentException e) {
                        logger.warning("Skipping unreadable flag " + flag.name() + " on " + region + ": " + e.getMessage());
                    }
                }
            }
        }

        // Conditions and engine markers are read on a second connection.
        try (Connection connection = dataSource.getConnection()) {
            // Both methods need every region already present in byWorld. Because they run after
            // the flag phase, a region skipped earlier loses its conditions and markers too.
            loadConditions(connection, byWorld);
            loadMeta(connection, byWorld);
        }

        // Each world's regions become a list in the order their rows were read.
        Map<String, List<Region>> result = new LinkedHashMap<>();
        byWorld.forEach((world, regions) -> result.put(world, new ArrayList<>(regions.values())));
        return result;
    }

    /**
     * Reads the conditional flag rules saved by {@link #writeConditions}.
     * Rows are grouped by (world, region, rule index); a rule whose expression
     * no longer parses is skipped with a warning, and a rule without any
     * readable value is skipped silently.
     */
    private void loadConditions(Connection connection, Map<String, Map<String, Region>> byWorld) throws SQLException {
        // ConditionKey is a record, so rows with equal world, region and index share one map
        // entry. expressions keeps one expression per rule, and values collects that rule's parsed
        // flag values.
        Map<ConditionKey, String> expressions = new LinkedHashMap<>();
        Map<ConditionKey, Map<String, Object>> values = new LinkedHashMap<>();

        // Sorting by idx within each region makes the rules reach region.conditions() in their
        // saved order. For example, rows (idx 0, fly), (idx 0, pvp), (idx 1, fly) become two
        // rules, the first holding fly and pvp.
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT * FROM " + prefix + "region_condition ORDER BY world, region, idx");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // This check comes before the key is recorded, so a rule whose flags are all
                // unknown never gets an expressions entry and does not load.
                Flag flag = FlagRegistry.get(rs.getString("flag"));
                if (flag == null) {
                    continue; // unknown flag - skip quietly
                }
                ConditionKey key = new ConditionKey(rs.getString("world"), rs.getString("region"), rs.getInt("idx"));
                // Every row of a rule carries the same expression written by writeConditions, so
                // overwriting with put keeps that value.
                expressions.put(key, rs.getString("expression"));
                try {
                    Object value = flag.parse(rs.getString("value"));
                    if (value != null) {
                        values.computeIfAbsent(key, ignored -> new LinkedHashMap<>()).put(flag.name(), value);
                    }
                } catch (IllegalArgumentException e) {
                    // A single bad value is dropped; the rest of the rule loads.
                }
            }
        }

        expressions.forEach((key, expression) -> {
            Region region = find(byWorld, key.world(), key.region());
            Map<String, Object> flags = values.get(key);
            // A rule is restored only when its region exists and at least one of its values
            // parsed.
            if (region == null || flags == null || flags.isEmpty()) {
                return;
            }
            try {
                // An IllegalArgumentException from restore drops only this rule. The other rules
                // of the region are still added.
                region.conditions().add(ConditionRule.restore(expression, flags));
            } catch (IllegalArgumentException e) {
                logger.warning("Skipping condition on " + region + ": " + e.getMessage());
            }
        });
    }

    /** Engine markers: expiration, rent end and tenant. Unknown keys are ignored. */
    private void loadMeta(Connection connection, Map<String, Map<String, Region>> byWorld) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT * FROM " + prefix + "region_meta");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Region region = find(byWorld, rs.getString("world"), rs.getString("region"));
                if (region == null) {
                    continue;
                }
                String key = rs.getString("k");
                String value = rs.getString("v");
                // Keys must match those written by writeMeta exactly. Any other key falls through
                // to the default branch.
                switch (key) {
                    // parseLong maps an unreadable number to 0, which writeMeta treats as unset
                    // and does not write back.
                    case "expires-at" -> region.expiresAt(parseLong(value));
                    case "rented-until" -> region.rentedUntil(parseLong(value));
                    case "rented-by" -> {
                        // A value that parseUuid cannot read leaves the tenant unset.
                        UUID tenant = TextUtil.parseUuid(value);
                        if (tenant != null) {
                            region.rentedBy(tenant);
                        }
                    }
                    default -> {
                        // Unknown marker: ignored.
                    }
                }
            }
        }
    }

    /**
     * Trims before parsing, so " 1700 " gives 1700, while "abc" hits NumberFormatException and
     * gives 0.
     */
    private static long parseLong(String raw) {
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Returns null when either the world or the id is unknown. All four child-row loaders rely on
     * this to skip orphan rows.
     */
    private static Region find(Map<String, Map<String, Region>> byWorld, String world, String id) {
        Map<String, Region> regions = byWorld.get(world);
        return regions == null ? null : regions.get(id);
    }

    // ------------------------------------------------------------------
    // Save (dirty-only, single transaction per flush)
    // ------------------------------------------------------------------

    @Override
    public void saveWorld(String world, Collection<Region> all, Set<String> dirtyIds, Set<String> deletedIds) throws Exception {
        // Lookup by id for the dirty loop. If two regions share an id, the later one wins.
        Map<String, Region> index = new LinkedHashMap<>();
        for (Region region : all) {
            index.put(region.id(), region);
        }

        try (Connection connection = dataSource.getConnection()) {
            // Turning off auto-commit groups every delete and write below into the single commit.
            connection.setAutoCommit(false);
            try {
                for (String id : deletedIds) {
                    deleteRegion(connection, world, id);
                }
                for (String id : dirtyIds) {
                    Region region = index.get(id);
                    if (region == null) {
                        // Marked dirty but already gone from memory - treat as delete.
                        deleteRegion(connection, world, id);
                        continue;
                    }
                    writeRegion(connection, region);
                }
                connection.commit();
            } catch (SQLException e) {
                // On an SQLException none of this flush's changes remain, and the exception still
                // reaches the caller.
                connection.rollback();
                throw e;
            } finally {
                // Restores auto-commit before the connection goes back to the pool, where it may
                // be reused for another call.
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Falls back to "sr_" for null, empty, any character outside letters, digits and underscore,
     * or more than 32 characters. For example, "my-" gives "sr_" and "regions_" is kept.
     */
    private static String safePrefix(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "sr_";
        }
        // Identifiers cannot be parameterized; reject anything outside a safe charset.
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            if (!ok) {
                return "sr_";
            }
        }
        return raw.length() > 32 ? "sr_" : raw;
    }

    /**
     * Deletes from the child tables first and from the region table last. The region table matches
     * on its id column, and the other tables match on their region column.
     */
    private void deleteRegion(Connection connection, String world, String regionId) throws SQLException {
        for (String table : List.of("region_condition", "region_meta", "region_flag", "region_member", "region")) {
            try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM " + prefix + table
                    + (table.equals("region") ? " WHERE world = ? AND id = ?" : " WHERE world = ? AND region = ?"))) {
                statement.setString(1, world);
                statement.setString(2, regionId);
                statement.executeUpdate();
            }
        }
    }

    private void writeRegion(Connection connection, Region region) throws SQLException {
        Area area = region.area();
        // On an existing row the update list leaves created_at and created_by untouched, so the
        // values from the first insert stay. Every other column takes the new values.
        String upsert = "INSERT INTO " + prefix + "region (world, id, type, min_x, min_y, min_z, max_x, max_y, max_z, points, priority, "
            + " parent, created_at, created_by, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
            + "ON DUPLICATE KEY UPDATE type=VALUES(type), min_x=VALUES(min_x), min_y=VALUES(min_y), "
            + " min_z=VALUES(min_z), max_x=VALUES(max_x), max_y=VALUES(max_y), max_z=VALUES(max_z), "
            + " points=VALUES(points), priority=VALUES(priority), parent=VALUES(parent), "
            + " updated_at=VALUES(updated_at)";

        // A global area writes zeros for all six bounds instead of reading them from the area.
        boolean global = area.type() == RegionType.GLOBAL;
        try (PreparedStatement statement = connection.prepareStatement(upsert)) {
            statement.setString(1, region.world());
            statement.setString(2, region.id());
            statement.setString(3, area.type().lower());
            statement.setInt(4, global ? 0 : area.minX());
            statement.setInt(5, global ? 0 : area.minY());
            statement.setInt(6, global ? 0 : area.minZ());
            statement.setInt(7, global ? 0 : area.maxX());
            statement.setInt(8, global ? 0 : area.maxY());
            statement.setInt(9, global ? 0 : area.maxZ());
            // Shape data is serialized into the points column.
            statement.setString(10, RegionSerializer.shapeToString(area));
            statement.setInt(11, region.priority());
            // A null parentId becomes SQL NULL, which loadAll reads back as no parent.
            statement.setString(12, region.parentId());
            statement.setLong(13, region.createdAt());
            // Stored as the UUID string form, or NULL when the region has no creator.
            statement.setString(14, region.createdBy() == null ? null : region.createdBy().toString());
            statement.setLong(15, region.updatedAt());
            statement.executeUpdate();
        }

        // Members: replace wholesale.
        try (PreparedStatement statement = connection.prepareStatement(
            "DELETE FROM " + prefix + "region_member WHERE world = ? AND region = ?")) {
            statement.setString(1, region.world());
            statement.setString(2, region.id());
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + prefix
            + "region_member (world, region, kind, kind_t, value, label) VALUES (?,?,?,?,?,?)")) {
            // Owners and members share one batch; the boolean selects which Domain is written and
            // its kind value.
            addMembers(statement, region, true);
            addMembers(statement, region, false);
            statement.executeBatch();
        }

        // Flags: replace wholesale.
        try (PreparedStatement statement = connection.prepareStatement(
            "DELETE FROM " + prefix + "region_flag WHERE world = ? AND region = ?")) {
            statement.setString(1, region.world());
            statement.setString(2, region.id());
            statement.executeUpdate();
        }
        // Only flags known to FlagRegistry are written. An unknown key is left out, so it is not
        // stored for this region.
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO " + prefix + "region_flag (world, region, flag, value, grp) VALUES (?,?,?,?,?)")) {
            for (Map.Entry<String, Object> entry : region.flags().entrySet()) {
                Flag flag = FlagRegistry.get(entry.getKey());
                if (flag == null) {
                    continue;
                }
                statement.setString(1, region.world());
                statement.setString(2, region.id());
                statement.setString(3, flag.name());
                // toStorageString is the counterpart of the flag.parse call used by loadAll.
                statement.setString(4, flag.toStorageString(entry.getValue()));
                FlagGroup group = region.flagGroups().get(flag.name());
                // A region without a group entry for the flag stores NULL, which loadAll leaves as
                // no group.
                statement.setString(5, group == null ? null : group.lower());
                statement.addBatch();
            }
            statement.executeBatch();
        }

        // Both helpers use the same connection, so they are part of saveWorld's transaction.
        writeConditions(connection, region);
        writeMeta(connection, region);
    }

    /**
     * Replaces the region's conditional flag rules wholesale and rewrites
     * them from memory, the same way members and flags are handled.
     */
    private void writeConditions(Connection connection, Region region) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "DELETE FROM " + prefix + "region_condition WHERE world = ? AND region = ?")) {
            statement.setString(1, region.world());
            statement.setString(2, region.id());
            statement.executeUpdate();
        }
        // The delete above has already run, so a region whose rules were all removed ends up with
        // no stored rows.
        if (region.conditions().isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO " + prefix + "region_condition (world, region, idx, expression, flag, value) VALUES (?,?,?,?,?,?)")) {
            // Counts rules, not rows, and increments even when a rule contributed no rows. For
            // example, rules R0 {fly} and R1 {pvp, build} give rows (0, fly), (1, pvp) and (1,
            // build). The loader relies only on the order of the numbers, not on them being
            // consecutive.
            int index = 0;
            for (ConditionRule rule : region.conditions()) {
                for (Map.Entry<String, Object> entry : rule.flags().entrySet()) {
                    Flag flag = FlagRegistry.get(entry.getKey());
                    if (flag == null) {
                        continue;
                    }
                    statement.setString(1, region.world());
                    statement.setString(2, region.id());
                    statement.setInt(3, index);
                    // The expression is repeated on each row of the rule, and loadConditions keeps
                    // one copy per rule index.
                    statement.setString(4, rule.expression());
                    statement.setString(5, flag.name());
                    statement.setString(6, flag.toStorageString(entry.getValue()));
                    statement.addBatch();
                }
                index++;
            }
            statement.executeBatch();
        }
    }

    /** Only the markers the engine uses. */
    private void writeMeta(Connection connection, Region region) throws SQLException {
        // After the delete, only positive timestamps and a non-null tenant are written. A zero
        // value or a missing tenant therefore leaves no row, and loadMeta leaves that field unset.
        try (PreparedStatement statement = connection.prepareStatement(
            "DELETE FROM " + prefix + "region_meta WHERE world = ? AND region = ?")) {
            statement.setString(1, region.world());
            statement.setString(2, region.id());
            statement.executeUpdate();
        }
        Map<String, String> meta = new LinkedHashMap<>();
        if (region.expiresAt() > 0) {
            meta.put("expires-at", String.valueOf(region.expiresAt()));
        }
        if (region.rentedUntil() > 0) {
            meta.put("rented-until", String.valueOf(region.rentedUntil()));
        }
        if (region.rentedBy() != null) {
            meta.put("rented-by", region.rentedBy().toString());
        }
        if (meta.isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO " + prefix + "region_meta (world, region, k, v) VALUES (?,?,?,?)")) {
            for (Map.Entry<String, String> entry : meta.entrySet()) {
                statement.setString(1, region.world());
                statement.setString(2, region.id());
                statement.setString(3, entry.getKey());
                statement.setString(4, entry.getValue());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Writes one batch entry per player and per group. Players use kind_t 0 with the UUID string
     * and label. Groups use kind_t 1 with the group name and a NULL label. kind is 1 for owners
     * and 0 for members, matching the decoding in loadAll.
     */
    private void addMembers(PreparedStatement statement, Region region, boolean owners) throws SQLException {
        Domain domain = owners ? region.owners() : region.members();
        int kind = owners ? 1 : 0;
        for (Map.Entry<UUID, String> entry : domain.players().entrySet()) {
            statement.setString(1, region.world());
            statement.setString(2, region.id());
            statement.setInt(3, kind);
            statement.setInt(4, 0);
            statement.setString(5, entry.getKey().toString());
            statement.setString(6, entry.getValue());
            statement.addBatch();
        }
        for (String group : domain.groups()) {
            statement.setString(1, region.world());
            statement.setString(2, region.id());
            statement.setInt(3, kind);
            statement.setInt(4, 1);
            statement.setString(5, group);
            statement.setString(6, null);
            statement.addBatch();
        }
    }

    /**
     * Clears ready before closing, so isReady reports false while the pool shuts down. A second
     * call, or a call before initialize, skips the close.
     */
    @Override
    public void shutdown() {
        ready = false;
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    @Override public boolean isReady() {
        return ready;
    }

    /** True when the connected database reports itself as H2. */
    private static boolean isH2(Statement statement) {
        try {
            String engine = statement.getConnection().getMetaData().getDatabaseProductName();
            return engine != null && engine.startsWith("H2");
        } catch (SQLException unknown) {
            return false;
        }
    }
}
