// Stand-in for Paper's org.bukkit.configuration.InvalidConfigurationException (class).
package org.bukkit.configuration;

/**
 * Lacks Bukkit's no-argument and cause-only constructors.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg) { super(msg); }
    public InvalidConfigurationException(String msg, Throwable cause) { super(msg, cause); }
}
