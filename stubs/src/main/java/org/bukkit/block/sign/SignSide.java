// Stand-in for Paper's org.bukkit.block.sign.SignSide (interface): the four lines of one side of a sign.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    Component line(int index);
    void line(int index, Component line);
}
