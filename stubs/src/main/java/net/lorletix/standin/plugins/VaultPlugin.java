// Stand-in for the Vault plugin with an economy behind it: registered as "Vault", its enable registers the stand-in
// economy (StandinEconomy) as the net.milkbowl.vault.economy.Economy service.
package net.lorletix.standin.plugins;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, StandinEconomy.instance(), this, ServicePriority.Normal);
    }
}
