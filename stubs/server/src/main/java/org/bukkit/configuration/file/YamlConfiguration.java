// Stand-in for the Bukkit API: a YAML configuration on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        LoaderOptions l = new LoaderOptions();
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override public YamlConfigurationOptions options() { return options; }

    @Override public String saveToString() {
        if (options.copyDefaults()) copyDefaults();
        StringBuilder sb = new StringBuilder();
        if (options.header() != null && !options.header().isEmpty())
            for (String line : options.header().split("\n", -1)) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        String body = map.isEmpty() ? "" : yaml().dump(map);
        return sb.append(body).toString();
    }

    /**
     * Comments in the text are dropped and the header is not read back into options(), unlike
     * Bukkit, which keeps them.
     */
    @Override @SuppressWarnings("unchecked")
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a map.", null);
        map.clear();
        if (data != null) map.putAll((Map<String, Object>) normalize(data));
    }

    /**
     * A null file ends as a logged NullPointerException and an empty configuration, unlike Bukkit,
     * which throws IllegalArgumentException.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException ignored) {
        } catch (Exception e) {
            if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
            else e.printStackTrace();
        }
        return config;
    }

}
