/* Stand-in for Bukkit's InvalidConfigurationException (not the real API): the text is not YAML, or not a map at the top. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
