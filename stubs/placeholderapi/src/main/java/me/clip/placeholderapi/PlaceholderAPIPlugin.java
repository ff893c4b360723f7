// Stand-in for PlaceholderAPI's plug-in main class; the registry lives in PlaceholderAPI.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getLogger().info("PlaceholderAPI stand-in enabled");
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
