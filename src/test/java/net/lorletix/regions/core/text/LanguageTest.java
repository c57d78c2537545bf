/*
 * Checks that replies follow each player's client locale. With it_IT Alice gets Italian text,
 * while Bob with fr_FR gets English. A refused number names the bad input in both.
 */
package net.lorletix.regions.core.text;

import net.lorletix.regions.ServerTest;

import org.junit.jupiter.api.Test;

class LanguageTest extends ServerTest {

    @Test
    void eachPlayerReadsTheLanguageOfTheirClientAndAFailureItsReason() {
        aliceHome();
        run("join Bob", "op Bob", "locale Alice it_IT", "locale Bob fr_FR");
        assertSaid(run("as Alice rg info home"), "[Alice] Proprietari: Alice");
        assertSaid(run("as Bob rg info home"), "[Bob] Owners: Alice");
        assertSaid(run("as Alice rg pos1 a b c"), "[Alice] Numero o durata non valida: a.");
        assertSaid(run("as Bob rg pos1 a b c"), "[Bob] Not a valid number or duration: a.");
    }
}
