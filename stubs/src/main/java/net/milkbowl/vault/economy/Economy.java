// Stand-in for Vault's net.milkbowl.vault.economy.Economy (interface): the economy service contract an
// economy plugin registers with the ServicesManager. Only the members ShadowRegions' EconomyBridge calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    String getName();

    String format(double amount);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
