/*
 * Registry that binds plugins to update checkers, either by product key or by a full profile. It
 * answers premium-build and feature queries for each plugin and looks up profiles by their key.
 */
package me.meltalia.beastlib.api.update;

import org.bukkit.plugin.java.JavaPlugin;

public interface UpdateService {
    RegisteredUpdateChecker register(JavaPlugin plugin, String productKey);

    RegisteredUpdateChecker register(JavaPlugin plugin, UpdateProductProfile profile);

    RegisteredUpdateChecker getRegistration(JavaPlugin plugin);

    boolean isPremiumBuild(JavaPlugin plugin);

    boolean isFeatureAvailable(JavaPlugin plugin, String featureKey);

    void unregister(JavaPlugin plugin);

    UpdateProductProfile getProductProfile(String productKey);
}
