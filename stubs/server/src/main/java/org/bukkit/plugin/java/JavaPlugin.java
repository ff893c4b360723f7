// Stand-in for the Bukkit API: base class of plug-ins; the server calls the hidden init after construction.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, file;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /**
     * Unlike Bukkit, which requires the server's plug-in class loader and fails with
     * IllegalStateException otherwise, this constructor sets nothing, so the fields stay null
     * until init runs.
     */
    public JavaPlugin() { }

    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file;
        this.classLoader = classLoader; this.logger = logger;
    }

    /** Flips the state and calls onEnable/onDisable, as the server does. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final File getDataFolder() { return dataFolder; }
    protected File getFile() { return file; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }
    protected final ClassLoader getClassLoader() { return classLoader; }

    /** Reads from this plug-in's own jar or folder first, then through its class loader. */
    @Override public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        URL url = classLoader instanceof URLClassLoader u ? u.findResource(filename) : null;
        if (url == null && classLoader != null) url = classLoader.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** config.yml in the data folder (empty if missing). */
    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
    /**
     * Only config.yml on disk is read; unlike Bukkit, the config.yml inside the jar is not set as
     * the defaults.
     */
    @Override public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
    @Override public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml of " + getName(), e);
        }
    }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public String toString() { return description.getFullName(); }
}
