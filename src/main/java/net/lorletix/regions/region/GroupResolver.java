package net.lorletix.regions.region;

import net.lorletix.regions.Permissions;

import org.bukkit.entity.Player;

/**
 * Group membership check used by owner/member domains. The permission-only fallback
 * answers entirely from permission nodes.
 */
@FunctionalInterface
public interface GroupResolver {

    boolean inGroup(Player player, String group);

    /**
     * A null player is in no group; otherwise one permission node per group decides.
     */
    GroupResolver PERMISSION_ONLY = (player, group) ->
            player != null && player.hasPermission(Permissions.inGroup(group));
}
