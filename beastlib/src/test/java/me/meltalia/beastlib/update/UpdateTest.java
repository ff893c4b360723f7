/*
 * Tests the update checker against a local HTTP server (UpdateServer) that serves files written
 * under target. Free projects get JSON version lists and premium resources get plain-text
 * versions. The BeforeAll step points both API base URLs at that server through system properties,
 * so it runs before any registration. The tests register profiles with BeastLib's UpdateService
 * and check console notices and one-time join notices for operators. They also check version
 * comparison, the build channel read from a marker field on the plug-in class, and automatic
 * registration of profiles matched by key or display name.
 */
package me.meltalia.beastlib.update;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import me.meltalia.beastlib.TestServer;
import me.meltalia.beastlib.api.update.RegisteredUpdateChecker;
import me.meltalia.beastlib.api.update.UpdateBuildChannel;
import me.meltalia.beastlib.api.update.UpdateProductProfile;
import me.meltalia.beastlib.api.update.UpdateService;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.update.UpdateServer;

class UpdateTest {
    /**
     * One server shared by all tests, started in serveVersions and stopped in stopEndpoints.
     */
    private static UpdateServer endpoints;

    /** A test plug-in with build marker fields. */
    public static class Marked extends JavaPlugin {
        /**
         * Read as the premium build marker: the all-digit value gives PREMIUM, while the static
         * bad field, which holds a letter, gives INVALID and a console warning.
         */
        String build = "12345";
        static String bad = "12a";
    }

    @BeforeAll
    static void serveVersions() throws Exception {
        File dir = new File("target/update-stand-in");
        // The versions are out of order. The reported latest, 1.10, comes out of a comparison by
        // numeric parts, not by list position, and a string order would rank "1.9" above it.
        TestServer.write(new File(dir, "projects/upd-new.json"), "["
                + "{\"version_number\":\"1.9\",\"date_published\":\"2024-01-05T00:00:00Z\"},"
                + "{\"version_number\":\"1.10\",\"date_published\":\"2024-03-01T00:00:00Z\"},"
                + "{\"version_number\":\"1.2\",\"date_published\":\"2024-02-01T00:00:00Z\"}]");
        TestServer.write(new File(dir, "projects/upd-same.json"),
                "[{\"version_number\":\"1.0.0-rc1\",\"date_published\":\"2024-01-05T00:00:00Z\"}]");
        // The trailing newline must be trimmed, since the notice shows "Latest: 2.0 (Premium)".
        TestServer.write(new File(dir, "resources/101.txt"), "2.0\n");
        // A four-part version; the version test counts it as a premium update.
        TestServer.write(new File(dir, "resources/102.txt"), "1.0.0.1");
        // Port 0 is passed, and the actual port is read back through port() to build the base URL.
        endpoints = UpdateServer.start(dir, 0);
        String base = "http://127.0.0.1:" + endpoints.port();
        // Both APIs share one base URL; the projects/ and resources/ folders keep free and premium
        // answers apart.
        System.setProperty("beastlib.update.freeApi", base);
        System.setProperty("beastlib.update.premiumApi", base);
    }

    @AfterAll
    static void stopEndpoints() {
        endpoints.stop();
    }

    private static UpdateService service() {
        return TestServer.beastLib().getUpdateService();
    }

