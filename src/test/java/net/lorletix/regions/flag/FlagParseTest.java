/*
 * Checks how flag values typed as text become stored values through Flag.parse, and how group and
 * flag names are looked up. Refusals come in two kinds: a plain IllegalArgumentException whose
 * message lists the accepted choices, and a LocalizedException that carries a message key and
 * placeholders. Each helper captures one kind.
 */
package net.lorletix.regions.flag;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import net.lorletix.regions.core.text.LocalizedException;

import org.junit.jupiter.api.Test;

class FlagParseTest {

    /**
     * Compares the message of a plain refusal, which lists the values the flag accepts.
     */
    private static void assertRefused(Flag flag, String raw, String message) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> flag.parse(raw)).getMessage());
    }

    /**
     * Returns the thrown LocalizedException so a test can read its key and placeholders.
     */
    private static LocalizedException refusal(Flag flag, String raw) {
        return assertThrows(LocalizedException.class, () -> flag.parse(raw));
    }

    @Test
    void unsetWordsGiveNull() {
        // Blank input counts as unset, and surrounding spaces and case are ignored.
        for (String word : new String[] {"  ", "none", "Unset", " DEFAULT ", "null"}) {
            assertNull(Flags.GREETING.parse(word), word);
        }
    }

    @Test
    void stateAndBoolReadTheOnOffWords() {
        assertEquals(State.ALLOW, Flags.PVP.parse("Yes"));
        // 1 and Yes both mean allow, and off means deny. Boolean flags take the same words, which
        // is why allow reads as true below.
        assertEquals(State.ALLOW, Flags.PVP.parse("1"));
        assertEquals(State.DENY, Flags.PVP.parse(" off "));
        assertRefused(Flags.PVP, "maybe", "allow | deny | none");
        assertEquals(true, Flags.BUYABLE.parse("allow"));
        assertEquals(false, Flags.BUYABLE.parse("no"));
        assertRefused(Flags.BUYABLE, "maybe", "true | false");
    }

    @Test
    void numbersAreWholeOrDecimalWithACommaAllowed() {
        assertEquals(12, Flags.HEAL_DELAY.parse(" 12 "));
        // A whole-number flag refuses a decimal with a key instead of rounding it.
        assertEquals("flag.expects-integer", refusal(Flags.HEAL_DELAY, "1.5").key());
        // A comma is read as the decimal point, so 1,5 becomes 1.5.
        assertEquals(1.5, Flags.FLY_SPEED.parse("1,5"));
        assertEquals(-2.0, Flags.HEAL_AMOUNT.parse("-2"));
        assertEquals("flag.expects-decimal", refusal(Flags.FLY_SPEED, "fast").key());
    }

    @Test
    void textEnumAndListValues() {
        // Text is trimmed at both ends but keeps its markup tags and inner spaces.
        assertEquals("Hello <b>you</b>", Flags.GREETING.parse("  Hello <b>you</b> "));
        assertEquals("CREATIVE", Flags.GAME_MODE.parse("creative"));
        assertEquals("THUNDER", Flags.WEATHER_LOCK.parse("Thunder"));
        assertRefused(Flags.GAME_MODE, "flying", "SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR");
        // Entries are trimmed and empty entries between commas are dropped; a list with no entries
        // left is unset.
        assertEquals(List.of("/home", "/spawn", "/tpa"), Flags.BLOCKED_CMDS.parse("/home, /spawn,,/tpa "));
        assertNull(Flags.BLOCKED_CMDS.parse(", ,"));
    }

    @Test
    void materialAndEntitySetsNameEveryUnknownEntry() {
        // Names are upper-cased, the minecraft: prefix is dropped, a dash becomes an underscore,
        // and all becomes the wildcard *.
        assertEquals(Set.of("STONE", "OAK_LOG", "*"), Flags.BLOCKED_BLOCKS.parse("stone, minecraft:oak-log, all"));
        LocalizedException materials = refusal(Flags.BLOCKED_BLOCKS, "stone,bogus,nope");
        assertEquals("flag.unknown-materials", materials.key());
        // Every unknown name is collected, upper-cased and joined with ", " into the list
        // placeholder, not just the first.
        assertArrayEquals(new Object[] {"list", "BOGUS, NOPE"}, materials.placeholders());
        assertEquals(Set.of("ZOMBIE", "CREEPER"), Flags.DENY_SPAWN.parse("zombie, minecraft:creeper"));
        assertEquals("unknown entities: GHOST", refusal(Flags.DENY_SPAWN, "zombie,ghost").getMessage());
        assertNull(Flags.DENY_SPAWN.parse(",,"));
    }

    @Test
    void locationsNeedFourPartsAndLoseTheirSpaces() {
        // Spaces after commas are removed. Six parts are kept, but world,1,2 has only three and is
        // refused.
        assertEquals("world,1,2,3,90,0", Flags.TELEPORT.parse("world, 1, 2, 3, 90, 0"));
        assertEquals("flag.expects-location", refusal(Flags.TELEPORT, "world,1,2").key());
    }

    @Test
    void groupAndFlagNamesIgnoreCaseAndSeparators() {
        // Group names ignore case and dashes, and short forms such as nm, no, o, member and a are
        // accepted; an unknown name gives null, not an error.
        assertEquals(FlagGroup.NONMEMBERS, FlagGroup.parse("Non-Members"));
        assertEquals(FlagGroup.NONMEMBERS, FlagGroup.parse("nm"));
        assertEquals(FlagGroup.NONOWNERS, FlagGroup.parse("no"));
        assertEquals(FlagGroup.OWNERS, FlagGroup.parse("o"));
        assertEquals(FlagGroup.MEMBERS, FlagGroup.parse("member"));
        assertEquals(FlagGroup.ALL, FlagGroup.parse("a"));
        assertNull(FlagGroup.parse("friends"));
        assertEquals(Flags.FALL_DAMAGE, FlagRegistry.get("Fall_Damage"));
        // Flag lookup ignores case, and COMMAND_ON_ENTRY resolves to the same flag as
        // ENTER_COMMAND.
        assertEquals(Flags.ENTER_COMMAND, FlagRegistry.get("COMMAND_ON_ENTRY"));
    }
}
