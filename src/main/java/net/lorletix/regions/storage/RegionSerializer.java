/*
 * Converts a region into nested maps of strings, numbers, lists and maps, and rebuilds a region
 * from a Bukkit configuration section that uses the same keys. toMap writes the shape keys for the
 * area type, then priority, parent, owners and members, flags in their FlagRegistry storage form,
 * flag groups, condition rules and a meta block. fromSection reads these back in the same order.
 * It skips unknown flags and drops malformed entries, and returns null only when the section is
 * null or the shape data is unusable. A second set of methods encodes polygon points, sphere
 * shapes and cylinder shapes as single compact strings and parses them back.
 */
package net.lorletix.regions.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorletix.regions.condition.ConditionRule;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.CylinderArea;
import net.lorletix.regions.region.GlobalArea;
import net.lorletix.regions.region.PolygonArea;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionType;
import net.lorletix.regions.region.SphereArea;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Converts a {@link Region} to a plain nested map and rebuilds it from a
 * configuration section.
 */
public final class RegionSerializer {

    /**
     * Only static methods are offered, so instances cannot be created.
     */
    private RegionSerializer() {}

    /**
     * Entries go into a LinkedHashMap, so the output key order is fixed: type, shape keys,
     * priority, parent, owners, members, flags, the optional groups and conditions, then meta.
     */
    public static Map<String, Object> toMap(Region region) {
        Map<String, Object> map = new LinkedHashMap<>();
        Area area = region.area();
        // The lowercase name is read back by RegionType.parse in fromSection, with cuboid as the
        // default when the key is missing.
        map.put("type", area.type().lower());
        switch (area.type()) {
            case CUBOID -> {
                map.put("min", vec(area.minX(), area.minY(), area.minZ()));
                map.put("max", vec(area.maxX(), area.maxY(), area.maxZ()));
            }
            case POLYGON -> {
                List<String> points = new ArrayList<>();
                // Only x and z are kept, as an "x,z" string, because the height comes from min-y
                // and max-y. For example, a point (10, 64, -5) becomes "10,-5".
                for (BlockVec p : area.points()) points.add(p.x() + "," + p.z());
                map.put("points", points);
                map.put("min-y", area.minY());
                map.put("max-y", area.maxY());
            }
            case SPHERE -> {
                var sphere = (SphereArea) area;
                map.put("centre", vec(sphere.centre().x(), sphere.centre().y(), sphere.centre().z()));
                map.put("radius", sphere.radius());
            }
            case CYLINDER -> {
                var cylinder = (CylinderArea) area;
                // The centre y is written as 0 because the cylinder height is carried by min-y and
                // max-y, and cylinder() reads back only x and z.
                map.put("centre", vec(cylinder.centre().x(), 0, cylinder.centre().z()));
                map.put("radius-x", cylinder.radiusX());
                map.put("radius-z", cylinder.radiusZ());
                map.put("min-y", area.minY());
                map.put("max-y", area.maxY());
            }
            // GLOBAL writes no shape keys, and fromSection maps it to GlobalArea.INSTANCE.
            default -> {
            }
        }
        map.put("priority", region.priority());
        // The key is left out when there is no parent, and fromSection treats a missing or blank
        // value as no parent.
        if (region.parentId() != null) map.put("parent", region.parentId());
        map.put("owners", domain(region.owners().players(), region.owners().groups()));
        map.put("members", domain(region.members().players(), region.members().groups()));

        Map<String, Object> flags = new LinkedHashMap<>();
        region.flags().forEach((name, value) -> {
            Flag flag = FlagRegistry.get(name);
            // A name that FlagRegistry does not know is written as its raw value. fromSection
            // skips such names, so they do not survive a save and load.
            flags.put(name, flag == null ? value : flag.toStorage(value));
        });
        map.put("flags", flags);

        if (!region.flagGroups().isEmpty()) {
            Map<String, Object> groups = new LinkedHashMap<>();
            region.flagGroups().forEach((name, group) -> groups.put(name, group.lower()));
            map.put("flag-groups", groups);
        }

        // The conditions list is written only when there are rules. Each entry holds the "when"
        // expression and a flags map, encoded the same way as the region's own flags.
        if (!region.conditions().isEmpty()) {
            List<Map<String, Object>> rules = new ArrayList<>();
            for (ConditionRule rule : region.conditions()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("when", rule.expression());
                Map<String, Object> ruleFlags = new LinkedHashMap<>();
                rule.flags().forEach((name, value) -> {
                    Flag flag = FlagRegistry.get(name);
                    ruleFlags.put(name, flag == null ? value : flag.toStorage(value));
                });
                entry.put("flags", ruleFlags);
                rules.add(entry);
            }
            map.put("conditions", rules);
        }

        Map<String, Object> meta = new LinkedHashMap<>();
        // Both timestamps are always written. The other meta keys appear only when set, and expiry
        // and rent use a value of 0 or less to mean unset.
        meta.put("created-at", region.createdAt());
        meta.put("updated-at", region.updatedAt());
        if (region.createdBy() != null) meta.put("created-by", region.createdBy().toString());
        if (region.expiresAt() > 0) meta.put("expires-at", region.expiresAt());
        if (region.rentedUntil() > 0) meta.put("rented-until", region.rentedUntil());
        if (region.rentedBy() != null) meta.put("rented-by", region.rentedBy().toString());
        map.put("meta", meta);
        return map;
    }

