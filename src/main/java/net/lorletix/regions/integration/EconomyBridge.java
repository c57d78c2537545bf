package net.lorletix.regions.integration;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money for buying and renting regions, from the economy service another plugin registers
 * (the Vault economy contract). Reached by reflection through the services manager, so no
 * economy plugin is needed to build or run.
 */
public final class EconomyBridge {

    /** The service class every Vault-compatible economy registers under. */
    private static final String SERVICE = "net.milkbowl.vault.economy.Economy";

    /** The registered economy, or null. */
    private volatile Object provider;
    /** Methods looked up on the service interface, so non-public provider classes still work. */
    private volatile Class<?> service;
    private volatile String source = "";

    /**
     * Looks the economy up again: at startup and whenever a service or plugin comes or goes.
     */
    public void detect() {
        Object found = null;
        Class<?> type = null;
        String name = "";
        try {
            for (Class<?> known : Bukkit.getServicesManager().getKnownServices()) {
                if (!known.getName().equals(SERVICE)) continue;
                RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(known);
                if (registration == null || registration.getProvider() == null) continue;
                found = registration.getProvider();
                type = known;
                Object named = known.getMethod("getName").invoke(found);
                name = named == null ? registration.getPlugin().getName() : String.valueOf(named);
                break;
            }
        } catch (Exception | LinkageError e) {
            found = null;
        }
        this.service = type;
        this.source = found == null ? "" : name;
        this.provider = found;
    }

    /** Whether an economy was found. */
    public boolean available() {
        return provider != null;
    }

    /** The economy's name, for status lines. */
    public String source() {
        return source;
    }

    public boolean has(OfflinePlayer player, double amount) {
        Object result = call("has", new Class<?>[]{OfflinePlayer.class, double.class}, player, amount);
        return Boolean.TRUE.equals(result);
    }

    /** Withdraws; false when the economy refuses or fails. */
    public boolean take(OfflinePlayer player, double amount) {
        return succeeded(call("withdrawPlayer", new Class<?>[]{OfflinePlayer.class, double.class}, player, amount));
    }

    /** Deposits; false when the economy refuses or fails. */
    public boolean give(OfflinePlayer player, double amount) {
        return succeeded(call("depositPlayer", new Class<?>[]{OfflinePlayer.class, double.class}, player, amount));
    }

    /** The amount as the economy writes money, or with two decimals when it cannot. */
    public String format(double amount) {
        Object result = call("format", new Class<?>[]{double.class}, amount);
        return result != null ? String.valueOf(result) : String.format(Locale.ROOT, "%.2f", amount);
    }

    /** An EconomyResponse reports success through transactionSuccess(). */
    private static boolean succeeded(Object response) {
        if (response == null) return false;
        try {
            return Boolean.TRUE.equals(response.getClass().getMethod("transactionSuccess").invoke(response));
        } catch (Exception e) {
            return false;
        }
    }

    private Object call(String method, Class<?>[] types, Object... args) {
        Object target = provider;
        Class<?> type = service;
        if (target == null || type == null) return null;
        try {
            Method m = type.getMethod(method, types);
            return m.invoke(target, args);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
