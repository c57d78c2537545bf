/*
 * Starts the plugin over an outdated config.yml written in prepare. It checks that the bundled
 * files are extracted and that the old file is ported: the edited wand value survives, missing
 * keys are added, and a backup and a porting note are written. It then checks that the value still
 * applies after a restart and a reload.
 */
package net.lorletix.regions.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.regions.ServerTest;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ConfigTest extends ServerTest {

    /** An owner's config.yml from before the version the plugin bundles: one edited value, most keys missing. */
    @Override
    protected void prepare() throws Exception {
        // Version 0 marks the file as older than the bundled one, so porting runs on start.
        write("plugins/ShadowRegions/config.yml", "config-version: 0\nselection:\n  wand: STICK\n");
    }

    @Test
    void firstStartExtractsAndLoadsEveryBundledFileWithoutProblems() {
        for (String path : List.of("blacklist.yml", "lang/en_US.yml", "lang/it_IT.yml", "menus/main.yml", "presets/jail.yml")) {
            // The path is passed as the failure message.
            assertTrue(new File(dir, "plugins/ShadowRegions/" + path).isFile(), path);
        }
        assertEquals(List.of(), core().configs().problems());
    }

    @Test
    void anOlderFileIsPortedAndTheOwnersValueSurvivesRestartAndReload() throws Exception {
        String ported = read("plugins/ShadowRegions/config.yml");
        assertTrue(ported.contains("wand: STICK") && ported.contains("max-volume:"), ported);
        assertTrue(read("plugins/ShadowRegions/backup/config.v0.yml").contains("wand: STICK"));
        assertTrue(read("plugins/ShadowRegions/PORTING.txt").contains("config.yml"));
        restart();
        run("rg reload", "join Alice", "op Alice", "as Alice rg wand");
        boolean stick = false;
        for (ItemStack item : online("Alice").getInventory()) {
            // Iterating an inventory yields null for empty slots, hence the check; the stick may
            // sit in any slot.
            stick |= item != null && item.getType() == Material.STICK;
        }
        assertTrue(stick);
    }
}
