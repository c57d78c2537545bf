// Stand-in for Paper's org.bukkit.block.sign.Side (enum).
package org.bukkit.block.sign;

public enum Side { FRONT }
