package net.lorletix.regions.integration;

import net.lorletix.regions.region.GroupResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Resolves {@code g:<group>} entries of owner and member lists. Group membership is read from
 * the {@code group.<name>} node, which the known permission plugins grant to every member of a
 * group; without one the node can still be given by hand. Safe on any thread.
 */
public final class GroupBridge implements GroupResolver {

    /** Permission plugins that expose their groups as {@code group.<name>} nodes. */
    private static final String[] PERMISSION_PLUGINS = {"LuckPerms", "ShadowPermissions"};

    /** The detected permission plugin's name, or null. */
    private volatile String source;

    /** Looks for an enabled permission plugin: at startup and whenever a plugin comes or goes. */
    public void detect() {
        String found = null;
        for (String name : PERMISSION_PLUGINS) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin != null && plugin.isEnabled()) {
                found = plugin.getName();
                break;
            }
        }
        this.source = found;
    }

    public boolean hasPermissionPlugin() {
        return source != null;
    }

    /** The permission plugin's name; only meaningful when {@link #hasPermissionPlugin()}. */
    public String source() {
        String current = source;
        return current == null ? "" : current;
    }

    @Override
    public boolean inGroup(Player player, String group) {
        return PERMISSION_ONLY.inGroup(player, group);
    }
}
