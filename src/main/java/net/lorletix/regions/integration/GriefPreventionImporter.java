/*
 * Converts GriefPrevention claim files into cuboid regions gathered in an ImportResult, without
 * adding them to any region manager. read lists the .yml files of the ClaimData folder and, per
 * file, counts it read, parses the two corners, applies the world filter, builds the region with
 * its parent link, owners, trusted entries and a chest-access flag, and adds it under its world. A
 * file that fails a check or throws is counted as skipped with a note. A file filtered out by
 * world is neither skipped nor imported.
 */
package net.lorletix.regions.integration;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.CuboidArea;
import net.lorletix.regions.region.Region;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Imports GriefPrevention claims from {@code plugins/GriefPrevention/ClaimData/*.yml}.
 *
 * Each file is one claim stored as plain keys on a configuration root: the two
 * corners as {@code world;x;y;z} strings, the owner as a UUID string, the
 * trusted lists as entry lists, and the claim's parent id for subclaims.
 */
public final class GriefPreventionImporter {

    private GriefPreventionImporter() {
    }

    public static File folderIn(File pluginsFolder) {
        return new File(pluginsFolder, "GriefPrevention/ClaimData");
    }

    public static boolean available(File pluginsFolder) {
        File folder = folderIn(pluginsFolder);
        // list() returns null for a folder that cannot be read; an empty folder still counts as
        // available.
        return folder.isDirectory() && folder.list() != null;
    }

    public static ImportResult read(File pluginsFolder, String worldFilter) {
        ImportResult result = new ImportResult("GriefPrevention");
        File folder = folderIn(pluginsFolder);
        // The suffix test is case-insensitive; a missing folder gives null and an empty result.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return result;
        }

        for (File file : files) {
            result.countRead();
            // Drops the four-character extension, so "42.yml" and "42.YML" both give "42".
            String claimId = file.getName().substring(0, file.getName().length() - 4);
            try {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                String lesser = yaml.getString("Lesser Boundary Corner");
                String greater = yaml.getString("Greater Boundary Corner");
                if (lesser == null || greater == null) {
                    result.countSkipped(claimId + ": missing corners");
                    continue;
                }
                String[] low = lesser.split(";");
                String[] high = greater.split(";");
                // Each corner must hold at least world, x, y and z separated by semicolons.
                if (low.length < 4 || high.length < 4) {
                    result.countSkipped(claimId + ": unreadable corners");
                    continue;
                }
                String world = low[0];
                // A claim from another world is counted as read but not as skipped.
                if (worldFilter != null && !worldFilter.equalsIgnoreCase(world)) {
                    continue;
                }
                // The cast truncates toward zero, so "12.7" becomes 12 and "-3.9" becomes -3.
                int minX = (int) Double.parseDouble(low[1]);
                int minZ = (int) Double.parseDouble(low[3]);
                int maxX = (int) Double.parseDouble(high[1]);
                int maxZ = (int) Double.parseDouble(high[3]);
                World live = Bukkit.getWorld(world);
                // With the world loaded the claim spans its full height, with the stored Y values
                // ignored; getMaxHeight is exclusive, so 320 gives maxY 319. Stored Y is used only
                // when the world is not loaded.
                int minY = live != null ? live.getMinHeight() : (int) Double.parseDouble(low[2]);
                int maxY = live != null ? live.getMaxHeight() - 1 : (int) Double.parseDouble(high[2]);

                // The prefix keeps imported ids apart from existing ones; an id that fails
                // validation skips the claim.
                String id = "gp_" + TextUtil.normalizeId(claimId);
                if (!TextUtil.isValidRegionId(id)) {
                    result.countSkipped(claimId + ": name cannot be converted");
                    continue;
                }
                Region region = new Region(id, world, new CuboidArea(minX, minY, minZ, maxX, maxY, maxZ));

                // A parent id of 0 or more marks a subclaim: it links to "gp_" plus the raw
                // number, without normalizeId, and gets priority 1, while top-level claims get no
                // priority call here.
                long parent = yaml.getLong("Parent Claim ID", -1L);
                if (parent >= 0) {
                    region.parentId("gp_" + parent);
                    region.priority(1);
                }

                String owner = yaml.getString("Owner", "");
                UUID ownerId = TextUtil.parseUuid(owner);
                // A missing or non-UUID owner is kept as an ownerless claim with a note, not
                // skipped.
                if (ownerId != null) {
                    region.owners().addPlayer(ownerId, "?");
                } else {
                    result.note(claimId + ": administrative claim, no owner");
                }

                // Builders and Managers become owners; Containers and Accessors become members.
                addAll(region, yaml.getStringList("Builders"), true);
                addAll(region, yaml.getStringList("Managers"), true);
                addAll(region, yaml.getStringList("Containers"), false);
                addAll(region, yaml.getStringList("Accessors"), false);

                // Containers stay closed to everyone outside the claim's owners and members.
                region.flags().put(Flags.CHEST_ACCESS.name(), State.DENY);
                region.flagGroups().put(Flags.CHEST_ACCESS.name(), FlagGroup.NONMEMBERS);
                result.countFlags(1);

                result.add(world, region);
            } catch (Exception e) {
                result.countSkipped(claimId + ": " + e.getMessage());
            }
        }
        return result;
    }

    /** Entries are UUID strings or player names; names are added as {@code name:} groups. */
    private static void addAll(Region region, List<String> entries, boolean owner) {
        for (String entry : entries) {
            if (entry == null || entry.isBlank() || entry.equals("public")) {
                continue;
            }
            UUID uuid = TextUtil.parseUuid(entry);
            if (uuid != null) {
                if (owner) {
                    region.owners().addPlayer(uuid, "?");
                } else {
                    region.members().addPlayer(uuid, "?");
                }
            } else if (owner) {
                region.owners().addGroup("name:" + entry.toLowerCase(Locale.ROOT));
            } else {
                region.members().addGroup("name:" + entry.toLowerCase(Locale.ROOT));
            }
        }
    }
}
