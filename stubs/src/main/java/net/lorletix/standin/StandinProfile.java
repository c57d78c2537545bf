// Stand-in runtime (not Paper API): a PlayerProfile of a name and (maybe null) id.
package net.lorletix.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;

public record StandinProfile(String getName, UUID getId) implements PlayerProfile {}
