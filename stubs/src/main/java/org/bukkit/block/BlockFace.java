// Stand-in for Paper's org.bukkit.block.BlockFace (enum).
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN, SELF }
