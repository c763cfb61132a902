/* Stand-in for Bukkit's FileConfiguration (not the real API): a root section with defaults and a header kept in memory. */
package org.bukkit.configuration.file;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();
    private ConfigurationSection defaults;

    /** Values that get(path) and the one-argument getters fall back to. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public Options options() {
        return options;
    }

    /** The header lines, kept in memory only. */
    public static final class Options {
        private List<String> header = List.of();

        public List<String> getHeader() {
            return header;
        }

        public void setHeader(List<String> header) {
            this.header = header == null ? List.of() : List.copyOf(header);
        }
    }
}
