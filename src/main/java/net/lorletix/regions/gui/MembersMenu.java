/*
 * Shows a region's owners and members as two 12-slot blocks of heads and group banners, and lets
 * the viewer promote, demote or remove each entry by clicking it. build lays out the page from the
 * region's current domains. Every click that changes something checks rights through allowed,
 * edits the owner or member domain, calls manager.touch, invalidates all sessions and then calls
 * refresh, so the page is rebuilt from the new state. Adding by name goes through a text prompt
 * that ends in an rg command, while the online button opens OnlinePickerMenu with this menu as its
 * parent.
 */
package net.lorletix.regions.gui;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.region.Domain;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Region owners and members UI. */
public final class MembersMenu extends Menu {

    /**
     * Left block of the six-row grid, columns 1 to 3 of rows 1 to 4, so at most 12 owner entries
     * are drawn, and players and groups share these slots.
     */
    private static final int[] OWNER_SLOTS = {10, 11, 12, 19, 20, 21, 28, 29, 30, 37, 38, 39};
    /**
     * Mirror block in columns 5 to 7 for members, which leaves column 4 free for the two header
     * icons at slots 4 and 13.
     */
    private static final int[] MEMBER_SLOTS = {14, 15, 16, 23, 24, 25, 32, 33, 34, 41, 42, 43};

    private final MenuLayout layout;
    private final RegionManager manager;
    private final Region region;

