/*
 * Manages selling, renting and time-limited ownership of regions, using region flags for price and
 * rent terms and the core economy for payment. buy and rent are started by a player: each checks
 * the region is on offer, takes payment, pays the first listed owner, rewrites ownership or
 * tenancy and records history. tick is run on a schedule and walks every region manager, warning
 * owners near thresholds, renewing or ending overdue rentals, and expiring leases once the scan is
 * done. configure replaces the defaults for whether ticks run, what expiry does and when warnings
 * go out.
 */
package net.lorletix.regions.lease;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.util.TimeUtil;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Time-based region economy: finite ownership leases and rental with optional
 * auto-renew.
 */
public final class LeaseService {

    private final RegionsCore core;

    /**
     * DELETE removes the region on lease expiry; UNCLAIM keeps it but strips owners, members,
     * lease and tenancy.
     */
    public enum Expiry {DELETE, UNCLAIM}

    private boolean enabled = true;
    private Expiry onExpiry = Expiry.UNCLAIM;
    /**
     * Default thresholds in milliseconds: 86_400_000 is 24 hours and 3_600_000 is one hour before
     * the end.
     */
    private List<Long> warnBefore = List.of(86_400_000L, 3_600_000L);

    public LeaseService(RegionsCore core) {
        this.core = core;
    }

    public void configure(boolean enabled, Expiry onExpiry, List<String> warnBefore) {
        this.enabled = enabled;
        // A null expiry mode falls back to UNCLAIM.
        this.onExpiry = onExpiry == null ? Expiry.UNCLAIM : onExpiry;
        List<Long> parsed = new ArrayList<>();
        for (String entry : warnBefore) {
            Duration duration = TimeUtil.parse(entry);
            // Entries that TimeUtil cannot parse, or that parse to zero, are dropped.
            if (duration != null && !duration.isZero()) {
                parsed.add(duration.toMillis());
            }
        }
        // If no entry survives, the previous thresholds stay in place.
        if (!parsed.isEmpty()) {
            this.warnBefore = List.copyOf(parsed);
        }
    }

    public boolean enabled() {
        return enabled;
    }

    // region for sale -----------------------------------------------------

    /** @return the asking price, or {@code -1} when not configured */
    public double priceOf(Region region) {
        Object value = region.flag(Flags.PRICE);
        // A missing or non-numeric price gives -1; 0 is a valid price because callers test for >=
        // 0.
        return value instanceof Number number ? number.doubleValue() : -1;
    }

    /** A region is for sale when it is buyable AND carries a valid price. */
    public boolean forSale(Region region) {
        // Boolean.TRUE.equals also treats a missing flag as not buyable.
        return Boolean.TRUE.equals(region.flag(Flags.BUYABLE)) && priceOf(region) >= 0;
    }

    public double rentPriceOf(Region region) {
        Object value = region.flag(Flags.RENT_PRICE);
        return value instanceof Number number ? number.doubleValue() : -1;
    }

    public Duration rentPeriodOf(Region region) {
        Object value = region.flag(Flags.RENT_PERIOD);
        // The period is parsed from the flag's text on every call, giving null when the flag is
        // missing or unparseable.
        return value == null ? null : TimeUtil.parse(String.valueOf(value));
    }

    public boolean forRent(Region region) {
        return rentPriceOf(region) >= 0 && rentPeriodOf(region) != null;
    }

    // buy / rent -----------------------------------------------------------

    public record Result(boolean ok, String messageKey, Object[] placeholders) {
        /**
         * Placeholders are passed as alternating name and value pairs, e.g. "region", id.
         */
        static Result fail(String key, Object... placeholders) {
            return new Result(false, key, placeholders);
        }

        static Result ok(String key, Object... placeholders) {
            return new Result(true, key, placeholders);
        }
    }

