/*
 * Stand-in for Bukkit's YamlConfiguration (not the real API), reading and writing YAML through
 * SnakeYAML. Maps at the top and in maps become sections; maps inside lists stay java.util.Map.
 * Comments and the header are not written to the file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** The file's values; a missing file gives an empty configuration, a broken one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException missing) {
            // nothing to read yet
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            // SafeConstructor builds only plain maps, lists and scalars, so a map keyed "==" stays
            // a section here, where Bukkit rebuilds the serialized object.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map", null);
        }
        values.clear();
        // Comments in the text are dropped here, whereas Bukkit, by default, reads them into each
        // section's getComments.
        if (root != null) fill(this, (Map<?, ?>) root);
    }

    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) folder.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setAllowUnicode(true);
        // The default SnakeYAML representer is used here, so a ConfigurationSerializable value is
        // not written through its serialize() method as Bukkit's representer does.
        return new Yaml(options).dump(plain(this));
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) fill(section.createSection(String.valueOf(key)), child);
            else section.set(String.valueOf(key), value);
        });
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            map.put(key, value instanceof ConfigurationSection child ? plain(child) : value);
        }
        return map;
    }
}