    /**
     * The x/y/z map is used for min, max and centre, and is read back through
     * getConfigurationSection on the same key.
     */
    private static Map<String, Object> vec(int x, int y, int z) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        return map;
    }

    /**
     * Players are keyed by UUID string, with the stored name as the value. Groups become a list,
     * and readDomain reverses both.
     */
    private static Map<String, Object> domain(Map<UUID, String> players, Set<String> groups) {
        Map<String, Object> map = new LinkedHashMap<>();
        Map<String, Object> pm = new LinkedHashMap<>();
        players.forEach((id, name) -> pm.put(id.toString(), name));
        map.put("players", pm);
        map.put("groups", new ArrayList<>(groups));
        return map;
    }

    /** Rebuilds a region from a section, or {@code null} when the data is unusable. */
    public static Region fromSection(String id, String world, ConfigurationSection s) {
        if (s == null) return null;
        // A missing type defaults to "cuboid", and CUBOID is passed as the fallback for text that
        // does not parse.
        RegionType type = RegionType.parse(s.getString("type", "cuboid"), RegionType.CUBOID);
        Area area = switch (type) {
            case CUBOID -> cuboid(s);
            case POLYGON -> polygon(s);
            case SPHERE -> sphere(s);
            case CYLINDER -> cylinder(s);
            case GLOBAL -> GlobalArea.INSTANCE;
        };
        // A null area means the shape data was unusable, so no region is built.
        if (area == null) return null;

        // The global id always gets Region.global(world), whatever area was read, and every other
        // id is built on the parsed area.
        Region region = Region.GLOBAL_ID.equals(id) ? Region.global(world) : new Region(id, world, area);
        region.priority(s.getInt("priority", 0));

        String parent = s.getString("parent");
        // The parent id is lowercased before it is stored.
        if (parent != null && !parent.isBlank()) region.parentId(parent.toLowerCase());

        // The boolean chooses the target: true fills owners and false fills members.
        readDomain(s.getConfigurationSection("owners"), region, true);
        readDomain(s.getConfigurationSection("members"), region, false);

        ConfigurationSection flagSection = s.getConfigurationSection("flags");
        if (flagSection != null) {
            for (String key : flagSection.getKeys(false)) {
                Flag flag = FlagRegistry.get(key);
                // Unknown keys are skipped. Values are stored under flag.name() rather than the
                // raw key, and a null result from fromStorage is dropped.
                if (flag == null) continue;
                Object value = flag.fromStorage(flagSection.get(key));
                if (value != null) region.flags().put(flag.name(), value);
            }
        }

        ConfigurationSection groupSection = s.getConfigurationSection("flag-groups");
        if (groupSection != null) {
            for (String key : groupSection.getKeys(false)) {
                Flag flag = FlagRegistry.get(key);
                if (flag == null) continue;
                FlagGroup group = FlagGroup.parse(groupSection.getString(key));
                // A group that fails to parse is not stored, and neither is ALL, so only groups
                // other than ALL end up in the map.
                if (group != null && group != FlagGroup.ALL) region.flagGroups().put(flag.name(), group);
            }
        }

        // An entry without "when", or whose "flags" value is not a map, is skipped.
        List<Map<?, ?>> rules = s.getMapList("conditions");
        for (Map<?, ?> raw : rules) {
            Object expr = raw.get("when");
            Object rawFlags = raw.get("flags");
            if (expr == null || !(rawFlags instanceof Map<?, ?> fm)) continue;
            try {
                Map<String, Object> typed = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : fm.entrySet()) {
                    Flag flag = FlagRegistry.get(String.valueOf(e.getKey()));
                    if (flag == null) continue;
                    Object value = flag.fromStorage(e.getValue());
                    if (value != null) typed.put(flag.name(), value);
                }
                // A rule is added only when at least one of its flags is known and parses, so a
                // rule whose flags are all unknown or invalid is dropped.
                if (!typed.isEmpty()) region.conditions().add(ConditionRule.restore(String.valueOf(expr), typed));
            } catch (IllegalArgumentException ignored) {
                // one bad rule should not stop the region from loading
            }
        }

        ConfigurationSection meta = s.getConfigurationSection("meta");
        if (meta != null) {
            // A missing created-at becomes the current time. It must be set first, because
            // updated-at defaults to the created-at value just stored.
            region.createdAt(meta.getLong("created-at", System.currentTimeMillis()));
            region.updatedAt(meta.getLong("updated-at", region.createdAt()));
            UUID by = TextUtil.parseUuid(meta.getString("created-by"));
            if (by != null) region.createdBy(by);
            // A missing value reads as 0, which matches toMap leaving these keys out when they are
            // not positive.
            region.expiresAt(meta.getLong("expires-at", 0));
            region.rentedUntil(meta.getLong("rented-until", 0));
            UUID rentedBy = TextUtil.parseUuid(meta.getString("rented-by"));
            if (rentedBy != null) region.rentedBy(rentedBy);
        }
        return region;
    }

    /**
     * Both the min and max sections are required. A missing coordinate inside either one reads as
     * 0.
     */
    private static Area cuboid(ConfigurationSection s) {
        ConfigurationSection min = s.getConfigurationSection("min");
        ConfigurationSection max = s.getConfigurationSection("max");
        if (min == null || max == null) return null;
        return new CuboidArea(min.getInt("x"), min.getInt("y"), min.getInt("z"),
                max.getInt("x"), max.getInt("y"), max.getInt("z"));
    }

    /**
     * The points are read from the same "x,z" strings that toMap writes.
     */
    private static Area polygon(ConfigurationSection s) {
        List<String> raw = s.getStringList("points");
        List<BlockVec> points = new ArrayList<>();
        for (String entry : raw) {
            String[] parts = entry.split(",");
            // An entry with fewer than two comma-separated parts, or with a part that is not an
            // integer, is skipped. Parts after the second are ignored, so "4,7,9" gives the point
            // (4, 0, 7).
            if (parts.length < 2) continue;
            try {
                points.add(new BlockVec(Integer.parseInt(parts[0].trim()), 0, Integer.parseInt(parts[1].trim())));
            } catch (NumberFormatException ignored) {
            }
        }
        // Fewer than three usable points cannot form a polygon, so null is returned. The heights
        // default to 0 and 255.
        if (points.size() < 3) return null;
        return new PolygonArea(points, s.getInt("min-y", 0), s.getInt("max-y", 255));
    }

    private static Area sphere(ConfigurationSection s) {
        ConfigurationSection centre = s.getConfigurationSection("centre");
        if (centre == null) return null;
        int radius = s.getInt("radius", 0);
        // A missing radius reads as 0 and is rejected, along with any value below 1.
        if (radius < 1) return null;
        return new SphereArea(centre.getInt("x"), centre.getInt("y"), centre.getInt("z"), radius);
    }

    private static Area cylinder(ConfigurationSection s) {
        ConfigurationSection centre = s.getConfigurationSection("centre");
        if (centre == null) return null;
        int rx = s.getInt("radius-x", 0);
        // radius-z defaults to radius-x, so a section with only radius-x set to 5 gives a 5 by 5
        // cylinder.
        int rz = s.getInt("radius-z", rx);
        if (rx < 1 || rz < 1) return null;
        return new CylinderArea(centre.getInt("x"), centre.getInt("z"), rx, rz,
                s.getInt("min-y", 0), s.getInt("max-y", 255));
    }

    /**
     * Player keys that TextUtil.parseUuid does not accept are skipped, and a missing name is
     * stored as "?".
     */
    private static void readDomain(ConfigurationSection s, Region region, boolean owners) {
        if (s == null) return;
        ConfigurationSection players = s.getConfigurationSection("players");
        if (players != null) {
            for (String key : players.getKeys(false)) {
                UUID uuid = TextUtil.parseUuid(key);
                if (uuid == null) continue;
                String name = players.getString(key, "?");
                if (owners) region.owners().addPlayer(uuid, name);
                else region.members().addPlayer(uuid, name);
            }
        }
        for (String group : s.getStringList("groups")) {
            if (owners) region.owners().addGroup(group);
            else region.members().addGroup(group);
        }
    }

    // ---------- compact string forms ----------

    /** Encodes the non-rectangular shape of an area (polygon/sphere/cylinder); cuboids have no encoding. */
    public static String shapeToString(Area area) {
        // Cuboid and global areas return null. A cylinder string leaves out its heights, which
        // shapeFromString takes as parameters. A sphere centred at (0, 64, 0) with radius 8
        // becomes "sphere:0,64,0,8".
        return switch (area.type()) {
            case POLYGON -> pointsToString(area);
            case SPHERE -> {
                SphereArea sphere = (SphereArea) area;
                yield "sphere:" + sphere.centre().x() + "," + sphere.centre().y() + ","
                        + sphere.centre().z() + "," + sphere.radius();
            }
            case CYLINDER -> {
                CylinderArea cylinder = (CylinderArea) area;
                yield "cyl:" + cylinder.centre().x() + "," + cylinder.centre().z() + ","
                        + cylinder.radiusX() + "," + cylinder.radiusZ();
            }
            default -> null;
        };
    }

    /** Rebuilds a sphere or cylinder shape, or {@code null} when the string is not usable. */
    public static Area shapeFromString(RegionType type, String raw, int minY, int maxY) {
        // A null or blank string gives null before any parsing starts.
        if (raw == null || raw.isBlank()) return null;
        try {
            if (type == RegionType.SPHERE && raw.startsWith("sphere:")) {
                // substring(7) removes the seven-character "sphere:" prefix, and parts beyond the
                // fourth are ignored. The minY and maxY arguments are not used for spheres.
                String[] parts = raw.substring(7).split(",");
                if (parts.length < 4) return null;
                return new SphereArea(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
            }
            if (type == RegionType.CYLINDER && raw.startsWith("cyl:")) {
                // substring(4) removes the four-character "cyl:" prefix. The centre x, centre z
                // and both radii come from the string, and the heights come from the arguments.
                String[] parts = raw.substring(4).split(",");
                if (parts.length < 4) return null;
                return new CylinderArea(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()), minY, maxY);
            }
        } catch (NumberFormatException ignored) {
        }
        // null is also returned when the type and prefix do not match, such as a POLYGON type or a
        // "cyl:" string with the SPHERE type.
        return null;
    }

    /**
     * Points are joined with ';' between them and no trailing separator, so (1, 2) and (3, 4)
     * become "1,2;3,4". An area with no points gives an empty string.
     */
    public static String pointsToString(Area area) {
        StringBuilder sb = new StringBuilder();
        for (BlockVec p : area.points()) {
            if (!sb.isEmpty()) sb.append(';');
            sb.append(p.x()).append(',').append(p.z());
        }
        return sb.toString();
    }

    /**
     * Null or blank input returns an empty list. Unlike polygon(), no minimum of three points is
     * enforced, and every point has y set to 0.
     */
    public static List<BlockVec> pointsFromString(String raw) {
        List<BlockVec> points = new ArrayList<>();
        if (raw == null || raw.isBlank()) return points;
        for (String token : raw.split(";")) {
            // A token with fewer than two parts, or with a part that is not an integer, is skipped
            // without stopping the remaining tokens.
            String[] parts = token.split(",");
            if (parts.length < 2) continue;
            try {
                points.add(new BlockVec(Integer.parseInt(parts[0].trim()), 0, Integer.parseInt(parts[1].trim())));
            } catch (NumberFormatException ignored) {
            }
        }
        return points;
    }
}
