/*
 * Exercises the condition subcommand, run without a player name, which stores flag rules that
 * apply while a condition holds. Rules are added with when or quando, listed with each rule's
 * state, removed by 1-based number and cleared. homeWithRules adds two rules in a fixed order, so
 * rule 1 is the day pvp rule and rule 2 the night build rule in the numbered checks.
 */
package net.lorletix.regions.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.region.Region;

import org.junit.jupiter.api.Test;

class ConditionCommandTest extends ServerTest {

    /** Alice's home with two rules: pvp deny by day (active, the world starts at day) and build allow at night. */
    private Region homeWithRules() {
        aliceHome();
        addRules();
        return region("world", "home");
    }

    private void addRules() {
        // quando is accepted in place of when.
        run("rg condition home add pvp deny when time day", "rg condition home add build allow quando time night");
    }

    @Test
    void addStoresTheRuleInTheRegionFile() throws Exception {
        aliceHome();
        run("join Bob");
        assertSaid(run("rg condition home add pvp deny when time night"), "Rule added: time night -> pvp=deny.");
        assertSaid(run("rg condition home add tnt deny quando weather rain and players >= 2"),
                "Rule added: weather rain and players >= 2 -> tnt=deny.");
        // Without a when clause the full usage is printed; with no value, only the shorter one.
        assertSaid(run("rg condition home add pvp deny"), "Usage: /rg condition <region> add <flag> <value> when <condition>");
        assertSaid(run("rg condition home add pvp"), "Usage: /rg condition <region> add");
        // Bob is not an owner yet, so he lacks the flag permission.
        assertSaid(run("as Bob rg condition home add pvp deny when time day"), "You lack the permission shadowregions.flag.*.");
        run("rg addowner home Bob");
        // As owner, Bob passes that check, but game-mode needs its own permission; both refused
        // rules leave the count at 2.
        assertSaid(run("as Bob rg condition home add game-mode survival when time day"),
                "game-mode is a sensitive flag: it needs the permission shadowregions.flag.game-mode.");
        assertEquals(2, region("world", "home").conditions().size());
        // After the restart, the rules are read back from world.yml in the order they were added.
        restart();
        assertTrue(read("plugins/ShadowRegions/data/regions/world.yml").contains("weather rain and players >= 2"));
        List<String> out = run("rg condition home list");
        assertSaid(out, "1. time night -> pvp=deny");
        assertSaid(out, "2. weather rain and players >= 2 -> tnt=deny");
    }

    @Test
    void listNumbersTheRulesWithTheirState() {
        aliceHome();
        assertSaid(run("rg condition home"), "home has no rules. Add one with /rg condition home add.");
        addRules();
        List<String> out = run("rg condition home list");
        assertSaid(out, "Rules of home:");
        assertSaid(out, "1. time day -> pvp=deny (active)");
        assertSaid(out, "2. time night -> build=allow (waiting)");
        // An unknown word shows the same list.
        assertEquals(out, run("rg condition home whatever"));
    }

    @Test
    void removeTakesTheRuleByItsNumber() {
        Region home = homeWithRules();
        // Numbers start at 1, so with two rules both 0 and 3 are out of range; del is an alias for
        // remove.
        assertSaid(run("rg condition home remove 3"), "There is no rule number 3.");
        assertSaid(run("rg condition home remove 0"), "There is no rule number 0.");
        assertSaid(run("rg condition home del x"), "Not a valid number or duration: x.");
        // Removing the active day rule empties the active flags at once, without waiting for a
        // tick.
        assertSaid(run("rg condition home remove 1"), "Rule removed: time day -> pvp=deny.");
        assertEquals(1, home.conditions().size());
        assertTrue(home.activeConditions().isEmpty());
        assertSaid(run("rg condition home rimuovi 1"), "Rule removed: time night -> build=allow.");
        assertTrue(home.conditions().isEmpty());
    }

    @Test
    void clearDropsEveryRuleAndWhatTheyImposed() {
        Region home = homeWithRules();
        // The day rule is already active with no tick having run.
        assertEquals("deny", String.valueOf(home.activeConditions().get("pvp")).toLowerCase());
        assertSaid(run("rg condition home clear"), "2 rules removed.");
        assertTrue(home.conditions().isEmpty());
        assertTrue(home.activeConditions().isEmpty());
        // azzera also clears, and an empty list gives a count of 0.
        assertSaid(run("rg condition home azzera"), "0 rules removed.");
    }
}
