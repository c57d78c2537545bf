// Stand-in for Paper's org.bukkit.WeatherType (enum).
package org.bukkit;

public enum WeatherType { DOWNFALL, CLEAR }
