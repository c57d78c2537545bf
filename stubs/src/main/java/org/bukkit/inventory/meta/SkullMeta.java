// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta (interface).
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
    void setPlayerProfile(PlayerProfile profile);
}
