// Stand-in for Paper's org.bukkit.permissions.Permissible (interface).
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible extends ServerOperator {
    boolean isPermissionSet(String name);
    boolean hasPermission(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
