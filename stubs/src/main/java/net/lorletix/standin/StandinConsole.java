// Stand-in for Paper's server console (ConsoleCommandSender): an operator named CONSOLE that prints each message it
// receives as "[CONSOLE] text".
package net.lorletix.standin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class StandinConsole implements ConsoleCommandSender {

    @Override
    public void sendMessage(Component message) {
        // Prints only the plain text, so colour and styling are dropped, where Paper's console
        // renders them.
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        StandinServer.out(getName(), text);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    private Map<String, Boolean> permissions() {
        return ((StandinPluginManager) Bukkit.getPluginManager()).permissions(true, Map.of());
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissions().containsKey(name.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions().getOrDefault(name.toLowerCase(java.util.Locale.ROOT), true);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> infos = new HashSet<>();
        permissions().forEach((node, value) -> infos.add(new PermissionAttachmentInfo(node, value)));
        return infos;
    }
}