    /**
     * Counts matching lines across the whole console log, including earlier tests, which is why
     * each test uses its own plug-in and player names.
     */
    private static long lines(String text) {
        return TestServer.get().consoleLines().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void updateNoticeOnConsoleThenOnceForAnOpAndDroppedOnDisable() {
        JavaPlugin plugin = TestServer.plugin("UpdJob", TestServer.TestPlugin.class);
        service().register(plugin, UpdateProductProfile.builder("UpdJob")
                .freeProject("upd-new").premiumResource(101).startupDelayTicks(20).build());
        assertTrue(TestServer.consoleHas("* [UpdJob] - FREE UPDATE AVAILABLE"));
        assertTrue(TestServer.consoleHas("[UpdJob] > Latest: 1.10"));
        assertTrue(TestServer.consoleHas("[UpdJob] > Latest: 2.0 (Premium)"));

        // Olga is an operator and joins twice but gets the notice only once; Nils, who is not an
        // operator, gets none.
        TestServer.get().join("Olga", true);
        TestServer.get().join("Nils", false);
        TestServer.get().quit("Olga");
        TestServer.get().join("Olga", true);
        assertEquals(1, lines("[Olga] * [UpdJob] - FREE UPDATE AVAILABLE"));
        assertEquals(0, lines("[Nils] * [UpdJob]"));

        TestServer.get().disablePlugin(plugin);
        assertNull(service().getRegistration(plugin));
    }

    @Test
    void versionsCompareByNumericParts() {
        JavaPlugin plugin = TestServer.plugin("UpdVer", TestServer.TestPlugin.class);
        RegisteredUpdateChecker checker = service().register(plugin,
                UpdateProductProfile.builder("UpdVer").freeProject("upd-same").premiumResource(102).build());
        assertTrue(TestServer.await(() -> checker.getLatestFreeVersion() != null && checker.getLatestPremiumVersion() != null));
        assertFalse(checker.isFreeUpdateAvailable());
        assertTrue(checker.isPremiumUpdateAvailable());
    }

    @Test
    void buildChannelDecidesPremiumFeaturesAndAdminNoticesNeedThePermission() {
        JavaPlugin plugin = TestServer.plugin("UpdMark", Marked.class);
        UpdateService service = service();
        // The builder is reused and changed by each call below, so later profiles keep earlier
        // settings. For example, the UNKNOWN profile still has the free project and the "gui"
        // feature.
        UpdateProductProfile.Builder base = UpdateProductProfile.builder("UpdMark").premiumFeature("gui");
        RegisteredUpdateChecker free = service.register(plugin, base.freeProject("upd-same").build());
        assertEquals(UpdateBuildChannel.FREE, free.getBuildChannel());
        assertFalse(free.isFeatureAvailable("gui"));
        assertTrue(free.isFeatureAvailable("other"));
        RegisteredUpdateChecker unknown = service.register(plugin, base.premiumResource(101).build());
        assertEquals(UpdateBuildChannel.UNKNOWN, unknown.getBuildChannel());
        assertFalse(unknown.isFeatureAvailable("gui"));

        // freeProject(null) clears the free project. The static marker "bad" holds "12a" and gives
        // INVALID, and the warning uses the display name UpdBad.
        RegisteredUpdateChecker invalid = service.register(plugin, base.freeProject(null).displayName("UpdBad").premiumMarkerFieldName("bad").build());
        assertEquals(UpdateBuildChannel.INVALID, invalid.getBuildChannel());
        assertTrue(TestServer.consoleHas("Could not validate this UpdBad build marker."));
        invalid.checkNow();
        // A marker field that does not exist on the class also gives INVALID.
        assertEquals(UpdateBuildChannel.INVALID,
                service.register(plugin, base.premiumMarkerFieldName("missing").build()).getBuildChannel());

        RegisteredUpdateChecker premium = service.register(plugin,
                base.displayName("UpdMark").premiumMarkerFieldName("build").adminPermission("upd.admin").build());
        assertEquals(UpdateBuildChannel.PREMIUM, premium.getBuildChannel());
        // Asked through the service, the latest registration for the plug-in answers, and " GUI "
        // matches "gui" despite case and surrounding spaces.
        assertTrue(service.isFeatureAvailable(plugin, " GUI "));
        assertTrue(TestServer.await(() -> premium.isPremiumUpdateAvailable()));
        TestServer.get().join("Nora", false);
        TestServer.get().join("Otto", true);
        assertEquals(0, lines("[Nora] * [UpdMark]"));
        assertEquals(1, lines("[Otto] * [UpdMark] - PREMIUM UPDATE AVAILABLE"));
        // The INVALID checker still has no premium version after checkNow.
        assertNull(invalid.getLatestPremiumVersion());
    }

    @Test
    void serviceRegistersMatchingPluginsByKeyOrDisplayNameAndRejectsUnknownKeys() {
        BukkitUpdateService service = (BukkitUpdateService) service();
        // Profiles registered before their plug-ins exist are applied when a plug-in loads:
        // UpdAuto matches by key and UpdNamed by display name. An unregistered key such as "nope"
        // throws.
        service.registerProductProfile(UpdateProductProfile.builder("UpdAuto").freeProject("upd-new").build());
        UpdateProductProfile named = UpdateProductProfile.builder("auto-key").displayName("UpdNamed").build();
        service.registerProductProfile(named);
        TestServer.plugin("UpdAuto", TestServer.TestPlugin.class);
        assertTrue(TestServer.consoleHas("* [UpdAuto] - FREE UPDATE AVAILABLE"));
        JavaPlugin plugin = TestServer.plugin("UpdNamed", TestServer.TestPlugin.class);
        assertSame(named, service.getRegistration(plugin).getProfile());
        assertThrows(IllegalArgumentException.class, () -> service.register(plugin, "nope"));
    }
}
