/*
 * Exercises the plugin's start and stop, messages-file updating and relocated library loading on a
 * shared test server.
 */
package me.meltalia.beastlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.meltalia.beastlib.api.scheduler.SchedulerServices;
import me.meltalia.beastlib.api.update.UpdateServices;
import me.meltalia.beastlib.filemanager.ConfigYml;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.update.BukkitUpdateService;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class BeastLibTest {

    @Test
    void startLoadsEverythingAndStopSavesHeadsAndEndsServices() throws Exception {
        BeastLib pl = TestServer.beastLib();
        File data = pl.getDataFolder();
        // The relocated boosted-yaml jar must exist in the data folder's libs directory.
        assertTrue(new File(data, "libs/boosted-yaml-1.3.6-relocated.jar").isFile());
        // The bundled messages.yml defaults have been copied into the data folder.
        assertTrue(Files.readString(new File(data, "messages.yml").toPath()).contains("&7[&4Beast&bLib&7]"));
        assertTrue(SchedulerServices.isAvailable());
        assertInstanceOf(BukkitUpdateService.class, UpdateServices.get());

        Player steve = TestServer.get().join("Steve", false);
        // The join listener's entry is read straight from memory; nothing is saved yet.
        assertEquals("Steve", pl.getHeadsConfig().getString(steve.getUniqueId().toString()));

        TestServer.get().disablePlugin(pl);
        try {
            assertFalse(SchedulerServices.isAvailable());
            // After clearing, get() may return anything but the plugin's service, including null,
            // which also fails instanceof.
            assertFalse(UpdateServices.get() instanceof BukkitUpdateService);
            // Saved on disable as the YAML line "<uuid>: Steve".
            assertTrue(Files.readString(new File(data, "heads-data.yml").toPath())
                    .contains(steve.getUniqueId() + ": Steve"));
        } finally {
            // The Adventure check at start prints what the thread's context loader sees.
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            try {
                TestServer.get().enablePlugin(pl);
            } finally {
                System.setOut(out);
            }
            // The test thread's context loader cannot see the relocated Adventure classes, so
            // startup prints the negative message.
            assertTrue(printed.toString().contains("Adventure Component is NOT loaded!"));
        }
        assertTrue(pl.isEnabled());
    }

    @Test
    void messagesFileTakesNewDefaultsAndKeepsUserValues() throws Exception {
        File file = new File("target/config-yml/messages.yml");
        // User file at version 0 with its own Prefix, against defaults at version 1 that add
        // NoPermission.
        TestServer.write(file, "ConfigVersion: 0\nPrefix: \"&cMine\"\n");
        String defaults = "ConfigVersion: 1\nPrefix: \"&7[x]\"\nNoPermission: \"&cNo\"\n";
        YamlDocument doc = new ConfigYml(file, new ByteArrayInputStream(defaults.getBytes(StandardCharsets.UTF_8))).getConfig();
        // The user's value survives the update, the new key is added and the version is raised to
        // 1.
        assertEquals("&cMine", doc.getString("Prefix"));
        assertEquals("&cNo", doc.getString("NoPermission"));
        assertEquals(1, doc.getInt("ConfigVersion"));
    }

    @Test
    void librariesForOtherPluginsAreRelocatedIntoThePluginLoader() throws Exception {
        ClassLoader loader = pluginLoader(TestServer.beastLib());
        assertTrue(new File(TestServer.beastLib().getDataFolder(), "libs/quartz-2.5.0-rc1-relocated.jar").isFile());
        // Lookups pass false, so the classes are found without being initialized.
        Class.forName("me.meltalia.beastlib.lib.quartz.Scheduler", false, loader);
        Class.forName("me.meltalia.beastlib.lib.hikari.HikariConfig", false, loader);
        Class.forName("me.meltalia.beastlib.lib.mongodb.MongoClient", false, loader);
        // Only the relocated name exists; the original package name must not resolve.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("org.quartz.Scheduler", false, loader));
        // Adventure's transitive dependencies came with it, relocated alike.
        assertTrue(BeastLib.isAdventureComponentLoaded(loader));
    }

    static ClassLoader pluginLoader(JavaPlugin plugin) throws Exception {
        // Reflection is needed because JavaPlugin.getClassLoader is protected.
        Method method = JavaPlugin.class.getDeclaredMethod("getClassLoader");
        method.setAccessible(true);
        return (ClassLoader) method.invoke(plugin);
    }
}