    /** Buys a for-sale region; the price goes to the first owner, if there is one. */
    public Result buy(Player buyer, RegionManager manager, Region region) {
        if (!forSale(region)) {
            return Result.fail("region.buy-not-for-sale", "region", region.id());
        }
        // The economy is checked before the owner and balance checks, so without one every
        // purchase fails the same way.
        if (!core.economy().available()) {
            return Result.fail("region.buy-no-economy");
        }
        if (region.owners().containsPlayer(buyer.getUniqueId())) {
            return Result.fail("region.buy-already-yours", "region", region.id());
        }

        double price = priceOf(region);
        if (!core.economy().has(buyer, price)) {
            return Result.fail("region.buy-not-enough", "price", core.economy().format(price));
        }
        // A failed withdrawal after a passing balance check is reported with the no-economy key.
        if (!core.economy().take(buyer, price)) {
            return Result.fail("region.buy-no-economy");
        }

        // The seller is the first owner in the players map's iteration order; with no owner the
        // price is taken from the buyer and paid to nobody.
        UUID seller = region.owners().players().keySet().stream().findFirst().orElse(null);
        if (seller != null) {
            core.economy().give(Bukkit.getOfflinePlayer(seller), price);
        }

        // All previous owners and members are removed and any tenancy cleared, leaving the buyer
        // as sole owner.
        region.owners().clear();
        region.members().clear();
        region.owners().addPlayer(buyer.getUniqueId(), buyer.getName());
        region.rentedBy(null);
        region.rentedUntil(0);
        // Clearing BUYABLE through setFlag takes the region off sale, so forSale turns false.
        core.regions().setFlag(buyer, manager, region, Flags.BUYABLE, null);
        manager.touch(region);
        core.sessions().invalidateAll();

        core.history().record(buyer, region.world(), region.id(), "buy",
                core.economy().format(price));
        // The seller hears of the sale only if online, since notify skips offline players.
        notifySeller(seller, "region.sold-notify", region.id(), core.economy().format(price));

        return Result.ok("region.buy-done", "region", region.id(),
                "price", core.economy().format(price));
    }

    /** Rents (or extends) a rental region for one period. */
    public Result rent(Player renter, RegionManager manager, Region region) {
        if (!forRent(region)) {
            return Result.fail("region.rent-not-available", "region", region.id());
        }
        if (!core.economy().available()) {
            return Result.fail("region.buy-no-economy");
        }
        UUID current = region.rentedBy();
        // Renting is refused only while another player's tenancy is still running; the same renter
        // extends, and an expired tenancy can be taken over.
        if (current != null && !current.equals(renter.getUniqueId())
                && region.rentedUntil() > System.currentTimeMillis()) {
            return Result.fail("region.rent-taken", "region", region.id(),
                    "until", TimeUtil.stamp(region.rentedUntil()));
        }

        double price = rentPriceOf(region);
        Duration period = rentPeriodOf(region);
        if (!core.economy().has(renter, price)) {
            return Result.fail("region.buy-not-enough", "price", core.economy().format(price));
        }
        if (!core.economy().take(renter, price)) {
            return Result.fail("region.buy-no-economy");
        }
        UUID landlord = region.owners().players().keySet().stream().findFirst().orElse(null);
        // A landlord who rents their own region pays the price but receives nothing back.
        if (landlord != null && !landlord.equals(renter.getUniqueId())) {
            core.economy().give(Bukkit.getOfflinePlayer(landlord), price);
        }

        // Extensions stack: with 2 days left on a 7-day period the new end is 9 days away; after
        // an expired tenancy the start is now.
        long from = Math.max(System.currentTimeMillis(), region.rentedUntil());
        // Taking over an expired tenancy ends it here: the previous renter loses the trust that
        // handleOverdueRent would have removed.
        if (current != null && !current.equals(renter.getUniqueId())) {
            region.members().removePlayer(current);
        }
        region.rentedBy(renter.getUniqueId());
        region.rentedUntil(from + period.toMillis());
        // The renter is trusted as a member for the length of the tenancy.
        region.members().addPlayer(renter.getUniqueId(), renter.getName());
        manager.touch(region);
        core.sessions().invalidateAll();

        core.history().record(renter, region.world(), region.id(), "rent",
                core.messages().text(null, "admin.history-rent",
                        "price", core.economy().format(price),
                        "until", TimeUtil.stamp(region.rentedUntil())));
        return Result.ok("region.rent-done", "region", region.id(),
                "price", core.economy().format(price),
                "until", TimeUtil.stamp(region.rentedUntil()));
    }

    // expiry + renewal tick ---------------------------------------------------

    /** Runs every lease interval: warnings, expiry handling, auto-renew. */
    public void tick() {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        for (RegionManager manager : core.container().managers()) {
            List<Region> expired = new ArrayList<>();
            // A copy of the region list is walked, and expiries run only after the scan, so
            // removals never change the list in use.
            for (Region region : new ArrayList<>(manager.all())) {
                // An expiresAt of 0 means the region has no lease.
                if (region.expiresAt() > 0) {
                    if (region.isExpired(now)) {
                        expired.add(region);
                    } else {
                        warnIfClose(region, region.expiresAt() - now, "region.lease-warning");
                    }
                }
                // Rent is checked separately from the lease, so a region can get both a lease and
                // a rent warning in one tick.
                if (region.isRentOverdue(now)) {
                    handleOverdueRent(manager, region);
                } else if (region.rentedUntil() > 0) {
                    warnIfClose(region, region.rentedUntil() - now, "region.rent-warning");
                }
            }
            for (Region region : expired) {
                expire(manager, region);
            }
        }
    }

