// Stand-in for Paper's org.bukkit.event.weather.WeatherEvent.
package org.bukkit.event.weather;

import org.bukkit.event.Event;

public abstract class WeatherEvent extends Event {
}
