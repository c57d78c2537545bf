/*
 * Tests the trade signs: a `sign` command places a sign for a player, `lines` reads back its front
 * text, and a `use` right click on it buys or rents the region. The sale and rent tests check the
 * rewritten text and the result of the click. A third test checks the refusals for a missing
 * permission, a missing region and a missing offer.
 */
package net.lorletix.regions.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.region.Region;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.junit.jupiter.api.Test;

class SignListenerTest extends ServerTest {

    /**
     * Reads the four front-side lines of the sign at the given block as plain text through
     * Adventure's plain serializer. Blank lines come back as "".
     */
    private List<String> lines(int x, int y, int z) {
        SignSide side = ((Sign) server.server().world("world").getBlockAt(x, y, z).getState()).getSide(Side.FRONT);
        return java.util.stream.IntStream.range(0, 4)
                .mapToObj(i -> PlainTextComponentSerializer.plainText().serialize(side.line(i))).toList();
    }

    @Test
    void aSaleSignShowsThePriceAndARightClickBuysTheRegion() {
        aliceHome();
        run("join Bob", "money Alice 0", "money Bob 100", "rg sell home 12,5");
        // With no region name on the second line, the sign uses the region the player stands in; 5
        // 60 5 lies inside home.
        assertSaid(run("sign Alice 5 60 5 [SALE]"), "[Alice] Sign ready: a right click on it buys or rents home.");
        // The heading is rewritten to "[For sale]", followed by the region name and the formatted
        // price, with the last line blank.
        assertEquals(List.of("[For sale]", "home", "12.50 coins", ""), lines(5, 60, 5));

        List<String> out = run("use Bob right 5 60 5");
        assertSaid(out, "[Bob] You bought home for 12.50 coins.");
        Region home = region("world", "home");
        assertEquals("Bob", home.owners().toString());
        assertSaid(run("balance Alice"), "Alice: 12.50 coins");
        // The sale cleared the offer, so a second click on the same sign is refused.
        assertSaid(run("use Bob right 5 60 5"), "[Bob] home is not for sale.");
    }

    @Test
    void aRentSignNamesThePeriodAndARightClickRents() {
        aliceHome();
        run("join Bob", "money Bob 100", "rg setrent home 10 2d");
        run("sign Alice 20 60 20 [rent]|home");
        // A rent sign adds the period as its fourth line, "every 2d".
        assertEquals(List.of("[For rent]", "home", "10.00 coins", "every 2d"), lines(20, 60, 20));
        assertSaid(run("use Bob right 20 60 20"), "[Bob] You rented home for 10.00 coins until ");
        assertTrue(region("world", "home").members().containsPlayer(online("Bob").getUniqueId()));
    }

    @Test
    void signsAreRefusedWithoutPermissionRegionOrOffer() {
        aliceHome();
        run("join Bob", "perm Bob shadowregions.sign.create false");
        // Without `shadowregions.sign.create`, the sign is refused and left blank.
        assertSaid(run("sign Bob 20 60 20 [sale]|home"), "[Bob] You lack the permission shadowregions.sign.create.");
        assertEquals(List.of("", "", "", ""), lines(20, 60, 20));
        assertSaid(run("sign Alice 21 60 21 [sale]"), "[Alice] You are not standing in a region.");
        assertSaid(run("sign Alice 22 60 22 [sale]|nope"), "[Alice] No region named nope in world.");
        assertSaid(run("sign Alice 23 60 23 [rent]|home"), "[Alice] home is not for rent.");
        // A sign headed "[For sale]" still reaches the offer check and is refused only because
        // home is not for sale.
        assertSaid(run("sign Alice 24 60 24 [For sale]|home"), "[Alice] home is not for sale.");
    }
}
