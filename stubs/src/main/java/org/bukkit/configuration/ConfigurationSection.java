/*
 * Stand-in for Bukkit's configuration section (not the real API): values in file order, nested
 * sections reached by dotted paths, typed getters. Comments are kept in memory only, per key of
 * this section; nothing writes them to a file.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    /** The value at the path; a configuration with defaults falls back to them. */
    public Object get(String path) {
        return get(path, null);
    }

    /** The value at the path, or def when there is none (the defaults are not asked). */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = values.get(path);
            return value == null ? def : value;
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1), def) : def;
    }

    /** Sets the value at the path, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        ConfigurationSection child = getConfigurationSection(key);
        if (child == null) {
            if (value == null) return;
            child = createSection(key);
        }
        child.set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    /** Strings, numbers and booleans of the list, as text; other entries are left out. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof String || entry instanceof Number || entry instanceof Boolean) {
                    out.add(String.valueOf(entry));
                }
            }
        }
        return out;
    }

    /** Numbers of the list, and texts that read as whole numbers; other entries are left out. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Number number) {
                    out.add(number.intValue());
                } else if (entry instanceof String text && text.trim().matches("-?\\d+")) {
                    out.add(Integer.parseInt(text.trim()));
                }
            }
        }
        return out;
    }

    public List<String> getComments(String path) {
        return comments.getOrDefault(path, List.of());
    }

    public void setComments(String path, List<String> lines) {
        comments.put(path, lines == null ? List.of() : List.copyOf(lines));
    }

    public List<String> getInlineComments(String path) {
        return inlineComments.getOrDefault(path, List.of());
    }

    public void setInlineComments(String path, List<String> lines) {
        inlineComments.put(path, lines == null ? List.of() : List.copyOf(lines));
    }
}