    public MembersMenu(RegionsCore core, Player viewer, RegionManager manager, Region region) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
        // Button slots, materials, names and the filler are read from the layout stored under
        // members. Each lookup in build passes a key and a literal fallback.
        this.layout = core.menu("members");
    }

    @Override
    protected Component title() {
        return layout.title(viewer, "menu.members.title", "region", region.id());
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        MessageService m = core.messages();
        // Filler goes in first so unassigned slots are covered, and every later set overwrites it.
        fillEmpty(layout.filler());

        set(4, ItemBuilder.of(Material.GOLDEN_HELMET)
                .name(m.render(viewer, "menu.members.owners.name"))
                .lore(m.lines(viewer, "menu.members.owners.lore"))
                .hideAll().build());
        set(13, ItemBuilder.of(Material.LEATHER_HELMET)
                .name(m.render(viewer, "menu.members.members.name"))
                .lore(m.lines(viewer, "menu.members.members.lore"))
                .hideAll().build());

        // Both sides are read from the live domains on each build, which is why refresh after a
        // click shows the change.
        fill(region.owners(), OWNER_SLOTS, true);
        fill(region.members(), MEMBER_SLOTS, false);

        set(layout.slot("add-owner", 47),
                ItemBuilder.of(layout.material("add-owner", Material.GOLDEN_HELMET))
                        .name(layout.name(viewer, "add-owner", "menu.members.add-owner.name"))
                        .lore(m.lines(viewer, "menu.members.add-owner.lore"))
                        .hideAll().build(),
                e -> add(true));
        set(layout.slot("add-member", 48),
                ItemBuilder.of(layout.material("add-member", Material.LEATHER_HELMET))
                        .name(layout.name(viewer, "add-member", "menu.members.add-member.name"))
                        .lore(m.lines(viewer, "menu.members.add-member.lore"))
                        .hideAll().build(),
                e -> add(false));
        set(layout.slot("online", 50),
                ItemBuilder.of(layout.material("online", Material.PLAYER_HEAD))
                        .name(layout.name(viewer, "online", "menu.members.online.name"))
                        .lore(m.lines(viewer, "menu.members.online.lore", "count", Bukkit.getOnlinePlayers().size()))
                        .hideAll().build(),
                e -> {
                    // The picker gets this menu as its parent, so its back button can return here.
                    click();
                    new OnlinePickerMenu(core, viewer, manager, region).parent(this).open();
                });

        set(layout.slot("back", 45),
                ItemBuilder.of(layout.material("back", Material.ARROW))
                        .name(layout.name(viewer, "back", "gui.back"))
                        .hideAll().build(),
                e -> back());
        set(layout.slot("close", 53),
                ItemBuilder.of(layout.material("close", Material.BARRIER))
                        .name(layout.name(viewer, "close", "gui.close"))
                        .hideAll().build(),
                e -> close());
    }

    /**
     * Places the domain's players first and then its groups into slots, in iteration order, and
     * stops silently when the 12 slots run out. A domain with 10 players and 5 groups shows all 10
     * players and only 2 groups. The owners flag selects which domain a click edits, which lore is
     * shown and which permission action is checked.
     */
    private void fill(Domain domain, int[] slots, boolean owners) {
        MessageService m = core.messages();
        int i = 0;
        for (Map.Entry<UUID, String> entry : domain.players().entrySet()) {
            if (i >= slots.length) {
                break;
            }
            UUID id = entry.getKey();
            String name = entry.getValue();
            List<Component> lore = m.lines(viewer,
                    owners ? "menu.members.owner-lore" : "menu.members.member-lore");
            set(slots[i++],
                    ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(name)
                            .name(m.parse("<white><n>", "n", name))
                            .lore(lore)
                            .hideAll().build(),
                    e -> {
                        // The action is owner for every click on an owner entry and for a left
                        // click on a member, which promotes them. Only a right click on a member,
                        // which removes them, needs just member rights.
                        if (!allowed(action(owners, !e.isRightClick() && !owners))) {
                            return;
                        }
                        // A left click moves the player to the other domain under the stored name,
                        // and a right click removes them outright.
                        if (!e.isRightClick()) {
                            if (owners) {
                                // Removing before adding leaves the player in only the target
                                // domain.
                                region.owners().removePlayer(id);
                                region.members().addPlayer(id, name);
                                m.send(viewer, "member.demoted", "name", name);
                            } else {
                                region.members().removePlayer(id);
                                region.owners().addPlayer(id, name);
                                m.send(viewer, "member.promoted", "name", name);
                            }
                        } else {
                            if (owners) {
                                region.owners().removePlayer(id);
                            } else {
                                region.members().removePlayer(id);
                            }
                            m.send(viewer, owners ? "member.owner-removed" : "member.member-removed",
                                    "name", name, "region", region.id());
                        }
                        // Every change is followed by touch and a full session invalidation, then
                        // refresh redraws this page from the edited domains.
                        manager.touch(region);
                        core.sessions().invalidateAll();
                        click();
                        refresh();
                    });
        }
        // Groups take whatever slots the players left, continuing the same counter i.
        for (String group : domain.groups()) {
            if (i >= slots.length) {
                break;
            }
            set(slots[i++],
                    ItemBuilder.of(Material.WHITE_BANNER)
                            .name(m.parse("<aqua>g:<g>", "g", group))
                            .lore(m.lines(viewer, "menu.members.group-lore"))
                            .hideAll().build(),
                    e -> {
                        // The button does not affect the action for groups: an owner-side group
                        // needs owner rights and a member-side group needs member rights. The
                        // check runs before the button test, so a left click without rights still
                        // shows the error.
                        if (!allowed(action(owners, false))) {
                            return;
                        }
                        // A left click does nothing on a group, and only a right click removes it.
                        if (!e.isRightClick()) {
                            return;
                        }
                        if (owners) {
                            region.owners().removeGroup(group);
                        } else {
                            region.members().removeGroup(group);
                        }
                        manager.touch(region);
                        core.sessions().invalidateAll();
                        // The group is named with the same g: prefix its banner shows.
                        m.send(viewer, owners ? "member.owner-removed" : "member.member-removed",
                                "name", "g:" + group, "region", region.id());
                        click();
                        refresh();
                    });
        }
    }

    /**
     * Maps a change to the action passed to canManage: anything that touches an owner, before or
     * after, is owner, and everything else is member. For example, action(false, true) for
     * promoting a member gives owner, while action(false, false) gives member. OnlinePickerMenu
     * calls this as well.
     */
    static String action(boolean wasOwner, boolean becomesOwner) {
        return wasOwner || becomesOwner ? "owner" : "member";
    }

    /**
     * Asks the region service whether the viewer may perform the action. On refusal it plays the
     * error feedback, sends the no-permission message describing the action and returns false so
     * the caller stops.
     */
    private boolean allowed(String action) {
        if (core.regions().canManage(viewer, region, action)) {
            return true;
        }
        error();
        core.messages().send(viewer, "command.no-permission", "perm", Permissions.describe(action));
        return false;
    }

    /**
     * Checks rights first, with owner adds needing owner and member adds needing member, then asks
     * for a name through a text prompt. The answer runs on the scheduler bound to the viewer, and
     * cancelling the prompt reopens this menu directly.
     */
    private void add(boolean owner) {
        if (!allowed(action(false, owner))) {
            return;
        }
        core.input().request(viewer, core.messages().text(viewer,
                        owner ? "input.question-owner" : "input.question-member"),
                text -> core.scheduler().entity(viewer, () -> {
                    // The answer is spliced into the viewer's own command, as rg addowner <id>
                    // <answer> -w <world> or the addmember form, and the menu reopens after it
                    // runs.
                    viewer.performCommand("rg " + (owner ? "addowner " : "addmember ")
                            + region.id() + " " + text + " -w " + region.world());
                    open();
                }), this::open);
    }
}
