package net.lorletix.regions.listener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.region.Region;

/**
 * Evaluates the nonplayer-protection-domains protections of a destination
 * against a source set of regions, for non-player entities.
 *
 * A protected destination is allowed only when the source position shares at
 * least one domain name with it, or the source position is inside one of the
 * protected destination regions. Destinations without protection domains are
 * always allowed.
 */
final class NonPlayerDomains
{
    private NonPlayerDomains() {}

    /**
     * Whether a non-player entity may move from the source regions into every
     * candidate destination: each protected destination must share a domain
     * with the source or be one of the source regions.
     *
     * The source set is only materialized when a destination is actually
     * protected, so the common unprotected path never builds it.
     */
    static boolean allowed(List<Region> to, Supplier<List<Region>> from)
    {
        List<Region> fromRegions = null;
        Set<String> fromDomains = null;
        for (Region candidate : to)
        {
            List<String> toDomains = domains(candidate);
            if (toDomains.isEmpty()) continue;
            // The source set is built at most once, and only when the first protected destination
            // appears, so the supplier is never called when no destination is protected.
            if (fromRegions == null)
            {
                fromRegions = from.get();
                fromDomains = new HashSet<>();
                for (Region region : fromRegions) fromDomains.addAll(domains(region));
            }
            // A destination that is itself one of the source regions passes, whatever its domains.
            if (fromRegions.contains(candidate)) continue;
            if (!shareAny(toDomains, fromDomains)) return false;
        }
        return true;
    }

    /**
     * The normalized domain names protected by a region, or an empty list when
     * the region carries no protection-domains entry.
     */
    static List<String> domains(Region region)
    {
        // The entry is read from whichever region findFlagOwner returns; null means no entry
        // anywhere, giving an empty list.
        Region owner = region.findFlagOwner(Flags.NONPLAYER_PROTECTION_DOMAINS);
        if (owner == null) return List.of();
        List<String> names = new ArrayList<>();
        for (String value : Flag.asStringList(owner.effectiveFlag(Flags.NONPLAYER_PROTECTION_DOMAINS)))
        {
            // Null entries are dropped, and the rest are trimmed and lower-cased with the root
            // locale, so " Farm" and "farm" count as the same domain on any server locale.
            String name = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty()) names.add(name);
        }
        return names;
    }

    private static boolean shareAny(List<String> a, Set<String> b)
    {
        for (String value : a)
        {
            if (b.contains(value)) return true;
        }
        return false;
    }
}
