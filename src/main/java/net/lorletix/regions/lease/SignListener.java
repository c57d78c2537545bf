package net.lorletix.regions.lease;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.util.TimeUtil;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Sale and rent signs. An owner writes {@code [sale]} or {@code [rent]} (in any loaded
 * language) on the first line and the region on the second, or leaves it blank for the region
 * the sign stands in; the sign then shows the region, the price and the rent period. A right
 * click on it buys or rents the region, as {@code /rg buy} and {@code /rg rent} do.
 */
public final class SignListener implements Listener {

    private final RegionsCore core;

    public SignListener(RegionsCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCreate(SignChangeEvent event) {
        String head = plain(event.line(0));
        boolean rent;
        // The finished header is accepted too, so nobody can write a market sign by hand.
        if (matches(head, "sign.tag-sale") || matches(head, "sign.header-sale")) {
            rent = false;
        } else if (matches(head, "sign.tag-rent") || matches(head, "sign.header-rent")) {
            rent = true;
        } else {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission(Permissions.SIGN_CREATE)) {
            event.setCancelled(true);
            core.messages().send(player, "command.no-permission", "perm", Permissions.SIGN_CREATE);
            return;
        }
        Block block = event.getBlock();
        RegionManager manager = core.container().get(block.getWorld());
        String name = plain(event.line(1));
        Region region = null;
        if (manager != null) {
            if (name.isEmpty()) {
                List<Region> here = manager.regionsAt(block.getX(), block.getY(), block.getZ());
                region = here.isEmpty() ? null : here.get(0);
            } else {
                region = manager.get(name);
            }
        }
        if (region == null) {
            event.setCancelled(true);
            if (name.isEmpty()) {
                core.messages().send(player, "region.none-here");
            } else {
                core.messages().send(player, "region.not-found", "region", name,
                        "world", block.getWorld().getName());
            }
            return;
        }
        LeaseService lease = core.lease();
        if (rent ? !lease.forRent(region) : !lease.forSale(region)) {
            event.setCancelled(true);
            core.messages().send(player, rent ? "region.rent-not-available" : "region.buy-not-for-sale",
                    "region", region.id());
            return;
        }
        event.line(0, core.messages().render(player, rent ? "sign.header-rent" : "sign.header-sale"));
        event.line(1, Component.text(region.id()));
        event.line(2, core.messages().render(player, "sign.price",
                "price", money(rent ? lease.rentPriceOf(region) : lease.priceOf(region))));
        event.line(3, rent
                ? core.messages().render(player, "sign.period",
                        "period", TimeUtil.formatMillis(lease.rentPeriodOf(region).toMillis()))
                : Component.empty());
        core.messages().send(player, "sign.created", "region", region.id());
    }

    /**
     * Runs before the build checks, which would otherwise refuse a non-member's click on a sign
     * inside the region; the cancelled click also keeps the sign editor closed.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        // "_SIGN" also covers wall and hanging signs.
        if (block == null || !block.getType().name().endsWith("_SIGN")) return;
        BlockState state = block.getState();
        if (!(state instanceof Sign sign)) return;
        for (Side side : Side.values()) {
            SignSide lines = sign.getSide(side);
            String head = plain(lines.line(0));
            boolean sale = matches(head, "sign.header-sale");
            if (!sale && !matches(head, "sign.header-rent")) continue;
            event.setCancelled(true);
            // Each click also arrives for the off hand; only the main hand acts.
            if (event.getHand() == EquipmentSlot.HAND) {
                trade(event.getPlayer(), block, plain(lines.line(1)), !sale);
            }
            return;
        }
    }

    private void trade(Player player, Block block, String id, boolean rent) {
        if (!player.hasPermission(Permissions.CLAIM)) {
            core.messages().send(player, "command.no-permission", "perm", Permissions.CLAIM);
            return;
        }
        RegionManager manager = core.container().get(block.getWorld());
        Region region = manager == null ? null : manager.get(id);
        if (region == null) {
            core.messages().send(player, "region.not-found", "region", id, "world", block.getWorld().getName());
            return;
        }
        LeaseService.Result result = rent
                ? core.lease().rent(player, manager, region)
                : core.lease().buy(player, manager, region);
        core.messages().send(player, result.messageKey(), result.placeholders());
    }

    /** Whether a sign line is the text of {@code key} in any loaded language, ignoring case. */
    private boolean matches(String line, String key) {
        return !line.isEmpty() && core.messages().isTextOf(key, line);
    }

    private String plain(Component line) {
        return line == null ? "" : core.messages().plain(line).trim();
    }

    private String money(double amount) {
        // Without an economy the raw number is shown, as in the market menu.
        return core.economy().available() ? core.economy().format(amount) : String.valueOf(amount);
    }
}
