/*
 * PlaceholderAPI expansion under the identifier shadowregions that answers placeholders from
 * region queries. onRequest lowercases the key; for an online player it first tries keys about the
 * region set at the player's position and flag_ lookups, and any key left unanswered falls through
 * to keys that need only a player id. Unknown keys return null, which PlaceholderAPI treats as an
 * unknown placeholder. The constructor is private, so register is the only way in.
 */
package net.lorletix.regions.integration;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.util.TextUtil;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion in its own class, registered only through
 * {@link Placeholders} once PlaceholderAPI is known to be present.
 */
public final class PlaceholderBridge extends PlaceholderExpansion {

    private final RegionsCore core;

    private PlaceholderBridge(RegionsCore core) {
        this.core = core;
    }

    /**
     * Reports "active" when PlaceholderAPI accepts the expansion, and "error" when it refuses it.
     */
    static String register(RegionsCore core) {
        // register() returns PlaceholderAPI's acceptance as a boolean, turned into a status word.
        return new PlaceholderBridge(core).register() ? "active" : "error";
    }

    @Override
    public String getIdentifier() {
        return "shadowregions";
    }

    @Override
    public String getAuthor() {
        return "Arcwright";
    }

    @Override
    public String getVersion() {
        return core.version();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // Keys match regardless of case: "Current" and "current" give the same answer.
        String key = params.toLowerCase(Locale.ROOT);

        if (offline instanceof Player player) {
            ApplicableRegionSet set = core.sessions().query(player);
            Region region = set.highest();
            switch (key) {
                // current and current_name differ only without a region: "-" versus an empty
                // string.
                case "current":      return region == null ? "-" : region.id();
                case "current_name": return region == null ? "" : region.id();
                case "count":        return String.valueOf(set.size());
                case "owner":
                case "owners":       return region == null ? "-" : set.ownerNames();
                case "members":
                    return region == null || region.members().isEmpty() ? "-" : region.members().toString();
                case "priority":     return region == null ? "0" : String.valueOf(region.priority());
                case "is_member":    return yesNo(set.isMember(player));
                case "is_owner":     return yesNo(set.isOwner(player));
                case "bypass":       return yesNo(core.sessions().bypass(player));
                // Counts regions in the player's world, 0 when that world has no manager.
                case "world_total":
                    RegionManager manager = core.container().get(player.getWorld());
                    return String.valueOf(manager == null ? 0 : manager.size());
                default:
                    break;
            }
            // "flag_pvp" looks up the flag "pvp"; an unknown flag or a missing value gives an
            // empty string.
            if (key.startsWith("flag_")) {
                Flag flag = FlagRegistry.get(key.substring(5));
                if (flag == null) {
                    return "";
                }
                Object value = set.queryValue(player, flag);
                return value == null ? "" : flag.display(value);
            }
        }

        // Reached by offline players and by online players whose key matched nothing above, so
        // owned, owned_blocks and total work for both.
        if (offline == null) {
            return "";
        }
        return switch (key) {
            case "owned"        -> String.valueOf(core.regions().ownedCount(offline.getUniqueId()));
            case "owned_blocks" -> TextUtil.number(core.regions().ownedVolume(offline.getUniqueId()));
            case "total"        -> String.valueOf(core.container().totalRegions());
            default             -> null;
        };
    }

    /**
     * Yes and no come from the message keys flag.value-yes and flag.value-no, fetched with a null
     * receiver.
     */
    private String yesNo(boolean value) {
        return core.messages().text(null, value ? "flag.value-yes" : "flag.value-no");
    }
}
