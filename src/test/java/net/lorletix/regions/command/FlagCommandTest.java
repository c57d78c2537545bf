/*
 * Tests the flag, flaginfo, preset and presets subcommands against the region home that aliceHome
 * creates. Commands run as a player or as the console. The test then reads the region's flag value
 * and group, its history entries, or the saved world file. Values are parsed per flag type,
 * aliases map to the flag's real name, and the -g option sets the group a flag applies to. The
 * permission test shows how a false per-flag permission, flag.all and the sensitive-flag rule
 * combine.
 */
package net.lorletix.regions.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.listener.MovementListener;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionHistory;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class FlagCommandTest extends ServerTest {

    /**
     * Looks home up again on each call instead of holding one reference.
     */
    private static Region home() {
        return region("world", "home");
    }

    @Test
    void flagSetsParsesAdaptsAndClearsValues() throws Exception {
        aliceHome();
        assertSaid(run("as Alice rg flag home pvp deny"), "[Alice] Flag pvp of home set to deny.");
        assertEquals(State.DENY, home().flag(Flags.PVP));
        // The words before -g are joined into the message, and the word after it names the group.
        assertSaid(run("as Alice rg flag home greeting Hi there -g members"),
                "[Alice] Flag greeting of home set to Hi there (for members).");
        assertEquals(FlagGroup.MEMBERS, home().flagGroup(Flags.GREETING));
        // Saving is async, so the file is read only after awaitAsync returns.
        run("rg save");
        server.server().awaitAsync(5000);
        String file = read("plugins/ShadowRegions/data/regions/world.yml");
        // The file stores the group under the flag's name, as in greeting: members.
        assertTrue(file.contains("pvp: deny") && file.contains("greeting: members"), file);

        run("tp Alice world 2.5 64 3.5");
        // The value here becomes the sender's current location, written as the world name followed
        // by the coordinates.
        assertSaid(run("as Alice rg flag home teleport here"), "[Alice] Flag teleport of home set to world,");
        // Parsing the stored string back gives the exact coordinates of the teleport above: 2.5,
        // 64 and 3.5.
        Location there = MovementListener.parseLocation((String) home().flag(Flags.TELEPORT));
        assertEquals(List.of(2.5, 64.0, 3.5), List.of(there.getX(), there.getY(), there.getZ()));
        // The alias command-on-entry maps to enter-command. The value is stored as a one-element
        // list with a player: prefix.
        assertSaid(run("as Alice rg flag home command-on-entry say hi"), "[Alice] Flag enter-command of home set to player:say hi.");
        assertEquals(List.of("player:say hi"), home().flag(Flags.ENTER_COMMAND));
        // The console- form of the alias stores the command with a console: prefix instead.
        assertSaid(run("as Alice rg flag home console-command-on-exit kick x"), "set to console:kick x.");

        // Giving no value clears the flag.
        assertSaid(run("as Alice rg flag home pvp"), "[Alice] Flag pvp of home cleared.");
        assertNull(home().flag(Flags.PVP));
        // The value Default clears it as well.
        run("as Alice rg flag home enter-command Default");
        assertNull(home().flag(Flags.ENTER_COMMAND));
        // History lists the newest entry first, so the last clear is at index 0.
        assertEquals("flag-clear", core().history().of("world", "home").get(0).action());
    }

    @Test
    void flagErrorsLeaveTheRegionAlone() {
        aliceHome();
        // None of the refusals below sets a flag, which the check at the end confirms.
        assertSaid(run("as Alice rg flag home"), "[Alice] Usage: /rg flag <region> <flag> [value]");
        assertSaid(run("as Alice rg flag home nosuch x"), "[Alice] Unknown flag: nosuch.");
        // heal-delay takes a whole number, so a word fails to parse and the message names the
        // expected type.
        assertSaid(run("as Alice rg flag home heal-delay soon"),
                "[Alice] soon is not a valid value for heal-delay: expected a whole number.");
        assertSaid(run("as Alice rg flag home pvp deny -g friends"), "[Alice] Unknown group friends.");
        assertSaid(run("as Alice rg flag nosuch pvp deny"), "[Alice] No region named nosuch in world.");
        assertEquals(0, home().flagCount());
    }

    @Test
    void flagWithOnlyAGroupChangesTheGroup() {
        aliceHome();
        run("as Alice rg flag home pvp deny");
        // With only -g, the stored value stays deny while the group changes. nm is accepted for
        // nonmembers.
        assertSaid(run("as Alice rg flag home pvp -g nm"), "[Alice] Flag pvp of home set to deny (for nonmembers).");
        assertEquals(FlagGroup.NONMEMBERS, home().flagGroup(Flags.PVP));
        assertEquals(State.DENY, home().flag(Flags.PVP));
        RegionHistory.Entry last = core().history().of("world", "home").get(0);
        assertEquals("flag-group", last.action());
        // The history detail records the flag and its new group.
        assertEquals("pvp -> nonmembers", last.detail());
        // everybody is not one of the accepted group names.
        assertSaid(run("as Alice rg flag home pvp -g everybody"), "[Alice] Unknown group everybody.");
    }

    @Test
    void flagInfoDescribesAFlag() {
        run("join Bob");
        List<String> info = run("as Bob rg flaginfo godmode");
        // The alias godmode resolves to the flag invincible, and the first line names that flag.
        assertEquals("[Bob] Flag invincible", info.get(0));
        assertSaid(info, "[Bob] The player takes no damage at all");
        assertSaid(info, "[Bob] Category: Combat");
        assertSaid(info, "[Bob] Type: state (allow | deny)");
        assertSaid(info, "[Bob] Also known as: godmode");
        assertSaid(info, "[Bob] Permission: shadowregions.flag.invincible");
        // invincible is not sensitive, so no sensitive note appears.
        assertFalse(info.stream().anyMatch(line -> line.contains("Sensitive")));
        List<String> mode = run("as Bob rg flaginfo game-mode");
        assertSaid(mode, "[Bob] Values: SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR");
        assertSaid(mode, "[Bob] Sensitive flag: only admins or holders of its permission can set it.");
        assertSaid(run("as Bob rg flaginfo nosuch"), "[Bob] Unknown flag: nosuch.");
        assertSaid(run("as Bob rg flaginfo"), "[Bob] Usage: /rg flaginfo <flag>");
    }

    @Test
    void presetSetsEachOfItsFlags() {
        aliceHome();
        // Applying a preset sets all of its flags in one step and reports how many were set.
        assertSaid(run("as Alice rg preset home jail"), "[Alice] Preset Jail applied to home: 8 flags set.");
        assertEquals(State.DENY, home().flag(Flags.PVP));
        assertEquals(List.of("/spawn", "/home", "/tpa", "/warp"), home().flag(Flags.BLOCKED_CMDS));
        assertSaid(run("as Alice rg preset home nosuch"), "[Alice] Unknown preset: nosuch. Type /rg presets.");
    }

    @Test
    void presetsListsEveryPreset() {
        run("join Bob");
        List<String> out = run("as Bob rg presets");
        assertEquals("[Bob] Flag presets:", out.get(0));
        // The header plus one line per preset makes ten lines.
        assertEquals(10, out.size());
        assertSaid(out, "[Bob] - spawn: No building, PvP, mobs, explosions, fire or fall damage (11 flags)");
    }

    @Test
    void flagPermissionsGuardDangerousAndExplicitlyDeniedFlags() {
        aliceHome();
        // As an owner, Bob can set ordinary flags but not sensitive ones unless he holds their
        // permission.
        run("join Bob", "as Alice rg addowner home Bob");
        assertSaid(run("as Bob rg flag home teleport world,1,2,3"),
                "[Bob] teleport is a sensitive flag: it needs the permission shadowregions.flag.teleport.");
        assertSaid(run("as Bob rg flag home game-mode creative"), "[Bob] game-mode is a sensitive flag");
        assertSaid(run("as Bob rg flag home pvp deny"), "[Bob] Flag pvp of home set to deny.");
        // Granting the flag's own permission lifts the sensitive check for teleport.
        run("perm Bob shadowregions.flag.teleport");
        assertSaid(run("as Bob rg flag home teleport world,1,2,3"), "[Bob] Flag teleport of home set to world,1,2,3.");

        // A permission set to false blocks that flag even for an owner, and the old value stays.
        run("perm Bob shadowregions.flag.pvp false");
        assertSaid(run("as Bob rg flag home pvp allow"), "[Bob] You may not change the flag pvp.");
        assertEquals(State.DENY, home().flag(Flags.PVP));
        // The preset skips pvp, which Bob may not change, so only 7 of its 8 flags are set.
        assertSaid(run("as Bob rg preset home jail"), "[Bob] Preset Jail applied to home: 7 flags set.");
        // flag.all overrides the false pvp permission.
        run("perm Bob shadowregions.flag.all");
        assertSaid(run("as Bob rg flag home pvp allow"), "[Bob] Flag pvp of home set to allow.");
        // With flag.all unset and the game-mode permission false, the sensitive check refuses
        // again.
        run("perm Bob shadowregions.flag.all unset", "perm Bob shadowregions.flag.game-mode false");
        assertSaid(run("as Bob rg flag home game-mode creative"), "[Bob] game-mode is a sensitive flag");

        // The console sets the sensitive flag, and the value is shown upper-cased.
        assertSaid(run("rg flag home game-mode creative"), "[CONSOLE] Flag game-mode of home set to CREATIVE.");
        run("perm Alice shadowregions.flag.game-mode false");
        // Alice still sets game-mode although her flag permission is false, so the refusal that
        // stopped Bob does not stop her.
        assertSaid(run("as Alice rg flag home game-mode adventure"), "[Alice] Flag game-mode of home set to ADVENTURE.");
        assertSaid(run("as Alice rg flag home chunk-unload deny"), "[Alice] Flag chunk-unload of home set to deny.");
    }
}
