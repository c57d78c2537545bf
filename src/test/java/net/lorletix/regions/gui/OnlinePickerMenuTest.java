/*
 * Opens the online-player picker from the members menu (slot 14, then 50). A left-click on a
 * player's head adds that player as a member; a right-click promotes them to owner and takes them
 * off the member list.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.lorletix.regions.region.Region;
import net.lorletix.standin.StandinServer;

import org.junit.jupiter.api.Test;

class OnlinePickerMenuTest extends MenuTest {

    @Test
    void leftClickAddsAMemberAndRightClickMakesAnOwner() {
        aliceHome();
        run("join Bob", "as Alice rg gui home");
        click(14);
        click(50);
        // The head is found by its name, so the test does not depend on where the picker places
        // Bob.
        int bob = slotOf("Bob");
        assertSaid(click(bob), "Bob is now a member of home.");
        Region home = region("world", "home");
        UUID id = StandinServer.offlineUuid("Bob");
        assertTrue(home.members().containsPlayer(id));
        assertSaid(click(bob, "right"), "Bob is now an owner of home.");
        assertTrue(home.owners().containsPlayer(id));
        assertFalse(home.members().containsPlayer(id));
    }
}
