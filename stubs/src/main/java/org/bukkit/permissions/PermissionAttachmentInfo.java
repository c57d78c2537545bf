// Stand-in for Paper's org.bukkit.permissions.PermissionAttachmentInfo (class): one effective permission and its value
// (the stand-in keeps no PermissionAttachment objects).
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission; this.value = value;
    }

    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
