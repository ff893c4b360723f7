// Stand-in for the Bukkit API: a configuration that can be saved to and loaded from a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * Extends MemorySection directly, whereas Bukkit's FileConfiguration extends MemoryConfiguration.
 */
public abstract class FileConfiguration extends MemorySection {
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
    public abstract FileConfigurationOptions options();
}
