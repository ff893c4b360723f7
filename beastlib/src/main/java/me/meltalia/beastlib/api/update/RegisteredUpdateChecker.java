/*
 * Handle for one plugin's update registration. It reports the plugin's detected build channel,
 * whether a feature is available, and the latest known version on each channel, and it lets
 * callers run a check right away or stop checking.
 */
package me.meltalia.beastlib.api.update;

import org.bukkit.plugin.java.JavaPlugin;

public interface RegisteredUpdateChecker {
    JavaPlugin getPlugin();

    UpdateProductProfile getProfile();

    UpdateBuildChannel getBuildChannel();

    boolean isPremiumBuild();

    boolean isFeatureAvailable(String featureKey);

    boolean isFreeUpdateAvailable();

    boolean isPremiumUpdateAvailable();

    String getLatestFreeVersion();

    String getLatestPremiumVersion();

    void checkNow();

    void shutdown();
}
