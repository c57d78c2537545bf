// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player dies; shares EntityDeathEvent's listeners. */
public class PlayerDeathEvent extends EntityDeathEvent {

    private boolean keepInventory;
    private boolean keepLevel;

    /**
     * The death message is dropped, unlike Bukkit, which keeps it for getDeathMessage.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }

    public boolean getKeepLevel() {
        return keepLevel;
    }

    public void setKeepLevel(boolean keepLevel) {
        this.keepLevel = keepLevel;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }
}
