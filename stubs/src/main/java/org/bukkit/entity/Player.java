// Stand-in for Paper's org.bukkit.entity.Player (interface). Messages, action bars and titles come from Audience.
package org.bukkit.entity;

import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WeatherType;

/**
 * Declares only a subset of Paper's Player methods.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    Locale locale();
    void kick(Component message);
    boolean performCommand(String command);
    boolean isSneaking();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    float getFlySpeed();
    void setFlySpeed(float value);
    float getWalkSpeed();
    void setWalkSpeed(float value);
    void setPlayerTime(long time, boolean relative);
    void resetPlayerTime();
    void setPlayerWeather(WeatherType type);
    void resetPlayerWeather();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch);
    void stopSound(String sound);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
