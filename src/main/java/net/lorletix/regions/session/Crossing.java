/*
 * Keeps each crossed region whose flag owner, from findFlagOwner, does not appear on the parent
 * chain of any base region. Candidates with no owner are dropped, and an empty base keeps every
 * owned candidate.
 */
package net.lorletix.regions.session;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.region.Region;

/** Border-crossing logic. */
public final class Crossing {
    private Crossing() {
    }

    /** The crossed regions whose flag-owning region is not inside any region of {@code base}. */
    public static List<Region> newlyCrossed(List<Region> crossed, List<Region> base, Flag flag) {
        List<Region> out = new ArrayList<>(crossed.size());
        for (Region candidate : crossed) {
            Region owner = candidate.findFlagOwner(flag);
            if (owner != null && !insideAny(owner, base)) {
                out.add(candidate);
            }
        }
        return out;
    }

    static boolean insideAny(Region owner, List<Region> base) {
        for (Region root : base) {
            Region cursor = root;
            int guard = 0;
            // Regions are compared by identity, and at most 32 regions per root, the root
            // included, are checked, so a cyclic or very deep parent chain still stops.
            while (cursor != null && guard++ < 32) {
                if (cursor == owner) {
                    return true;
                }
                cursor = cursor.parent();
            }
        }
        return false;
    }
}
