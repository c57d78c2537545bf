/*
 * Drives the lease timer by setting expiry and rent times in the past or near future and running
 * ticks up to the next check. It then checks messages, owners, members, balances and history.
 * home() builds the shared setup: Alice's home with Carl as member, Bob online, and both Alice's
 * and Bob's balances at zero.
 */
package net.lorletix.regions.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.region.Region;

import org.junit.jupiter.api.Test;

/** The lease timer runs every lease.check-interval (30 s = 600 ticks) and handles expiry, warnings and rent. */
class LeaseTimerTest extends ServerTest {

    /**
     * One hour in milliseconds, the unit that expiresAt and rentedUntil are compared in.
     */
    private static final long HOUR = 3_600_000L;

    private Region home() {
        aliceHome();
        run("join Bob", "join Carl", "money Alice 0", "money Bob 0", "rg addmember home Carl");
        return region("world", "home");
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    @Test
    void anExpiredLeaseUnclaimsTheRegionOnTheNextLeaseTick() {
        Region home = home();
        home.expiresAt(now() - 1000);
        // 599 ticks pass with no message; the check falls on the 600th.
        assertTrue(run("tick 599").isEmpty());
        assertEquals("Alice", home.owners().toString());
        // By default the region stays, and only its owners and members are cleared.
        assertSaid(run("tick"), "[Alice] Your region home has expired.");
        assertTrue(home.owners().isEmpty());
        assertTrue(home.members().isEmpty());
        assertEquals(0, home.expiresAt());
        assertSaid(run("rg history home"), "expired by console expired, owners removed");
    }

    @Test
    void withOnExpiryDeleteTheExpiredRegionIsRemoved() throws Exception {
        Region home = home();
        // With DELETE the region itself goes, and the next save drops it from world.yml.
        config("lease.on-expiry", "DELETE");
        run("rg reload");
        home.expiresAt(now() - 1000);
        assertSaid(run("tick 600"), "[Alice] Your region home has expired.");
        assertNull(region("world", "home"));
        run("rg save");
        server.server().awaitAsync(5000);
        assertFalse(read("plugins/ShadowRegions/data/regions/world.yml").contains("home:"));
    }

    @Test
    void ownersAndRentersAreWarnedAtTheThresholds() {
        Region home = home();
        // Two hours out gets no warning, while 5 seconds under an hour (3,595,000 ms) is shown as
        // 59m.
        home.expiresAt(now() + 2 * HOUR);
        assertTrue(run("tick 600").isEmpty());
        home.expiresAt(now() + HOUR - 5000);
        assertSaid(run("tick 600"), "[Alice] Your region home expires in 59m");
        home.expiresAt(0);
        run("rg setrent home 10 1d", "money Bob 10", "as Bob rg rent home");
        // The same threshold applies to rent once Bob rents; expiresAt is cleared first.
        home.rentedUntil(now() + HOUR - 5000);
        assertSaid(run("tick 600"), "The rent of home ends in 59m");
    }

    @Test
    void overdueRentRenewsWhenTheRenterPaysElseTheRenterLosesMembership() {
        Region home = home();
        UUID bob = server.server().player("Bob").getUniqueId();
        // Bob's 10 pays the first rent to Alice, and then his balance is set to 30.
        run("rg setrent home 10 1d", "money Bob 10", "as Bob rg rent home", "money Bob 30");
        home.rentedUntil(now() - 1000);
        // Overdue rent with auto-renew charges another 10, leaving Bob 30 - 10 = 20 and Alice 10 +
        // 10 = 20, and extends the rent by the 1d period, 1,440 minutes.
        assertSaid(run("tick 600"), "[Bob] Your rent of home was renewed for 10.00 coins, until ");
        assertEquals(24 * 60, Math.round((home.rentedUntil() - now()) / 60_000.0));
        assertSaid(run("balance Bob"), "Bob: 20.00 coins");
        assertSaid(run("balance Alice"), "Alice: 20.00 coins");

        run("rg flag home rent-auto-renew false");
        home.rentedUntil(now() - 1000);
        // With rent-auto-renew false the rent ends instead: only the renter loses membership, Carl
        // stays, and no money moves.
        assertSaid(run("tick 600"), "[Bob] Your rent of home has ended.");
        assertFalse(home.members().containsPlayer(bob));
        assertTrue(home.members().containsPlayer(server.server().player("Carl").getUniqueId()));
        assertNull(home.rentedBy());
        assertEquals(0, home.rentedUntil());
        assertSaid(run("balance Bob"), "Bob: 20.00 coins");

        // The flag is given without a value and Bob rents again. With his balance at 5 against a
        // rent of 10, the rent still ends at the next check.
        run("rg flag home rent-auto-renew", "money Bob 10", "as Bob rg rent home");
        run("money Bob 5");
        home.rentedUntil(now() - 1000);
        assertSaid(run("tick 600"), "[Bob] Your rent of home has ended.");
        assertSaid(run("rg history home"), "rent ended by console rent ended");
    }
}
