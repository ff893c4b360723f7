package me.meltalia.beastlib;

import java.io.File;

import me.meltalia.beastlib.api.BeastLibAPI;
import me.meltalia.beastlib.filemanager.ConfigYml;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.lib.bstats.bukkit.Metrics;
import me.meltalia.beastlib.lib.libby.BukkitLibraryManager;
import me.meltalia.beastlib.lib.libby.Library;
import me.meltalia.beastlib.placeholderapi.PlaceHolderAPI;
import me.meltalia.beastlib.utils.LibrarySetup;
import me.meltalia.beastlib.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. On enable it downloads and loads the runtime libraries first, then builds
 * the messages file, the shared utilities, the placeholder hook and metrics.
 */
public final class BeastLib extends JavaPlugin implements BeastLibAPI {

    /**
     * Set at the start of onEnable; null until the plugin has been enabled.
     */
    private static BeastLib INSTANCE;
    /**
     * Static, so every caller shares the one instance created in onEnable.
     */
    private static Utils utils;
    private ConfigYml messagesYml;

    @Override
    public void onEnable() {
        INSTANCE = this;

        // Register Libraries
        final BukkitLibraryManager libraryManager = new BukkitLibraryManager(this);
        libraryManager.addMavenCentral();
        libraryManager.addRepository("https://repo.codemc.org/repository/maven-public/");

        // All libraries are loaded before anything else in this method, because ConfigYml and
        // BUtils use the relocated copies under me.meltalia.beastlib.lib.
        final Library slf4k = Library.builder()
                .groupId("org.slf4j")
                .artifactId("slf4j-reload4j")
                .version("2.0.17")
                .resolveTransitiveDependencies(true)
                .build();
        libraryManager.loadLibrary(slf4k);

        final Library log4jc = Library.builder()
                .groupId("org.apache.logging.log4j")
                .artifactId("log4j-core")
                .version("2.8.1")
                .resolveTransitiveDependencies(true)
                .build();
        libraryManager.loadLibrary(log4jc);

        final Library log4j = Library.builder()
                .groupId("org.apache.logging.log4j")
                .artifactId("log4j-api")
                .version("2.8.1")
                .resolveTransitiveDependencies(true)
                .build();
        libraryManager.loadLibrary(log4j);

        // A "{}" in coordinates and relocation patterns is read as "." by the library manager.
        // Plain dots work too, as several entries here show.
        final Library boostedYml = Library.builder()
                .groupId("dev.dejvokep")
                .artifactId("boosted-yaml")
                .relocate("dev{}dejvokep{}boostedyaml", "me.meltalia.beastlib.lib.boostedyaml")
                .version("1.3.6")
                .resolveTransitiveDependencies(true)
                .build();
        libraryManager.loadLibrary(boostedYml);
        final Library triumph = Library.builder()
                .groupId("dev{}triumphteam")
                .artifactId("triumph-gui")
                .relocate("dev{}triumphteam", "me.meltalia.beastlib.lib.tgui")
                .version("3.1.12")
                .resolveTransitiveDependencies(true)
                .build();
        libraryManager.loadLibrary(triumph);

        final Library mongoDB = Library.builder()
                .groupId("org.mongodb")
                .artifactId("mongo-java-driver")
                .version("3.12.11")
                .relocate("com{}mongodb","me{}mraxetv{}beastlib{}lib{}mongodb")
                .relocate("org{}bson","me.meltalia.beastlib.lib.bson")
                .build();
        libraryManager.loadLibrary(mongoDB);
        final Library mariaDB = Library.builder()
                .groupId("org{}mariadb{}jdbc")
                .artifactId("mariadb-java-client")
                .version("3.3.3")
                .build();
        libraryManager.loadLibrary(mariaDB);
        final Library hikari = Library.builder()
                .groupId("com{}zaxxer")
                .artifactId("HikariCP")
                .version("4.0.3")
                .relocate("com{}zaxxer","me{}mraxetv{}beastlib{}lib{}hikari")
                .build();
        libraryManager.loadLibrary(hikari);

        final Library xSeries = Library.builder()
                .groupId("com{}github{}cryptomorin")
                .artifactId("XSeries")
                .version("13.2.0")
                .relocate("com{}cryptomorin{}xseries","me.meltalia.beastlib.lib.xmaterials")
                .build();
        libraryManager.loadLibrary(xSeries);

        // This needs the relocated boosted-yaml classes loaded above. The bundled messages.yml
        // supplies the defaults for the file in the data folder.
        messagesYml = new ConfigYml(new File(getDataFolder(),"messages.yml"),getResource("messages.yml"));

        // The BUtils constructor reads "Prefix" from getMessages(), so messagesYml must already be
        // set.
        utils = new Utils(this);

        new LibrarySetup(this);

        // The expansion is only registered when PlaceholderAPI is running; otherwise this step is
        // skipped.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceHolderAPI(this).register();
        }

        // The metrics service reports under this id, so changing it reports to a different entry.
        int pluginId = 23534;
        new Metrics(this, pluginId);

    }
    public static BeastLib getInstance() {
        return INSTANCE;
    }
    @Override
    public void onDisable() {

    }

    @Override
    public YamlDocument getMessages() {
        return messagesYml.getConfig();
    }

    @Override
    public Utils getUtils() {
        return utils;
    }
}
