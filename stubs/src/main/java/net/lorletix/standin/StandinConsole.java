// Stand-in for Paper's server console (ConsoleCommandSender): an operator named CONSOLE that keeps what it receives
// and prints each message as "[CONSOLE] text".
package net.lorletix.standin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class StandinConsole implements ConsoleCommandSender {

    private final List<String> messages = new CopyOnWriteArrayList<>();

    /** Every message received so far, as plain text. */
    public List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        StandinServer.out(getName(), text);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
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
        permissions().forEach((node, value) -> infos.add(new PermissionAttachmentInfo(this, node, value)));
        return infos;
    }
}
