/*
 * Sets up the plugin at server start: it downloads dependency jars, relocates some of them under
 * me.meltalia.beastlib.lib and adds them to the plugin's class loader, and only then builds the
 * objects that depend on those classes. These are the messages and heads files, Utils, the
 * optional PlaceholderAPI expansion, the join listener, and the scheduler and update services,
 * which are published through SchedulerServices and UpdateServices. onDisable saves the heads
 * file, then shuts down and unpublishes the update service and after it the scheduler service.
 * Every getter returns what onEnable stored, so each one gives null before enable has run.
 */
package me.meltalia.beastlib;

import java.io.File;

import me.meltalia.beastlib.api.BeastLibAPI;
import me.meltalia.beastlib.api.scheduler.SchedulerServices;
import me.meltalia.beastlib.api.update.UpdateServices;
import me.meltalia.beastlib.filemanager.ConfigYml;
import me.meltalia.beastlib.filemanager.FileYml;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.lib.bstats.bukkit.Metrics;
import me.meltalia.beastlib.lib.libby.BukkitLibraryManager;
import me.meltalia.beastlib.lib.libby.Library;
import me.meltalia.beastlib.listeners.JoinListener;
import me.meltalia.beastlib.placeholderapi.PlaceHolderAPI;
import me.meltalia.beastlib.scheduler.PlatformSchedulerService;
import me.meltalia.beastlib.update.BukkitUpdateService;
import me.meltalia.beastlib.utils.LibrarySetup;
import me.meltalia.beastlib.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin main class is also the BeastLibAPI implementation, so callers of the API receive the
 * objects created in onEnable.
 */
public final class BeastLib extends JavaPlugin implements BeastLibAPI {

    /**
     * Assigned as the very first step of onEnable, so getInstance already works for everything
     * that step calls afterwards.
     */
    private static BeastLib INSTANCE;

    private ConfigYml messagesYml;

    /**
     * Static, unlike the other fields, so a second enable of the plugin replaces the Utils shared
     * by all callers.
     */
    private static Utils utils;

    private FileYml headsYml;

    private PlatformSchedulerService schedulerService;

    private BukkitUpdateService updateService;

    /**
     * This is Adventure's Component class under the net.kyori to me.meltalia.beastlib.lib.kyori
     * relocation applied below; the name resolves only when the relocated Adventure jar has been
     * loaded.
     */
    private static final String ADVENTURE_COMPONENT_CLASS =
            "me.meltalia.beastlib.lib.kyori.adventure.text.Component";

    @Override
    public void onEnable() {
        INSTANCE = this;
        // Plugin startup logic
        // Register Libraries
        BukkitLibraryManager libraryManager = new BukkitLibraryManager(this);

        libraryManager.addMavenCentral();
        libraryManager.addRepository("https://repo.codemc.org/repository/maven-public/");

        // MiniMessage and triumph-gui use the same net.kyori relocation, so their references to
        // Adventure point at this relocated API instead of an unrelocated copy.
        Library adventureApi = Library.builder().groupId("net{}kyori").artifactId("adventure-api").version("4.17.0").relocate("net{}kyori", "me.meltalia.beastlib.lib.kyori").resolveTransitiveDependencies(true).build();
        libraryManager.loadLibrary(adventureApi);

        Library minimessage = Library.builder().groupId("net{}kyori").artifactId("adventure-text-minimessage").version("4.17.0").relocate("net{}kyori", "me.meltalia.beastlib.lib.kyori").resolveTransitiveDependencies(true).build();
        libraryManager.loadLibrary(minimessage);

        Library slf4j = Library.builder().groupId("org.slf4j").artifactId("slf4j-reload4j").version("2.0.17").resolveTransitiveDependencies(true).build();
        libraryManager.loadLibrary(slf4j);

        Library log4jc = Library.builder().groupId("org.apache.logging.log4j").artifactId("log4j-core").version("2.17.1").resolveTransitiveDependencies(true).build();
        libraryManager.loadLibrary(log4jc);
        Library log4j = Library.builder().groupId("org.apache.logging.log4j").artifactId("log4j-api").version("2.17.1").resolveTransitiveDependencies(true).build();
        libraryManager.loadLibrary(log4j);


        // A "{}" in coordinates and relocation patterns is read as "." by the library manager.
        // Plain dots work too, as several entries here show.
        // Loaded before the messages ConfigYml is built, because its config type is the relocated
        // YamlDocument imported above.
        Library boostedYml = Library.builder().groupId("dev.dejvokep").artifactId("boosted-yaml").relocate("dev{}dejvokep{}boostedyaml", "me.meltalia.beastlib.lib.boostedyaml").version("1.3.6").resolveTransitiveDependencies(true).build();
        libraryManager.loadLibrary(boostedYml);

        // triumph-gui gets two relocations: one for its own package and one for net.kyori, so its
        // Adventure references match the relocated API loaded above.
        Library triumph = Library.builder().groupId("dev{}triumphteam").artifactId("triumph-gui").relocate("dev{}triumphteam", "me.meltalia.beastlib.lib.tgui").version("3.1.12").relocate("net{}kyori", "me.meltalia.beastlib.lib.kyori").resolveTransitiveDependencies(true).build();
        libraryManager.loadLibrary(triumph);

        Library mongoDB = Library.builder().groupId("org.mongodb").artifactId("mongo-java-driver").version("3.12.11").relocate("com{}mongodb", "me{}meltalia{}beastlib{}lib{}mongodb").relocate("org{}bson", "me.meltalia.beastlib.lib.bson").build();
        libraryManager.loadLibrary(mongoDB);

        Library mysql = Library.builder().groupId("com{}mysql").artifactId("mysql-connector-j").relocate("com{}mysql", "me.meltalia.beastlib.lib.mysql").version("8.3.0").build();
        libraryManager.loadLibrary(mysql);

        Library mariaDB = Library.builder().groupId("org{}mariadb{}jdbc").artifactId("mariadb-java-client").relocate("org{}mariadb", "me.meltalia.beastlib.lib.mariadb").version("3.5.8").build();
        libraryManager.loadLibrary(mariaDB);

        // This relocation turns com.zaxxer.hikari.HikariConfig into
        // me.meltalia.beastlib.lib.hikari.HikariConfig.
        Library hikari = Library.builder().groupId("com{}zaxxer").artifactId("HikariCP").relocate("com{}zaxxer", "me{}meltalia{}beastlib{}lib").version("4.0.3").build();
        libraryManager.loadLibrary(hikari);

        final Library xSeries = Library.builder()
                .groupId("com{}github{}cryptomorin")
                .artifactId("XSeries")
                .version("13.2.0")
                .relocate("com{}cryptomorin{}xseries","me.meltalia.beastlib.lib.xmaterials")
                .build();
        libraryManager.loadLibrary(xSeries);

        messagesYml = new ConfigYml(new File(getDataFolder(),"messages.yml"),getResource("messages.yml"));

        utils = new Utils(this);

        new LibrarySetup(this);

        // The check runs only once, during enable, so the expansion is never registered if
        // PlaceholderAPI becomes enabled after BeastLib.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceHolderAPI(this).register();
        }

