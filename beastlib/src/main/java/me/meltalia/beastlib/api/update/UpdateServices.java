/*
 * Process-wide holder for the active UpdateService. It starts with an implementation that does
 * nothing, so get() never returns null. The no-op checkers report an UNKNOWN channel, no updates
 * and no versions, and allow only the features their profile does not mark as premium.
 */
package me.meltalia.beastlib.api.update;

import org.bukkit.plugin.java.JavaPlugin;

public final class UpdateServices {
    /**
     * Volatile, so a service installed by set() on one thread is visible to get() on other threads
     * without locking.
     */
    private static volatile UpdateService service = new NoOpUpdateService();

    private UpdateServices() {}

    public static UpdateService get() {
        return service;
    }

    /**
     * A null argument restores the no-op default instead of storing null, which keeps get()
     * non-null.
     */
    public static void set(UpdateService updateService) {
        service = updateService == null ? new NoOpUpdateService() : updateService;
    }

    public static void clear() {
        service = new NoOpUpdateService();
    }

    private static final class NoOpUpdateService implements UpdateService {
        @Override
        public RegisteredUpdateChecker register(JavaPlugin plugin, String productKey) {
            // A product key alone cannot be resolved to a profile here, so this checker has none
            // and denies every feature.
            return new NoOpRegisteredUpdateChecker(plugin, null);
        }

        @Override
        public RegisteredUpdateChecker register(JavaPlugin plugin, UpdateProductProfile profile) {
            return new NoOpRegisteredUpdateChecker(plugin, profile);
        }

        @Override
        public RegisteredUpdateChecker getRegistration(JavaPlugin plugin) {
            // Returns a new profile-less checker on every call rather than null, even for plugins
            // that were never registered.
            return new NoOpRegisteredUpdateChecker(plugin, null);
        }

        @Override
        public boolean isPremiumBuild(JavaPlugin plugin) {
            return false;
        }

        @Override
        public boolean isFeatureAvailable(JavaPlugin plugin, String featureKey) {
            return false;
        }

        @Override
        public void unregister(JavaPlugin plugin) {
        }

        @Override
        public UpdateProductProfile getProductProfile(String productKey) {
            // Callers must handle a null result, because this service knows no profiles.
            return null;
        }
    }

    private static final class NoOpRegisteredUpdateChecker implements RegisteredUpdateChecker {
        private final JavaPlugin plugin;
        private final UpdateProductProfile profile;

        private NoOpRegisteredUpdateChecker(JavaPlugin plugin, UpdateProductProfile profile) {
            this.plugin = plugin;
            this.profile = profile;
        }

        @Override
        public JavaPlugin getPlugin() {
            return this.plugin;
        }

        @Override
        public UpdateProductProfile getProfile() {
            return this.profile;
        }

        @Override
        public UpdateBuildChannel getBuildChannel() {
            return UpdateBuildChannel.UNKNOWN;
        }

        @Override
        public boolean isPremiumBuild() {
            return false;
        }

        @Override
        public boolean isFeatureAvailable(String featureKey) {
            // With no profile, every feature is denied; with one, only the keys the profile lists
            // as premium are denied. For example, if "fly" is premium, "fly" returns false while
            // "chat" returns true.
            return this.profile != null && !this.profile.isPremiumFeature(featureKey);
        }

        @Override
        public boolean isFreeUpdateAvailable() {
            return false;
        }

        @Override
        public boolean isPremiumUpdateAvailable() {
            return false;
        }

        @Override
        public String getLatestFreeVersion() {
            return null;
        }

        @Override
        public String getLatestPremiumVersion() {
            return null;
        }

        @Override
        public void checkNow() {
        }

        @Override
        public void shutdown() {
        }
    }
}
