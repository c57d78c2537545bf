/*
 * Checks the market menu, opened from slot 34 of a region's menu. The sale price, rent and expiry
 * are set by typed answers and cleared by right clicks. Setting the expiry needs the admin
 * permission, and selling needs flag rights. The Region read once at the start shows each later
 * change, so the test keeps using that object.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.region.Region;

import org.junit.jupiter.api.Test;

class MarketMenuTest extends MenuTest {

    @Test
    void saleRentAndExpiryAreSetByPromptAndClearedByRightClick() {
        aliceHome();
        run("as Alice rg gui home");
        click(34);
        Region home = region("world", "home");
        click(20);
        assertSaid(chat("cheap"), "Not a valid number or duration: cheap.");
        click(20);
        // 12,5 is read as 12.5; setting a price also marks home buyable, and clearing the sale
        // unsets buyable.
        assertSaid(chat("12,5"), "home is on the market for");
        assertEquals(12.5, home.flag(Flags.PRICE));
        assertEquals(Boolean.TRUE, home.flag(Flags.BUYABLE));
        assertSaid(click(20, "right"), "home is off the market.");
        assertNull(home.flag(Flags.BUYABLE));
        click(22);
        // A rent answer with only a price gets the period 7d. A bad period refuses the whole
        // answer and leaves the price at 500.
        chat("500");
        assertEquals("7d", home.flag(Flags.RENT_PERIOD));
        click(22);
        assertSaid(chat("600 soon"), "Not a valid number or duration: soon.");
        assertEquals(500.0, home.flag(Flags.RENT_PRICE));
        click(22);
        chat("500 3d");
        assertEquals(500.0, home.flag(Flags.RENT_PRICE));
        assertEquals("3d", home.flag(Flags.RENT_PERIOD));
        click(22, "right");
        assertNull(home.flag(Flags.RENT_PRICE));
        assertNull(home.flag(Flags.RENT_PERIOD));
        click(24);
        assertSaid(chat("30d"), "home now expires on");
        // 86_400_000 ms is one day, so a 30d expiry must land more than 29 days ahead; clearing it
        // sets expiresAt to 0.
        assertTrue(home.expiresAt() > System.currentTimeMillis() + 29L * 86_400_000);
        assertSaid(click(24, "right"), "home no longer expires.");
        assertEquals(0L, home.expiresAt());
    }

    @Test
    void expiryNeedsAdminAndSaleNeedsFlagRights() {
        // Bob owns home, and Alice holds only the gui permission, so both buttons are refused and
        // no price is set.
        run("join Bob", "op Bob", "as Bob rg pos1 0 60 0", "as Bob rg pos2 10 70 10", "as Bob rg define home",
                "join Alice", "perm Alice shadowregions.gui", "as Alice rg gui home");
        click(34);
        assertSaid(click(24), "You lack the permission shadowregions.admin");
        assertSaid(click(20), "You lack the permission shadowregions.flag.*");
        assertNull(region("world", "home").flag(Flags.PRICE));
    }
}
