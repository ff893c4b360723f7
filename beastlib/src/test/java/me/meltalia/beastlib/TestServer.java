package me.meltalia.beastlib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import standin.server.StandInServer;

/**
 * One stand-in server per test JVM, with PlaceholderAPI and BeastLib enabled as the server enables
 * them; test plug-ins are folders with a plugin.yml whose main class is on the test class path.
 */
public final class TestServer {
    public static final File ROOT = new File("target/test-server");
    private static StandInServer server;

    private TestServer() {
    }

    public static synchronized StandInServer get() {
        if (server == null) {
            server = StandInServer.start(ROOT);
            server.loadPlugin(new File("../stubs/placeholderapi/target/PlaceholderAPI.jar"));
            server.loadPlugin(new File("target/classes"));
            server.enablePlugins();
        }
        return server;
    }

    public static BeastLib beastLib() {
        get();
        return BeastLib.getInstance();
    }

    /** Loads and enables the plug-in `name` (main class `main`), writing the given path/content pairs into its folder. */
    public static JavaPlugin plugin(String name, Class<? extends JavaPlugin> main, String... files) {
        StandInServer s = get();
        Plugin plugin = org.bukkit.Bukkit.getPluginManager().getPlugin(name);
        if (plugin == null) {
            File dir = new File("target/test-plugins/" + name);
            write(new File(dir, "plugin.yml"), "name: " + name + "\nmain: " + main.getName()
                    + "\nversion: 1.0.0\ndepend: [BeastLib]\n");
            for (int i = 0; i < files.length; i += 2) {
                write(new File(dir, files[i]), files[i + 1]);
            }
            plugin = s.loadPlugin(dir);
        }
        s.enablePlugin(plugin);
        return (JavaPlugin) plugin;
    }

    public static void write(File file, String content) {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    public static boolean consoleHas(String text) {
        return await(() -> get().consoleLines().stream().anyMatch(line -> line.contains(text)));
    }

    /** A plain test plug-in. */
    public static class TestPlugin extends JavaPlugin {
    }
}
