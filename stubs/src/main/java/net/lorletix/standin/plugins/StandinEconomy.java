// Stand-in for an economy plugin (what EssentialsX or similar registers through Vault): balances per player
// in memory, registered under net.milkbowl.vault.economy.Economy by the built-in "Vault" stand-in plugin.
// The console lines `money <player> <amount>` and `balance <player>` use set/getBalance.
package net.lorletix.standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public final class StandinEconomy implements Economy {

    private static final StandinEconomy INSTANCE = new StandinEconomy();

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    private StandinEconomy() {
    }

    public static StandinEconomy instance() {
        return INSTANCE;
    }

    /** Sets a balance (console line `money`). */
    public void set(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    /** A balance, 0 for a player never paid (console line `balance`). */
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0d);
    }

    @Override
    public String getName() {
        return "Stand-in Economy";
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "%.2f coins", amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || balance < amount) {
            return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        }
        balances.put(player.getUniqueId(), getBalance(player) + amount);
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }
}