        this.headsYml = new FileYml(this, "heads-data.yml", true);
        registerEvent();

        // Each service is started before it is published, so code that reads SchedulerServices or
        // UpdateServices never gets a service that has not been started; onDisable undoes this in
        // reverse order, shutting down first and clearing second.
        this.schedulerService = new PlatformSchedulerService(this);
        this.schedulerService.start();
        SchedulerServices.set(this.schedulerService);

        this.updateService = new BukkitUpdateService(this);
        this.updateService.start();
        UpdateServices.set(this.updateService);

        int pluginId = 23534;
        // Metrics is created one server tick after enable through the Bukkit scheduler rather than
        // inside onEnable itself.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            new Metrics(this, pluginId);
        }, 1L);

        // This checks the enabling thread's context class loader, which is not necessarily the
        // plugin's own class loader that preloadSharedClasses uses.
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        if(isAdventureComponentLoaded(classLoader)){
            System.out.println("Adventure Component is loaded!");
        }else{
            System.out.println("Adventure Component is NOT loaded!");
        }

    }

    /**
     * With initialize set to false, the class is only looked up and its static initialisers do not
     * run; only ClassNotFoundException gives false, and any other linkage error propagates.
     */
    public static boolean isAdventureComponentLoaded(final ClassLoader classLoader) {
        try {
            Class.forName(ADVENTURE_COMPONENT_CLASS, false, classLoader);
            return true;
        } catch (final ClassNotFoundException ignored) {
            return false;
        }
    }


    public static BeastLib getInstance(){
        return INSTANCE;
    }


    public void registerEvent(){
       new JoinListener(this);
    }


    @Override
    public void onDisable() {
        // Plugin shutdown logic
        this.headsYml.saveConfig();
        this.updateService.shutdown();
        UpdateServices.clear();
        this.schedulerService.shutdown();
        SchedulerServices.clear();
    }


    /**
     * Loads and initializes the given classes with this plugin's class loader.
     *
     * @throws IllegalStateException if one of the classes cannot be found
     */
    private void preloadSharedClasses(final String... classNames) {
        // Unlike isAdventureComponentLoaded, this uses the plugin's own class loader and
        // initialises each class immediately; the first name that is missing throws, and the names
        // after it are not loaded.
        final ClassLoader classLoader = getClass().getClassLoader();

        for (final String className : classNames) {
            try {
                Class.forName(className, true, classLoader);
            } catch (final ClassNotFoundException ex) {
                throw new IllegalStateException("Failed to preload shared library class: " + className, ex);
            }
        }
    }

    /**
     * Returns the heads-data.yml contents as a Bukkit FileConfiguration, whereas getMessages
     * returns a boosted-yaml YamlDocument.
     */
    public FileConfiguration getHeadsConfig(){
        return this.headsYml.getConfig();
    }

    @Override
    public YamlDocument getMessages() {
        return this.messagesYml.getConfig();
    }

    @Override
    public Utils getUtils(){
        return utils;
    }

}
