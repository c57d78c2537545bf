/*
 * Checks how condition text is parsed and how rules switch flags on and off as the world's time,
 * weather, moon and players change. Each test starts with aliceHome and adds rules through rules,
 * which expects a Rule added reply for each one. It then changes the world and calls active, which
 * runs 20 ticks so the conditions timer evaluates once, and returns the sorted names of the active
 * flags.
 */
package net.lorletix.regions.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.util.Set;
import java.util.TreeSet;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Parsing of the condition text and its evaluation by the conditions timer (every 20 ticks). */
class ConditionRuleTest extends ServerTest {

    private StandinWorld world() {
        return server.server().world("world");
    }

    private void rules(String... rules) {
        for (String rule : rules) {
            assertSaid(run("rg condition home add " + rule), "Rule added");
        }
    }

    /** The flags the home's rules impose after the next conditions tick. */
    private Set<String> active() {
        run("tick 20");
        return new TreeSet<>(region("world", "home").activeConditions().keySet());
    }

    @Test
    void badRulesAreRefusedWithTheReason() {
        aliceHome();
        // Each case pairs a rule with a fragment of its refusal, which names the expected form;
        // the last case shows that a bad second condition after and refuses the whole rule.
        String[][] cases = {
            {"nosuch deny when time day", "unknown flag: nosuch"},
            {"pvp maybe when time day", "allow | deny | none"},
            {"pvp deny when sunny", "weather | time | real | players | inside | moon"},
            {"pvp deny when weather snow", "weather clear | rain | thunder"},
            {"pvp deny when time dusk", "time 13000-23000"},
            {"pvp deny when time 5-30000", "time 13000-23000"},
            {"pvp deny when real 25:00-06:00", "a time between 00:00 and 23:59"},
            {"pvp deny when real 22:00", "real 22:00-06:00"},
            {"pvp deny when players >= many", "a number after the operator"},
            {"pvp deny when players ~ 3", ">= | <= | > | < | == | !="},
            {"pvp deny when inside 3", "players >= 10"},
            {"pvp deny when moon 8", "moon 0..7"},
            {"pvp deny when time day and luna x", "moon 0..7"},
        };
        for (String[] bad : cases) {
            assertSaid(run("rg condition home add " + bad[0]), "That rule is not valid: " + bad[1] + ".");
        }
        assertTrue(region("world", "home").conditions().isEmpty());
    }

    @Test
    void timeWeatherAndMoonFollowTheWorld() {
        aliceHome();
        // Full time 1000 is day 0 at time 1000: daytime, clear weather, moon 0, so none of the
        // five rules apply.
        world().setFullTime(1000);
        // meteo temporale is an alias for thunder weather, AND is accepted in upper case, and
        // 23500-500 is a range that wraps past the end of the day.
        rules("pvp deny when time night", "tnt deny when weather rain", "creeper-explosion deny when meteo temporale",
                "fire-spread deny when moon 3 AND weather clear", "fall-damage deny when time 23500-500");
        assertEquals(Set.of(), active());
        world().setTime(14000);
        assertEquals(Set.of("pvp"), active());
        world().setStorm(true);
        assertEquals(Set.of("pvp", "tnt"), active());
        // With both storm and thunder, the weather counts as thunder rather than rain, so tnt
        // drops out and creeper-explosion comes in; thunder without storm, below, counts as
        // neither.
        world().setThundering(true);
        assertEquals(Set.of("creeper-explosion", "pvp"), active());
        world().setStorm(false);
        assertEquals(Set.of("pvp"), active());
        world().setThundering(false);
        // Day 3 at 23800: moon 3 with clear weather triggers fire-spread, 23800 lies in 23500-500,
        // and night has ended, so pvp drops.
        world().setFullTime(3 * 24000 + 23800);
        assertEquals(Set.of("fall-damage", "fire-spread"), active());
        // Moving to 300 keeps fall-damage, since 300 is below 500, but fire-spread drops, so the
        // moon is no longer 3.
        world().setTime(300);
        assertEquals(Set.of("fall-damage"), active());
        assertSaid(run("rg status"), "Condition rules: 5, 1 active");
    }

    @Test
    void playerCountsAndTheLaterRuleWin() {
        aliceHome();
        // Alice stands outside home, which spans 0 to 10, so she counts for players but not for
        // inside.
        run("tp Alice world 50 65 50");
        // giocatori is an alias for players, and keywords match regardless of case.
        rules("pvp deny when players >= 2", "pvp allow when giocatori > 2", "tnt deny when Inside == 1");
        assertEquals(Set.of(), active());
        run("join Bob", "tp Bob world 50 65 50");
        // A player joining changes nothing until the timer runs.
        assertTrue(region("world", "home").activeConditions().isEmpty());
        assertEquals(Set.of("pvp"), active());
        run("tp Bob world 5 65 5");
        assertEquals(Set.of("pvp", "tnt"), active());
        run("join Carl", "tp Carl world 50 65 50");
        // With three players both pvp rules match, and the later one, allow, wins.
        assertEquals(Set.of("pvp", "tnt"), active());
        assertEquals("ALLOW", String.valueOf(region("world", "home").activeConditions().get("pvp")).toUpperCase());
        // Two players inside makes inside == 1 false, so tnt drops.
        run("tp Alice world 5 65 5");
        assertEquals(Set.of("pvp"), active());
    }

    @Test
    void realTimeRangesWrapPastMidnight() {
        aliceHome();
        int hour = LocalTime.now().getHour();
        // The first range runs from an hour before now to the end of the next hour, wrapping past
        // midnight when the hour is 0 or 23; at 23, for example, it is 22:00-00:59. The second
        // range starts two hours ahead, so it never covers now.
        rules("pvp deny when real " + (hour + 23) % 24 + ":00-" + (hour + 1) % 24 + ":59",
                "tnt deny when reale " + (hour + 2) % 24 + ":00-" + (hour + 3) % 24 + ":00");
        assertEquals(Set.of("pvp"), active());
    }

    @Test
    void anActiveRuleChangesWhatTheRegionAllows() {
        aliceHome();
        // Bob stands outside home and is not a member, so he cannot build there by default.
        run("join Bob", "tp Bob world 20 65 20");
        world().setTime(1000);
        rules("build allow when time night");
        // During the day the night rule is waiting, so the placement is blocked.
        run("place Bob 2 61 2 STONE");
        assertEquals(Material.AIR, world().getBlockAt(2, 61, 2).getType());
        world().setTime(14000);
        // The tick lets the timer switch the rule on before the second placement.
        run("tick 20", "place Bob 2 61 2 STONE");
        assertEquals(Material.STONE, world().getBlockAt(2, 61, 2).getType());
    }
}
