/*
 * Lists the online players as heads, paged over the inner slots of a six-row menu, and marks each
 * one as owner, member or neither of the region. A right click makes the player an owner and a
 * left click makes them a member, each time removing them from the other domain first. The
 * permission check, touch, session invalidation and refresh follow the same pattern as
 * MembersMenu, whose action helper decides which right is needed.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.Slots;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Pick an online player to add as member (left-click) or owner (right-click). */
public final class OnlinePickerMenu extends Menu {

    private final RegionManager manager;
    private final Region region;
    /**
     * Zero-based page index. It survives refreshes and is clamped in build when fewer players
     * remain.
     */
    private int page;

    public OnlinePickerMenu(RegionsCore core, Player viewer, RegionManager manager, Region region) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
    }

    @Override
    protected Component title() {
        return core.messages().render(viewer, "menu.online.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        MessageService m = core.messages();
        fillEmpty(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());

        // The list of online players is copied fresh on each build, so a page's contents shift
        // when players join or leave between refreshes.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        int[] slots = Slots.inner(6);
        int perPage = slots.length;
        // Integer division gives the last page index. With 28 slots per page, 30 players give (30
        // - 1) / 28 = 1, so pages 0 and 1 exist. With no players, -1 / 28 is 0 and the max keeps
        // the result at 0.
        int maxPage = Math.max(0, (players.size() - 1) / perPage);
        // Pulls the page back if players left since the last build, so the index math below never
        // starts past the list.
        page = Math.min(page, maxPage);

        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= players.size()) {
                break;
            }
            Player target = players.get(index);
            // Owner takes precedence over member for the state line, and either one makes the head
            // glow.
            boolean isOwner = region.owners().containsPlayer(target.getUniqueId());
            boolean isMember = region.members().containsPlayer(target.getUniqueId());

            List<Component> lore = new ArrayList<>();
            String state = isOwner ? m.text(viewer, "menu.online.state-owner")
                    : isMember ? m.text(viewer, "menu.online.state-member")
                    : m.text(viewer, "menu.online.state-none");
            lore.add(m.render(viewer, "menu.online.state", "state", state));
            lore.add(Component.empty());
            lore.addAll(m.lines(viewer, "menu.online.lore"));

            set(slots[i],
                    ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(target)
                            .name(m.parse("<white><n>", "n", target.getName()))
                            .lore(lore)
                            .glow(isOwner || isMember)
                            .hideAll().build(),
                    e -> {
                        // Ownership is read again at click time instead of reusing the build-time
                        // state. Owner rights are therefore needed for a right click and for any
                        // click on a current owner, whom a left click would demote to member.
                        boolean owner = region.owners().containsPlayer(target.getUniqueId());
                        String action = MembersMenu.action(owner, e.isRightClick());
                        if (!core.regions().canManage(viewer, region, action)) {
                            error();
                            m.send(viewer, "command.no-permission",
                                    "perm", Permissions.describe(action));
                            return;
                        }
                        // Removing from the opposite domain first leaves the player in only the
                        // chosen one.
                        if (e.isRightClick()) {
                            region.members().removePlayer(target.getUniqueId());
                            region.owners().addPlayer(target.getUniqueId(), target.getName());
                            m.send(viewer, "member.owner-added", "name", target.getName(), "region", region.id());
                        } else {
                            region.owners().removePlayer(target.getUniqueId());
                            region.members().addPlayer(target.getUniqueId(), target.getName());
                            m.send(viewer, "member.member-added", "name", target.getName(), "region", region.id());
                        }
                        manager.touch(region);
                        core.sessions().invalidateAll();
                        success();
                        refresh();
                    });
        }

        // The previous and next arrows appear only when that page exists, and each one just moves
        // the index and refreshes. The back arrow sits between them at 49.
        if (page > 0) {
            set(45, ItemBuilder.of(Material.ARROW).name(m.render(viewer, "gui.previous-page")).hideAll().build(), e -> {
                page--;
                refresh();
            });
        }
        if (page < maxPage) {
            set(53, ItemBuilder.of(Material.ARROW).name(m.render(viewer, "gui.next-page")).hideAll().build(), e -> {
                page++;
                refresh();
            });
        }
        set(49, ItemBuilder.of(Material.ARROW).name(m.render(viewer, "gui.back")).hideAll().build(), e -> back());
    }
}
