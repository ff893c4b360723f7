/*
 * Keeps a registry of update product profiles, keyed by trimmed lower-case product key, and at
 * most one update checker per enabled Java plugin. start() registers this object as a Bukkit
 * listener once and then auto-registers every loaded plugin. After that, enable events
 * auto-register plugins and disable events unregister them. Auto-registration matches a plugin's
 * normalized name against each profile's key or display name, while an explicit register call
 * replaces any earlier checker after shutting it down. Lookups also try auto-registration, so a
 * checker can appear lazily, and shutdown() stops all checkers and detaches the listener so
 * start() can run again.
 */
package me.meltalia.beastlib.update;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.meltalia.beastlib.BeastLib;
import me.meltalia.beastlib.api.update.RegisteredUpdateChecker;
import me.meltalia.beastlib.api.update.UpdateProductProfile;
import me.meltalia.beastlib.api.update.UpdateService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitUpdateService implements UpdateService, Listener {

    private final BeastLib beastLib;
    /**
     * Because keys pass through normalizeKey, " MyPlugin " and "myplugin" share one entry, and a
     * later profile with the same key replaces the earlier one.
     */
    private final Map<String, UpdateProductProfile> productProfiles = new ConcurrentHashMap<>();
    /**
     * The map holds one checker per plugin, and register and unregister keep a replaced checker
     * from staying started without a map entry.
     */
    private final Map<JavaPlugin, BukkitRegisteredUpdateChecker> registrations = new ConcurrentHashMap<>();
    /**
     * Stops repeated start calls from registering the listener twice; shutdown resets it.
     */
    private boolean listenerRegistered;

    public BukkitUpdateService(BeastLib beastLib) {
        this.beastLib = beastLib;
        // The built-in profile is available from construction, so the first start can already
        // match a plugin against it.
        this.registerProductProfile(beastWithdrawProfile());
    }

    public void start() {
        if (!listenerRegistered) {
            beastLib.getServer().getPluginManager().registerEvents(this, beastLib);
            listenerRegistered = true;
        }

        // Plugins enabled before this listener existed never send it an enable event, so they are
        // swept here; disabled ones are skipped inside autoRegister.
        for (Plugin plugin : beastLib.getServer().getPluginManager().getPlugins()) {
            autoRegister(plugin);
        }
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        autoRegister(event.getPlugin());
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        Plugin plugin = event.getPlugin();
        if (plugin instanceof JavaPlugin javaPlugin) {
            unregister(javaPlugin);
        }
    }

    public void registerProductProfile(UpdateProductProfile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("profile cannot be null");
        }
        // A null or blank key normalizes to null, which ConcurrentHashMap rejects with a
        // NullPointerException.
        productProfiles.put(normalizeKey(profile.getProductKey()), profile);
    }

    @Override
    public RegisteredUpdateChecker register(JavaPlugin plugin, String productKey) {
        // An unknown, null or blank key yields no profile and ends in an IllegalArgumentException.
        UpdateProductProfile profile = getProductProfile(productKey);
        if (profile == null) {
            throw new IllegalArgumentException("Unknown update product: " + productKey);
        }
        return register(plugin, profile);
    }

    @Override
    public RegisteredUpdateChecker register(JavaPlugin plugin, UpdateProductProfile profile) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin cannot be null");
        }
        if (profile == null) {
            throw new IllegalArgumentException("profile cannot be null");
        }

        // The previous checker is shut down first; otherwise it would stay started with nothing
        // left to stop it.
        unregister(plugin);
        BukkitRegisteredUpdateChecker checker = new BukkitRegisteredUpdateChecker(beastLib, plugin, profile);
        registrations.put(plugin, checker);
        // The checker is started only after it is stored, so a lookup during start already finds
        // it.
        checker.start();
        return checker;
    }

    @Override
    public RegisteredUpdateChecker getRegistration(JavaPlugin plugin) {
        if (plugin == null) {
            return null;
        }
        // Picks up a plugin missed by events; the result is still null if the plugin is disabled
        // or no profile matches.
        autoRegister(plugin);
        return registrations.get(plugin);
    }

    @Override
    public boolean isPremiumBuild(JavaPlugin plugin) {
        RegisteredUpdateChecker checker = getRegistration(plugin);
        // A plugin with no checker counts as not premium.
        return checker != null && checker.isPremiumBuild();
    }

    @Override
    public boolean isFeatureAvailable(JavaPlugin plugin, String featureKey) {
        RegisteredUpdateChecker checker = getRegistration(plugin);
        return checker != null && checker.isFeatureAvailable(featureKey);
    }

    @Override
    public void unregister(JavaPlugin plugin) {
        if (plugin == null) {
            return;
        }

        // remove hands the checker out once, so a second unregister call finds nothing and does
        // not shut it down again.
        BukkitRegisteredUpdateChecker checker = registrations.remove(plugin);
        if (checker != null) {
            checker.shutdown();
        }
    }

    @Override
    public UpdateProductProfile getProductProfile(String productKey) {
        String normalized = normalizeKey(productKey);
        if (normalized == null) {
            return null;
        }
        return productProfiles.get(normalized);
    }

    public void shutdown() {
        for (BukkitRegisteredUpdateChecker checker : registrations.values()) {
            checker.shutdown();
        }
        // The map is cleared only after every checker has been shut down, so none is dropped while
        // still running.
        registrations.clear();

        if (listenerRegistered) {
            HandlerList.unregisterAll(this);
            listenerRegistered = false;
        }
    }

    private void autoRegister(Plugin candidate) {
        if (!(candidate instanceof JavaPlugin plugin)) {
            return;
        }
        if (!plugin.isEnabled()) {
            return;
        }
        // Keeps an explicit registration, possibly made with a different profile, from being
        // replaced by the name match.
        if (registrations.containsKey(plugin)) {
            return;
        }

        UpdateProductProfile profile = findProfile(plugin);
        if (profile != null) {
            register(plugin, profile);
        }
    }

    private UpdateProductProfile findProfile(JavaPlugin plugin) {
        String pluginName = normalizeKey(plugin.getName());
        if (pluginName == null) {
            return null;
        }

        // Example: a plugin named "MyPlugin" normalizes to "myplugin" and matches a profile whose
        // key or display name normalizes the same way. If several profiles match, the map's
        // unspecified iteration order decides which one wins.
        for (UpdateProductProfile profile : productProfiles.values()) {
            if (pluginName.equals(normalizeKey(profile.getProductKey()))
                    || pluginName.equals(normalizeKey(profile.getDisplayName()))) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Built-in profile with free and premium project details, premium-only feature keys, the admin
     * permission and the config path; the constructor registers it.
     */
    private static UpdateProductProfile beastWithdrawProfile() {
        return UpdateProductProfile.builder("beastwithdraw")
                .displayName("BeastWithdraw")
                .messagePrefix("&7[&4Beast&bWithdraw&7]")
                .freeProject("beastwithdraw")
                .freeDownloadUrl("https://modrinth.com/plugin/beastwithdraw")
                .freeDisplayName("FREE")
                .premiumResource(130867)
                .premiumDownloadUrl("https://www.spigotmc.org/resources/beastwithdraw-plus-multy-withdraw.130867/")
                .premiumDisplayName("BeastWithdrawPlus")
                .premiumFeatures(
                        "withdraw_gui",
                        "deposit_gui",
                        "beastlifesteal",
                        "beastmcmmo_redeem",
                        "beastmcmmo_redeem_skill",
                        "playerpoints",
                        "custom_model_data",
                        "amount_item_overrides",
                        "skull_textures",
                        "required_base_item",
                        "gui_animations",
                        "gui_sounds"
                )
                .adminPermission("BeastWithdraw.Admin")
                .adminJoinConfigPath("Settings.UpdateNotifications.AdminJoin.Enabled")
                .premiumMarkerFieldName("x7")
                .build();
    }

    /**
     * Trims the key and lower-cases it with the English locale so the result does not depend on
     * the server's default locale, turning " Foo " into "foo"; a null or blank key returns null.
     */
    private static String normalizeKey(String key) {
        if (key == null) {
            return null;
        }
        String trimmed = key.trim();
        return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ENGLISH);
    }
}
