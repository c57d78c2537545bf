// Stand-in for Paper's org.bukkit.permissions.ServerOperator (interface).
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
