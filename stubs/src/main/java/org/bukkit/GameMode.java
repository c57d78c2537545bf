// Stand-in for Paper's org.bukkit.GameMode (enum).
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
