// Stand-in for the Bukkit API: a section of a configuration, addressed by dotted paths ("a.b.c").
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

/**
 * Bukkit's ConfigurationSection has many more getters, such as getDouble and getList.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    boolean isSet(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    ConfigurationSection getConfigurationSection(String path);
    void addDefault(String path, Object value);
}
