/*
 * Tests the region market commands, issued through the `run` helper inherited from `ServerTest`:
 * selling, buying, renting, setting rent terms, leasing, and what happens while the Vault plugin
 * is disabled. Each test starts from `home()`, which zeroes every balance, and then checks the
 * chat output with `assertSaid` as well as the region's flags, owners, members and timestamps. Two
 * tests call `restart()` to show that rent and lease state survive a reload. After a restart they
 * fetch the region again by name and rejoin the players they need.
 */
package net.lorletix.regions.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.region.Region;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class MarketTest extends ServerTest {

    /** Alice owns home (no money), Bob and Carl are online; the stand-in economy is shared, so balances are set. */
    private Region home() {
        aliceHome();
        // Every test must grant money explicitly. For example, the buy test gives Bob 5 coins,
        // then 100, and checks the exact remainders.
        run("join Bob", "join Carl", "money Alice 0", "money Bob 0", "money Carl 0");
        return region("world", "home");
    }

    /**
     * Rounds the distance from now to whole minutes, so the milliseconds between the command and
     * the assertion do not matter. A 2d period gives 2 * 24 * 60 = 2880; a timestamp in the past
     * gives a negative number.
     */
    private static long minutesFromNow(long epochMillis) {
        return Math.round((epochMillis - System.currentTimeMillis()) / 60_000.0);
    }

    @Test
    void buyPaysTheOwnerAndHandsTheRegionOver() {
        Region home = home();
        // Carl becomes a member so the test can later show that a sale clears the member list as
        // well as changing the owner.
        run("rg addmember home Carl");
        assertSaid(run("as Bob rg buy home"), "home is not for sale.");
        // The price "12,5" with a comma is read as 12.5 and shown as 12.50. Bob gets only 5 coins,
        // so his first attempt fails on funds.
        run("rg sell home 12,5", "money Bob 5");
        assertSaid(run("as Bob rg buy home"), "You need 12.50 coins for that.");
        assertSaid(run("as Alice rg buy home"), "You already own home.");
        // With 100 coins the purchase goes through: 12.50 moves from Bob to Alice, leaving Bob
        // 87.50 and Alice 12.50 from her zero start.
        List<String> out = run("money Bob 100", "as Bob rg buy home");
        assertSaid(out, "[Bob] You bought home for 12.50 coins.");
        assertSaid(out, "[Alice] Your region home was sold for 12.50 coins.");
        assertSaid(run("balance Alice"), "Alice: 12.50 coins");
        assertSaid(run("balance Bob"), "Bob: 87.50 coins");
        assertEquals("Bob", home.owners().toString());
        assertTrue(home.members().isEmpty());
        // The sale drops the `buyable` flag, which is why Carl's later attempt reports that home
        // is not for sale.
        assertFalse(home.flags().containsKey("buyable"));
        assertSaid(run("rg history home"), "bought by Bob 12.50 coins");
        assertSaid(run("as Carl rg buy home"), "home is not for sale.");
    }

    @Test
    void rentChargesAPeriodAndExtendsFromTheEndOfThePaidTime() throws Exception {
        Region home = home();
        assertSaid(run("as Bob rg rent home"), "home is not for rent.");
        // The rent is 10 coins per 2d. Bob's 25 coins cover two periods but not a third, which the
        // refusal after the second rent checks.
        run("rg setrent home 10 2d", "money Bob 25");
        assertSaid(run("as Bob rg rent home"), "[Bob] You rented home for 10.00 coins until ");
        assertEquals(2 * 24 * 60, minutesFromNow(home.rentedUntil()));
        assertTrue(home.members().containsPlayer(server.server().player("Bob").getUniqueId()));
        // Renting again extends from the end of the paid time rather than from now, so 2880
        // minutes becomes 5760.
        run("as Bob rg rent home");
        assertEquals(4 * 24 * 60, minutesFromNow(home.rentedUntil()));
        // Alice, who started at zero, has received both payments: 2 * 10 = 20.
        assertSaid(run("balance Alice"), "Alice: 20.00 coins");
        assertSaid(run("as Bob rg rent home"), "You need 10.00 coins for that.");
        assertSaid(run("money Carl 50", "as Carl rg rent home"), "home is rented by someone else until ");
        assertSaid(run("rg history home"), "rented by Bob 10.00 coins until ");
        // After the reload the region is fetched again by name instead of through the old `home`
        // reference, and the tenant and end time must have been kept.
        restart();
        assertEquals(server.server().getOfflinePlayer("Bob").getUniqueId(), region("world", "home").rentedBy());
        assertEquals(4 * 24 * 60, minutesFromNow(region("world", "home").rentedUntil()));
        // Carl takes over the expired tenancy before the lease timer ends it: Bob's trust goes with it.
        region("world", "home").rentedUntil(System.currentTimeMillis() - 1000);
        // Carl joins again after the restart and gets exactly one period's rent.
        assertSaid(run("join Carl", "money Carl 10", "as Carl rg rent home"), "[Carl] You rented home");
        assertFalse(region("world", "home").members().containsPlayer(server.server().getOfflinePlayer("Bob").getUniqueId()));
    }

    @Test
    void sellAndUnsellSetAndClearTheMarketFlags() {
        Region home = home();
        assertSaid(run("rg sell home 12,5"), "home is on the market for 12.50 coins.");
        assertEquals(12.5, home.flags().get("price"));
        assertEquals(Boolean.TRUE, home.flags().get("buyable"));
        // An invalid price is refused before any flag changes; the 12.5 set above is still checked
        // afterwards.
        assertSaid(run("rg sell home abc"), "Not a valid number or duration: abc.");
        assertSaid(run("rg sell home"), "Usage: /rg sell <region> <price>");
        // Bob is neither owner nor holder of `shadowregions.flag.*`, so both sell and unsell are
        // refused.
        assertSaid(run("as Bob rg sell home 1"), "You lack the permission shadowregions.flag.*.");
        assertSaid(run("as Bob rg unsell home"), "You lack the permission shadowregions.flag.*.");
        assertSaid(run("rg unsell home"), "home is off the market.");
        assertFalse(home.flags().containsKey("buyable"));
        // Unselling removes only the `buyable` flag; the stored price stays.
        assertEquals(12.5, home.flags().get("price"));
    }

    @Test
    void setrentStoresPriceAndPeriodWithAWeekByDefault() {
        Region home = home();
        assertSaid(run("rg setrent home 10 2d"), "home is on the market for 10.00 coins / 2d.");
        assertEquals(10.0, home.flags().get("rent-price"));
        assertEquals("2d", home.flags().get("rent-period"));
        // When the period is omitted, 7d is stored.
        assertSaid(run("rg setrent home 4"), "for 4.00 coins / 7d.");
        assertEquals("7d", home.flags().get("rent-period"));
        // A bad period or a bad price is rejected, and the price 4.0 from the previous command is
        // left in place.
        assertSaid(run("rg setrent home 4 soon"), "Not a valid number or duration: soon.");
        assertSaid(run("rg setrent home x"), "Not a valid number or duration: x.");
        assertEquals(4.0, home.flags().get("rent-price"));
    }

    @Test
    void leaseSetsOrClearsTheExpiry() throws Exception {
        Region home = home();
        // The expiry lands 2880 minutes ahead, and the history records CONSOLE as the one who set
        // the lease.
        assertSaid(run("rg lease home 2d"), "home now expires on ");
        assertEquals(2 * 24 * 60, minutesFromNow(home.expiresAt()));
        assertSaid(run("rg history home"), "lease set by CONSOLE 2d");
        restart();
        home = region("world", "home");
        assertEquals(2 * 24 * 60, minutesFromNow(home.expiresAt()));
        run("join Bob");
        assertSaid(run("rg lease home soon"), "Not a valid number or duration: soon.");
        assertSaid(run("as Bob rg lease home 1d"), "You lack the permission shadowregions.admin.");
        // "never" clears the expiry to 0, and a period of "0" after a 1h lease does the same.
        assertSaid(run("rg lease home never"), "home no longer expires.");
        assertEquals(0, home.expiresAt());
        run("rg lease home 1h", "rg lease home 0");
        assertEquals(0, home.expiresAt());
    }

    @Test
    void withoutAnEconomyNothingIsBoughtOrRentedUntilOneIsRegisteredAgain() {
        Region home = home();
        run("rg setrent home 10 1d", "money Bob 100");
        Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");
        // Disabling Vault removes the economy while the region's rent terms and Bob's 100 coins
        // were set up beforehand.
        Bukkit.getPluginManager().disablePlugin(vault);
        // Without an economy the price is echoed as typed ("12,5") instead of formatted as coins.
        assertSaid(run("rg sell home 12,5"), "home is on the market for 12,5.");
        // Buying and renting both fail on the payment, and the checks that follow show that
        // neither ownership nor tenancy changed.
        assertSaid(run("as Bob rg buy home"), "The payment could not be made: no economy is available.");
        assertSaid(run("as Bob rg rent home"), "The payment could not be made: no economy is available.");
        assertEquals("Alice", home.owners().toString());
        assertNull(home.rentedBy());
        assertSaid(run("rg status"), "Economy: not found");
        // Re-enabling Vault is enough for renting to work again, with no other setup.
        Bukkit.getPluginManager().enablePlugin(vault);
        assertSaid(run("as Bob rg rent home"), "You rented home for 10.00 coins");
    }
}
