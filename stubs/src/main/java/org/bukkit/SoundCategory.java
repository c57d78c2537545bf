// Stand-in for Paper's org.bukkit.SoundCategory (enum).
package org.bukkit;

public enum SoundCategory { MASTER }
