// Stand-in for the ShadowEssentials hub plugin: registered as "ShadowEssentials", it offers core().suite(), the suite
// registry that integration/SuiteBridge announces to by reflection.
package net.lorletix.standin.plugins;

import net.lorletix.essentials.api.suite.SuiteRegistry;

import org.bukkit.plugin.java.JavaPlugin;

public final class ShadowEssentialsPlugin extends JavaPlugin {

    private final Core core = new Core();

    public Core core() {
        return core;
    }

    /** The hub's core services. */
    public static final class Core {

        private final SuiteRegistry suite = new SuiteRegistry();

        public SuiteRegistry suite() {
            return suite;
        }
    }
}