    /**
     * Announces remaining time once per {@code warnBefore} threshold, aligned
     * to the tick schedule: a threshold triggers exactly for the single tick
     * whose window {@code (threshold - interval, threshold]} contains the
     * remaining time. This makes warnings independent of when the plugin
     * booted and of surviving restarts (state is recomputed from stored
     * expiry timestamps, nothing is tracked in memory).
     */
    private void warnIfClose(Region region, long remaining, String key) {
        // The interval is floored at 1000 ms so the warning window never becomes empty or
        // negative.
        long interval = Math.max(1000, core.leaseInterval());
        for (long threshold : warnBefore) {
            if (inWarningWindow(remaining, threshold, interval)) {
                notifyOwners(region, key, "region", region.id(),
                        "time", TimeUtil.formatMillis(remaining));
                // Stopping at the first matching threshold sends at most one warning per region
                // and key each tick.
                return;
            }
        }
    }

    static boolean inWarningWindow(long remaining, long threshold, long intervalMillis) {
        // e.g. threshold 3,600,000 and interval 60,000 match when remaining lies in (3,540,000,
        // 3,600,000], which exactly one tick falls into.
        return remaining <= threshold && remaining > threshold - intervalMillis;
    }

    private void handleOverdueRent(RegionManager manager, Region region) {
        UUID renter = region.rentedBy();
        Duration period = rentPeriodOf(region);
        double price = rentPriceOf(region);
        // Auto-renew is on unless the flag is explicitly false, so a missing flag renews.
        boolean autoRenew = !Boolean.FALSE.equals(region.flag(Flags.RENT_AUTO_RENEW));

        // auto-renew path
        if (autoRenew && period != null && price >= 0 && core.economy().available() && renter != null) {
            OfflinePlayer payer = Bukkit.getOfflinePlayer(renter);
            if (core.economy().has(payer, price) && core.economy().take(payer, price)) {
                UUID landlord = region.owners().players().keySet().stream().findFirst().orElse(null);
                if (landlord != null && !landlord.equals(renter)) {
                    core.economy().give(Bukkit.getOfflinePlayer(landlord), price);
                }
                // A renewal starts from now rather than from the old end, unlike rent.
                region.rentedUntil(System.currentTimeMillis() + period.toMillis());
                manager.touch(region);
                notify(renter, "region.rent-renewed", "region", region.id(),
                        "price", core.economy().format(price),
                        "until", TimeUtil.stamp(region.rentedUntil()));
                return;
            }
        }

        // tenancy ends — revoke trust
        if (renter != null) {
            region.members().removePlayer(renter);
            notify(renter, "region.rent-ended", "region", region.id());
        }
        // The tenancy fields are cleared even when no renter was recorded.
        region.rentedBy(null);
        region.rentedUntil(0);
        manager.touch(region);
        core.sessions().invalidateAll();
        core.history().record(null, region.world(), region.id(), "rent-end",
                core.messages().text(null, "admin.history-rent-ended"));
    }

    private void expire(RegionManager manager, Region region) {
        // Owners are notified before UNCLAIM clears them, so they still get the message.
        notifyOwners(region, "region.lease-expired", "region", region.id());
        core.history().record(null, region.world(), region.id(), "expire",
                core.messages().text(null, onExpiry == Expiry.DELETE
                        ? "admin.history-expire-deleted" : "admin.history-expire-unclaimed"));
        if (onExpiry == Expiry.DELETE) {
            manager.remove(region.id());
        } else {
            region.owners().clear();
            region.members().clear();
            // Resetting expiresAt to 0 stops later ticks from expiring the region again.
            region.expiresAt(0);
            region.rentedBy(null);
            region.rentedUntil(0);
            manager.touch(region);
        }
        core.sessions().invalidateAll();
    }

    // notifications ---------------------------------------------------------------

    private void notifyOwners(Region region, String key, Object... placeholders) {
        for (UUID uuid : region.owners().players().keySet()) {
            notify(uuid, key, placeholders);
        }
    }

    private void notify(UUID uuid, String key, Object... placeholders) {
        // Offline players get nothing; messages are not stored for later.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            core.messages().send(player, key, placeholders);
        }
    }

    private void notifySeller(UUID seller, String key, String region, String price) {
        if (seller == null) {
            return;
        }
        notify(seller, key, "region", region, "price", price);
    }

    public static Expiry parseExpiry(String raw) {
        if (raw == null) {
            return Expiry.UNCLAIM;
        }
        // After trimming, any value starting with D in any case, such as delete, gives DELETE;
        // everything else, including null, gives UNCLAIM.
        return raw.trim().toUpperCase(Locale.ROOT).startsWith("D") ? Expiry.DELETE : Expiry.UNCLAIM;
    }
}
