/*
 * Checks the chat prompts that menu buttons open. It covers what the player is told, that the
 * answer stays out of other players' chat, how cancel words, timeouts and quitting end a prompt,
 * and which menu the player returns to. Bob joins as a second player so that bobSaw can show
 * whether Alice's typed line reached public chat.
 */
package net.lorletix.regions.core.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.lorletix.regions.gui.MenuTest;
import net.lorletix.regions.gui.RegionMenu;

import org.junit.jupiter.api.Test;

class TextInputTest extends MenuTest {

    /**
     * Matches output lines addressed to Bob that contain the text; the test server prefixes each
     * line with the name of the player who receives it.
     */
    private static boolean bobSaw(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.startsWith("[Bob]") && line.contains(text));
    }

    @Test
    void theAnswerIsHiddenAndEveryLanguagesCancelWordCancels() {
        aliceHome();
        run("join Bob", "as Alice rg gui home");
        List<String> asked = click(40);
        assertSaid(asked, "Type the new name of the region.");
        assertSaid(asked, "Now: home");
        assertSaid(asked, "or cancel to stop. (60s)");
        // Upper case still cancels, the answer never reaches Bob, and the region menu opens again.
        List<String> out = chat("CANCEL");
        assertSaid(out, "Input cancelled: nothing changed.");
        assertFalse(bobSaw(out, "CANCEL"));
        assertInstanceOf(RegionMenu.class, menu());
        click(40);
        // annulla, the Italian cancel word, also works for Alice, whose locale is not set.
        assertSaid(chat("annulla"), "Input cancelled");
        click(40);
        // The answer renames home to house; the next line, sent with no prompt open, reaches
        // public chat again.
        assertFalse(bobSaw(chat("house"), "house"));
        assertNotNull(region("world", "house"));
        assertSaid(chat("hello"), "[Bob] <Alice> hello");
    }

    @Test
    void aQuestionTimesOutAfter60SecondsUnlessANewOneReplacedIt() {
        aliceHome();
        run("as Alice rg gui home");
        click(40);
        // 600 ticks are 60 seconds at 20 ticks a second; slot 30 then opens a second prompt.
        run("tick 600", "as Alice rg gui home");
        click(30);
        List<String> first = run("tick 600");
        assertFalse(first.stream().anyMatch(line -> line.contains("No answer")), first.toString());
        // The timeout line appears only in the second 600-tick run. The region menu then reopens,
        // and home is left with no parent.
        assertSaid(run("tick 600"), "No answer within 60 seconds: input cancelled.");
        assertInstanceOf(RegionMenu.class, menu());
        assertNull(region("world", "home").parentId());
    }

    @Test
    void quittingDropsTheQuestion() {
        aliceHome();
        run("join Bob", "as Alice rg gui home");
        click(40);
        // Quitting ends the pending prompt, so after rejoining, Alice's line is ordinary chat and
        // home keeps its name.
        run("quit Alice", "join Alice");
        assertSaid(chat("house"), "[Bob] <Alice> house");
        assertNotNull(region("world", "home"));
    }
}
