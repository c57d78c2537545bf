/*
 * Shows and edits the sale, rent and expiry settings of one region in a fixed five-row inventory.
 * Sale and rent are stored as flags through core.regions().setFlag, whose boolean result decides
 * whether a success message is sent, while expiry is written directly on the region and followed
 * by manager.touch. A left click asks for typed input through the input service, and both the
 * answer and a cancel lead back to open(); a right click clears the setting and refreshes. Sale
 * and rent clicks need canManage with "flag", expiry clicks need ADMIN.
 */
package net.lorletix.regions.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.core.util.TimeUtil;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Market settings for a single region: sale, rent and expiry.
 */
public final class MarketMenu extends Menu {

    /**
     * Manager that owns the region; it is passed to every setFlag call and touched after each
     * direct change to the region.
     */
    private final RegionManager manager;
    private final Region region;

    public MarketMenu(RegionsCore core, Player viewer, RegionManager manager, Region region) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
    }

    @Override protected Component title() {
        return core.messages().render(viewer, "menu.market.title", "region", region.id());
    }

    @Override protected int rows() {
        return 5;
    }

    @Override protected void build() {
        MessageService messages = core.messages();
        // Filler goes in first so that the buttons placed later overwrite it.
        fillEmpty(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());

        // Read once per build; it only chooses the hint line and the economy text in the lore.
        boolean economy = core.economy().available();
        set(4, ItemBuilder.of(Material.GOLD_INGOT)
                        .name(messages.render(viewer, "menu.market.status.name"))
                        .lore(messages.lines(viewer, "menu.market.status.lore",
                                "economy", economy ? core.economy().source() : messages.text(viewer, "admin.status-absent"),
                                "owners", region.owners().isEmpty() ? messages.text(viewer, "common.none") : region.owners().toString()))
                        .hideAll()
                        .build());

        // Sale ----------------------------------------------------------------------------
        boolean forSale = core.lease().forSale(region);
        List<Component> saleLore = new ArrayList<>();
        saleLore.add(messages.render(viewer, "menu.market.sale.state", "value", yesNo(forSale)));
        // A price line appears only when priceOf is zero or more, so a negative value counts as no
        // price.
        if (core.lease().priceOf(region) >= 0) {
            saleLore.add(messages.render(viewer, "menu.market.sale.price", "price", money(core.lease().priceOf(region))));
        }
        saleLore.add(Component.empty());
        saleLore.add(messages.render(viewer, economy ? "menu.market.sale.set" : "menu.market.no-economy"));
        saleLore.add(messages.render(viewer, "menu.market.sale.stop"));
        set(20, ItemBuilder.of(forSale ? Material.EMERALD_BLOCK : Material.EMERALD)
                        .name(messages.render(viewer, "menu.market.sale.name"))
                        .lore(saleLore)
                        .glow(forSale)
                        .hideAll()
                        .build(),
                event -> {
                    if (!allowed()) return;
                    if (event.isRightClick()) {
                        // Clearing BUYABLE with null stops the sale; the message depends on
                        // setFlag's result, but the menu refreshes either way.
                        if (core.regions().setFlag(viewer, manager, region, Flags.BUYABLE, null)) {
                            messages.send(viewer, "region.sell-stopped", "region", region.id());
                        }
                        click();
                        refresh();
                    } else {
                        askPrice(false);
                    }
                });

        // Rent ----------------------------------------------------------------------------
        boolean forRent = core.lease().forRent(region);
        List<Component> rentLore = new ArrayList<>();
        rentLore.add(messages.render(viewer, "menu.market.rent.state", "value", yesNo(forRent)));
        // As with the sale price, a negative rent price hides the price line.
        if (core.lease().rentPriceOf(region) >= 0) {
            rentLore.add(messages.render(viewer, "menu.market.rent.price", "price", money(core.lease().rentPriceOf(region))));
        }
        Duration period = core.lease().rentPeriodOf(region);
        // A null period means none is set, and the line is left out.
        if (period != null) {
            rentLore.add(messages.render(viewer, "menu.market.rent.period", "period", TimeUtil.formatMillis(period.toMillis())));
        }
        // Tenant and end date are shown only while someone rents the region; nameOf supplies a
        // name even for an unknown player.
        if (region.rentedBy() != null) {
            rentLore.add(messages.render(viewer, "menu.market.rent.tenant", "player", nameOf(region.rentedBy())));
            rentLore.add(messages.render(viewer, "menu.market.rent.until", "date", TimeUtil.stamp(region.rentedUntil())));
        }
        rentLore.add(Component.empty());
        rentLore.add(messages.render(viewer, economy ? "menu.market.rent.set" : "menu.market.no-economy"));
        rentLore.add(messages.render(viewer, "menu.market.rent.stop"));
        set(22, ItemBuilder.of(forRent ? Material.GOLD_BLOCK : Material.GOLD_NUGGET)
                        .name(messages.render(viewer, "menu.market.rent.name"))
                        .lore(rentLore)
                        .glow(forRent)
                        .hideAll()
                        .build(),
                event -> {
                    if (!allowed()) return;
                    if (event.isRightClick()) {
                        // && stops at the first failure: if clearing RENT_PRICE fails, RENT_PERIOD
                        // is never cleared and no message is sent. The success message reuses the
                        // sale's stop key.
                        if (core.regions().setFlag(viewer, manager, region, Flags.RENT_PRICE, null)
                                && core.regions().setFlag(viewer, manager, region, Flags.RENT_PERIOD, null)) {
                            messages.send(viewer, "region.sell-stopped", "region", region.id());
                        }
                        click();
                        refresh();
                    } else {
                        askPrice(true);
                    }
                });

        // Expiry ----------------------------------------------------------------------------
        List<Component> leaseLore = new ArrayList<>();
        // Zero or less reads as "never"; any positive value is a timestamp in milliseconds.
        leaseLore.add(messages.render(viewer, "menu.market.expiry.date", "date",
                region.expiresAt() > 0 ? TimeUtil.stamp(region.expiresAt()) : messages.text(viewer, "menu.market.expiry.never")));
        leaseLore.add(Component.empty());
        leaseLore.add(messages.render(viewer, "menu.market.expiry.set"));
        leaseLore.add(messages.render(viewer, "menu.market.expiry.clear"));
        set(24, ItemBuilder.of(Material.CLOCK)
                        .name(messages.render(viewer, "menu.market.expiry.name"))
                        .lore(leaseLore)
                        .glow(region.expiresAt() > 0)
                        .hideAll()
                        .build(),
                event -> {
                    // Expiry needs ADMIN, a stricter check than the canManage used for sale and
                    // rent.
                    if (!viewer.hasPermission(Permissions.ADMIN)) {
                        error();
                        messages.send(viewer, "command.no-permission", "perm", Permissions.ADMIN);
                        return;
                    }
                    if (event.isRightClick()) {
                        // Right click sets 0, the value the lore shows as "never".
                        region.expiresAt(0L);
                        manager.touch(region);
                        messages.send(viewer, "region.lease-cleared", "region", region.id());
                        click();
                        refresh();
                        return;
                    }
                    // "30d" is the suggested answer; the lambda handles the reply, and this::open
                    // runs if the request is cancelled.
                    core.input().request(viewer, messages.text(viewer, "input.question-expiry"), "30d", text -> {
                        Duration duration = TimeUtil.parse(text);
                        // Unparsable or zero durations are refused; otherwise a one-hour duration,
                        // for example, sets expiry to now plus 3,600,000 ms.
                        if (duration == null || duration.isZero()) {
                            messages.send(viewer, "common.invalid-number", "value", text);
                        } else {
                            region.expiresAt(System.currentTimeMillis() + duration.toMillis());
                            manager.touch(region);
                            messages.send(viewer, "region.lease-set", "region", region.id(),
                                    "date", TimeUtil.stamp(region.expiresAt()));
                        }
                        // Reopens after both valid and invalid answers so the player lands back on
                        // this menu.
                        open();
                    }, this::open);
                });

        set(36, ItemBuilder.of(Material.ARROW).name(messages.render(viewer, "gui.back")).hideAll().build(), event -> back());

        set(40, ItemBuilder.of(Material.OAK_SIGN)
                .name(messages.render(viewer, "menu.market.sign.name"))
                .lore(messages.lines(viewer, "menu.market.sign.lore", "region", region.id()))
                .hideAll()
                .build());
    }

    private String yesNo(boolean value) {
        // Turns a boolean into the localized yes or no text used in the state lines.
        return core.messages().text(viewer, value ? "flag.value-yes" : "flag.value-no");
    }

    private boolean allowed() {
        // Returns true when the viewer may manage this region's flags; otherwise it plays the
        // error and reports the permission node before returning false.
        if (core.regions().canManage(viewer, region, "flag")) return true;
        error();
        core.messages().send(viewer, "command.no-permission", "perm", "shadowregions.flag.*");
        return false;
    }

    /**
     * Asks for a price, plus a rental period when {@code renting} is set.
     */
    private void askPrice(boolean renting) {
        // The prompt and suggested answer depend on renting: "500 7d" is price then period, "1000"
        // a price alone.
        core.input().request(viewer,
                core.messages().text(viewer, renting ? "input.question-rent" : "input.question-price"),
                renting ? "500 7d" : "1000",
                text -> {
                    // Whitespace split, so "500 7d" gives ["500", "7d"]; empty input gives [""],
                    // which parseDouble rejects, so it ends in the invalid-number branch.
                    String[] parts = text.trim().split("\\s+");
                    double price;
                    try {
                        // Commas become dots, so "12,5" parses as 12.5.
                        price = Double.parseDouble(parts[0].replace(',', '.'));
                    } catch (NumberFormatException e) {
                        core.messages().send(viewer, "common.invalid-number", "value", text);
                        open();
                        return;
                    }
                    if (renting) {
                        // A price given alone rents for "7d"; the period is checked with
                        // TimeUtil.parse before any flag is written and stored as the text that
                        // was typed.
                        String period = parts.length > 1 ? parts[1] : "7d";
                        if (TimeUtil.parse(period) == null) {
                            core.messages().send(viewer, "common.invalid-number", "value", period);
                            open();
                            return;
                        }
                        // Price is written before the period; a failed write reopens the menu
                        // without the success message.
                        if (!core.regions().setFlag(viewer, manager, region, Flags.RENT_PRICE, price)
                                || !core.regions().setFlag(viewer, manager, region, Flags.RENT_PERIOD, period)) {
                            open();
                            return;
                        }
                    } else {
                        // Sets the price first and only then marks the region buyable.
                        if (!core.regions().setFlag(viewer, manager, region, Flags.PRICE, price)
                                || !core.regions().setFlag(viewer, manager, region, Flags.BUYABLE, Boolean.TRUE)) {
                            open();
                            return;
                        }
                    }
                    // Sale and rent share this success message, which shows only the price.
                    core.messages().send(viewer, "region.sell-done", "region", region.id(), "price", money(price));
                    open();
                }, this::open);
    }

    private String money(double amount) {
        // Uses the economy's formatting when available; otherwise plain text, so 1000 shows as
        // "1000.0".
        return core.economy().available() ? core.economy().format(amount) : String.valueOf(amount);
    }

    private static String nameOf(UUID uuid) {
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        // Unknown names fall back to the first eight characters of the UUID, its first hex group.
        return name == null ? uuid.toString().substring(0, 8) : name;
    }
}
