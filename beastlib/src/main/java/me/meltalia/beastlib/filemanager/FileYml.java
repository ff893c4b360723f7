/*
 * Wraps one YAML file in the plugin's data folder, loaded once into a Bukkit configuration when
 * constructed and written back only when saveConfig is called.
 */
package me.meltalia.beastlib.filemanager;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file in the plugin's data folder, held as a Bukkit configuration.
 */
public class FileYml {
    private final File file;
    private final FileConfiguration config;

    public FileYml(JavaPlugin plugin, String fileName, boolean createIfMissing) {
        this.file = new File(plugin.getDataFolder(), fileName);
        // Creates an empty file and any parent folders; an IOException is only printed, and
        // loading still goes ahead.
        if (createIfMissing && !file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Loaded once here; later edits to the file on disk are not seen.
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Overwrites the file with the in-memory values; a failed write is only printed.
     */
    public void saveConfig() {
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
