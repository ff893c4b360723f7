/*
 * Bukkit plugin main class; the server calls its enable and disable hooks.
 */
package me.meltalia.beastlib.spigot;

import org.bukkit.plugin.java.JavaPlugin;

public final class Spigot extends JavaPlugin {

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
