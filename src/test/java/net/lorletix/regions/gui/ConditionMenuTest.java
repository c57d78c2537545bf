/*
 * Checks the menu of a region's condition rules, opened from slot 31 of the region menu. Rules are
 * typed into a chat prompt as flag value when condition, removed one at a time by right click, and
 * cleared after confirming. The list from region(...).conditions() is read only once, yet its size
 * follows the menu actions.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.condition.ConditionRule;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class ConditionMenuTest extends MenuTest {

    @Test
    void rulesAreAddedByPromptRemovedByRightClickAndClearedAfterConfirming() {
        aliceHome();
        run("as Alice rg gui home");
        click(31);
        assertInstanceOf(ConditionMenu.class, menu());
        click(47);
        // Each malformed answer is refused with what it lacks: a when, a flag and value before
        // when, or a condition that can be read.
        assertSaid(chat("pvp deny"), "write it as: flag value when condition");
        click(47);
        assertSaid(chat("pvp when time night"), "a flag and a value before when");
        click(47);
        assertSaid(chat("pvp deny when moon 9"), "That rule is not valid");
        click(47);
        assertSaid(chat("pvp deny when time night"), "Rule added:");
        click(47);
        chat("tnt deny when weather rain");
        List<ConditionRule> rules = region("world", "home").conditions();
        assertEquals(2, rules.size());
        // A plain left click on a rule changes nothing. Only a right click removes it, after which
        // the remaining rule moves to index 0.
        click(10);
        assertEquals(2, rules.size());
        assertSaid(click(10, "right"), "Rule removed:");
        assertEquals("weather rain", rules.get(0).expression());
        // Slot 51 asks for confirmation and slot 11 confirms; the reply counts the one rule that
        // was left.
        click(51);
        assertSaid(click(11), "1 rules removed.");
        assertEquals(0, rules.size());
        assertInstanceOf(ConditionMenu.class, menu());
    }

    @Test
    void aRuleShowsActiveOnlyWhileItsConditionHolds() {
        aliceHome();
        // 25 ticks pass before the menu opens. While Alice stands inside, inside >= 1 holds and
        // the rule shows lime. Once she is teleported away and the ticks pass again, it shows
        // light gray.
        run("as Alice rg condition home add pvp deny when inside >= 1", "tick 25", "as Alice rg gui home");
        click(31);
        assertTrue(item(10).contains("Active now"), item(10));
        assertEquals(Material.LIME_CONCRETE, top().getItem(10).getType());
        run("tp Alice world 100 64 100", "tick 25", "as Alice rg gui home");
        click(31);
        assertEquals(Material.LIGHT_GRAY_CONCRETE, top().getItem(10).getType());
    }
}
