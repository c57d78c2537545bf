/*
 * Drives the members menu of Alice's region home through clicks and chat answers, and checks both
 * what it lists and what each click changes in the region. Entries are compared through
 * item(...).split(" \\| ")[0], so only the display name before the lore counts. The second test
 * gives Alice only member rights. It expects the two owner actions it tries to be refused, while
 * removing a plain member still works.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.lorletix.regions.region.Region;
import net.lorletix.standin.StandinServer;

import org.junit.jupiter.api.Test;

class MembersMenuTest extends MenuTest {

    /**
     * Derived from the name alone, so it matches the id Bob gets from join Bob.
     */
    private static final UUID BOB = StandinServer.offlineUuid("Bob");

    @Test
    void headsPromoteAndRemoveBannersRemoveGroupsAndAddPromptsRunTheCommand() {
        aliceHome();
        run("join Bob", "as Alice rg addmember home Bob g:vip", "as Alice rg gui home");
        click(14);
        assertInstanceOf(MembersMenu.class, menu());
        assertEquals("Alice", item(10).split(" \\| ")[0]);
        assertEquals("Bob", item(14).split(" \\| ")[0]);
        assertEquals("g:vip", item(15).split(" \\| ")[0]);
        assertSaid(click(14), "Bob is now an owner.");
        Region home = region("world", "home");
        assertTrue(home.owners().containsPlayer(BOB) && !home.members().containsPlayer(BOB));
        // Bob, now an owner, sits after Alice at slot 11 in the owner row, and a right-click there
        // removes him.
        assertSaid(click(11, "right"), "Bob is no longer an owner of home.");
        assertFalse(home.owners().containsPlayer(BOB));
        // With Bob gone from both lists, the group entry g:vip moves up from slot 15 to 14. A
        // left-click on a group leaves it a member.
        click(14);
        assertTrue(home.members().groups().contains("vip"));
        assertSaid(click(14, "right"), "g:vip is no longer a member of home.");
        assertTrue(home.members().groups().isEmpty());
        click(48);
        assertSaid(chat("Bob"), "Bob is now a member of home.");
        assertInstanceOf(MembersMenu.class, menu());
        assertTrue(home.members().containsPlayer(BOB));
        click(50);
        assertInstanceOf(OnlinePickerMenu.class, menu());
    }

    @Test
    void aMemberWithMemberRightsMayNotTouchOwners() {
        run("join Bob", "op Bob", "as Bob rg pos1 0 60 0", "as Bob rg pos2 10 70 10", "as Bob rg define home",
                "join Alice", "as Bob rg addmember home Alice Carol", "perm Alice shadowregions.gui",
                "perm Alice shadowregions.member.member", "as Alice rg gui home");
        click(14);
        // Alice holds only shadowregions.member.member, so both slot 47 and Bob's owner head at 10
        // are refused. Removing Carol, a plain member at 15, still goes through.
        assertSaid(click(47), "You lack the permission shadowregions.owner.*");
        assertSaid(click(10), "You lack the permission shadowregions.owner.*");
        assertSaid(click(15, "right"), "Carol is no longer a member of home.");
        assertTrue(region("world", "home").owners().containsPlayer(BOB));
    }
}
