// Stand-in for the server: plug-in loading, players, console and the programmatic API used by tests and Main.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";

    private final File root;
    private final File pluginsFolder;
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<String> consoleLines = new ArrayList<>();
    private final Logger logger = new ConsoleLogger(this, "Server", "");
    private final World world = new StandInWorld(this, "world");
    private final boolean folia;
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print(ChatColor.stripColor(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public Server getServer() { return StandInServer.this; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    };

    private StandInServer(File root) {
        this.root = root.getAbsoluteFile();
        this.pluginsFolder = new File(this.root, "plugins");
        this.folia = StandInServer.class.getClassLoader().getResource(FOLIA_CLASS.replace('.', '/') + ".class") != null;
    }

    // ---- programmatic API ----

    /** Starts a server in the given folder: writes the bStats opt-out, sets Bukkit's server, starts the main thread. */
    public static StandInServer start(File rootFolder) {
        StandInServer s = new StandInServer(rootFolder);
        s.writeBStatsOptOut();
        Bukkit.setServer(s);
        s.scheduler.thread.start();
        s.print("Starting " + s.getName() + " " + s.getVersion() + " (Bukkit " + s.getBukkitVersion() + (s.folia ? ", Folia" : "") + ") in " + s.root);
        return s;
    }

    private void writeBStatsOptOut() {
        File config = new File(pluginsFolder, "bStats/config.yml");
        if (config.exists()) return;
        try {
            Files.createDirectories(config.getParentFile().toPath());
            Files.writeString(config.toPath(), "# This stand-in server has no network, so bStats stays off.\nenabled: false\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not write " + config, e);
        }
    }

    public boolean isFolia() { return folia; }
    public boolean isRunning() { return scheduler.isRunning() && !stopping.get(); }

    /** Runs the callable on the main thread and waits for it (directly when already on the main thread). */
    public <T> T sync(Callable<T> callable) { return scheduler.call(callable); }

    private void syncRun(Runnable r) { sync(() -> { r.run(); return null; }); }

    /** A copy of every console line since start. */
    public List<String> consoleLines() { synchronized (consoleLines) { return new ArrayList<>(consoleLines); } }
    public void clearConsole() { synchronized (consoleLines) { consoleLines.clear(); } }

    /** Prints a line (or several) on the console. */
    public void print(String text) {
        for (String line : String.valueOf(text).split("\r?\n")) {
            synchronized (consoleLines) { consoleLines.add(line); }
            System.out.println(line);
        }
    }

    /** Loads every jar in plugins/, in depend and softdepend order; plug-ins missing a hard depend are skipped. */
    public void loadPlugins() {
        File[] jars = pluginsFolder.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        Map<PluginDescriptionFile, File> found = new LinkedHashMap<>();
        if (jars != null) Arrays.sort(jars);
        for (File jar : jars == null ? new File[0] : jars) {
            PluginDescriptionFile d = describe(jar);
            if (d != null) found.put(d, jar);
        }
        for (PluginDescriptionFile d : sort(new ArrayList<>(found.keySet()))) load(d, found.get(d));
    }

    /** Loads one plug-in from a jar or a folder holding plugin.yml; returns null (after logging) if it cannot. */
    public Plugin loadPlugin(File jarOrDirectory) {
        PluginDescriptionFile d = describe(jarOrDirectory);
        return d == null ? null : load(d, jarOrDirectory);
    }

    private PluginDescriptionFile describe(File file) {
        try (JarFile jar = file.isDirectory() ? null : new JarFile(file);
             InputStream in = jar == null ? Files.newInputStream(new File(file, "plugin.yml").toPath()) : jar.getInputStream(jar.getEntry("plugin.yml"))) {
            return new PluginDescriptionFile(in);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load '" + file + "': invalid or missing plugin.yml", e);
            return null;
        }
    }

    private Plugin load(PluginDescriptionFile d, File file) {
        for (String dep : d.getDepend()) {
            if (pluginManager.getPlugin(dep) != null) continue;
            logger.severe("Could not load '" + file + "': Unknown dependency " + dep);
            return null;
        }
        if (pluginManager.getPlugin(d.getName()) != null) {
            logger.severe("Ambiguous plugin name '" + d.getName() + "' for " + file);
            return null;
        }
        try {
            PluginClassLoader loader = new PluginClassLoader(d.getName(), new URL[] {file.toURI().toURL()},
                    StandInServer.class.getClassLoader(), pluginManager.loaders);
            JavaPlugin plugin = Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class, File.class, ClassLoader.class, Logger.class);
            init.setAccessible(true);
            init.invoke(plugin, this, d, new File(pluginsFolder, d.getName()), file, loader, new ConsoleLogger(this, d.getName(), "[" + d.getName() + "] "));
            pluginManager.loaders.add(loader);
            pluginManager.plugins.add(plugin);
            plugin.getLogger().info("Loading " + d.getFullName());
            plugin.onLoad();
            return plugin;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load '" + file + "'", t instanceof InvocationTargetException i ? i.getCause() : t);
            return null;
        }
    }

    /** Depend and softdepend targets come first (among the given plug-ins); a cycle keeps the given order. */
    private static List<PluginDescriptionFile> sort(List<PluginDescriptionFile> in) {
        List<PluginDescriptionFile> rest = new ArrayList<>(in), out = new ArrayList<>();
        while (!rest.isEmpty()) {
            PluginDescriptionFile next = rest.get(0);
            for (PluginDescriptionFile d : rest) {
                boolean waits = false;
                for (PluginDescriptionFile o : rest)
                    if (o != d && (d.getDepend().contains(o.getName()) || d.getSoftDepend().contains(o.getName()))) waits = true;
                if (!waits) { next = d; break; }
            }
            rest.remove(next);
            out.add(next);
        }
        return out;
    }

    /** Enables every loaded plug-in that is not enabled yet, in depend and softdepend order. */
    public void enablePlugins() {
        syncRun(() -> {
            List<PluginDescriptionFile> ds = new ArrayList<>();
            for (Plugin p : pluginManager.plugins) if (!p.isEnabled()) ds.add(p.getDescription());
            for (PluginDescriptionFile d : sort(ds)) {
                Plugin p = pluginManager.getPlugin(d.getName());
                if (d.getDepend().stream().allMatch(pluginManager::isPluginEnabled)) enablePlugin(p);
                else logger.severe("Could not enable " + d.getFullName() + ": a dependency in " + d.getDepend() + " is not enabled");
            }
        });
    }

    public void enablePlugin(Plugin plugin) {
        syncRun(() -> {
            if (plugin.isEnabled() || !pluginManager.plugins.contains(plugin)) return;
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                setEnabled(plugin, true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
                disablePlugin(plugin);
                return;
            }
            pluginManager.callEvent(new PluginEnableEvent(plugin));
        });
    }

    /** Fires PluginDisableEvent, calls onDisable, cancels the plug-in's tasks and removes its listeners. */
    public void disablePlugin(Plugin plugin) {
        syncRun(() -> {
            if (!plugin.isEnabled()) return;
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            pluginManager.callEvent(new PluginDisableEvent(plugin));
            try {
                setEnabled(plugin, false);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterEvents(plugin);
        });
    }

    private static void setEnabled(Plugin plugin, boolean enabled) throws Throwable {
        Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        m.setAccessible(true);
        try {
            m.invoke(plugin, enabled);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Handles a console line as standard input does: join, quit, stop, or a command. */
    public void console(String line) {
        String l = line.trim();
        if (l.isEmpty()) return;
        if (l.equalsIgnoreCase("stop")) { shutdown(); return; }
        syncRun(() -> {
            String[] w = l.split(" +");
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> {
                    if (w.length < 2) print("Usage: join <name> [op]"); else join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                }
                case "quit" -> { if (w.length < 2) print("Usage: quit <name>"); else quit(w[1]); }
                default -> dispatchCommand(console, l);
            }
        });
    }

    /** Brings a player online (offline-mode UUID) and fires PlayerJoinEvent on the main thread. */
    public Player join(String name, boolean op) {
        return sync(() -> {
            StandInPlayer existing = (StandInPlayer) getPlayerExact(name);
            if (existing != null) return existing;
            StandInPlayer p = new StandInPlayer(this, name, op, world);
            synchronized (players) { players.put(name.toLowerCase(Locale.ROOT), p); }
            // Only PlayerJoinEvent fires in this stub, whereas a real server first fires login
            // events such as PlayerLoginEvent.
            PlayerJoinEvent event = new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game");
            pluginManager.callEvent(event);
            if (event.getJoinMessage() != null) print(ChatColor.stripColor(event.getJoinMessage()));
            return p;
        });
    }

    /** Takes a player off; the player's entity tasks run their retired callbacks instead. */
    public void quit(String name) {
        syncRun(() -> {
            StandInPlayer p;
            synchronized (players) { p = players.remove(name.toLowerCase(Locale.ROOT)); }
            if (p == null) { print("No player named " + name + " is online"); return; }
            // No PlayerQuitEvent fires here, unlike a real server, where plug-ins see the player
            // leave through that event.
            p.online = false;
            scheduler.retire(p);
            print(p.getName() + " left the game");
        });
    }

    /** Waits until the server has stopped. */
    public void awaitStop() throws InterruptedException { stopped.await(); }

    /** Disables all plug-ins in reverse order, stops the threads and clears Bukkit's server. */
    @Override public void shutdown() {
        if (!stopping.compareAndSet(false, true)) return;
        print("Stopping the server");
        try {
            syncRun(() -> {
                List<Plugin> all = new ArrayList<>(pluginManager.plugins);
                for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
            });
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error while disabling plug-ins", e);
        }
        scheduler.stop();
        for (PluginClassLoader l : pluginManager.loaders) try { l.close(); } catch (IOException ignored) { }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        stopped.countDown();
    }

    StandInScheduler scheduler() { return scheduler; }

    // ---- org.bukkit.Server ----

    @Override public String getName() { return "StandIn"; }
    /**
     * The version comes from the standin.bukkitVersion system property or a fixed default, not
     * from a real build; getVersion takes its MC part from it, so with no property set it reports
     * 1.20.4.
     */
    @Override public String getBukkitVersion() { return System.getProperty("standin.bukkitVersion", "1.20.4-R0.1-SNAPSHOT"); }
    @Override public String getVersion() { return "git-StandIn-1.0 (MC: " + getBukkitVersion().split("-")[0] + ")"; }
    /**
     * Always offline mode in this stub, unlike a real server, which reads this from its
     * server.properties.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() { synchronized (players) { return List.copyOf(players.values()); } }
    public Player getPlayerExact(String name) { synchronized (players) { return players.get(name.toLowerCase(Locale.ROOT)); } }
    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Returns the first online player in join order whose name starts with the prefix, unlike
        // CraftBukkit, which picks the prefix match whose name length is closest to the given
        // name.
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }
    @Override public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Only the one world named world exists here, so any other name gives null, while a real
     * server also loads its other worlds.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == scheduler.thread; }

    /** Runs a command line for the sender; unknown commands get "Unknown command." */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (CommandException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: " + commandLine, e.getCause() == null ? e : e.getCause());
            return false;
        }
        sender.sendMessage("Unknown command. Type \"help\" for help.");
        return false;
    }

    /**
     * Throws unless the Folia class is on the class path, unlike Paper, which also supplies the
     * global, region and async schedulers without Folia by running them on its main thread.
     */
    void requireFolia() {
        if (!folia) throw new UnsupportedOperationException("Not a Folia server");
    }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { requireFolia(); return scheduler.global; }
    @Override public RegionScheduler getRegionScheduler() { requireFolia(); return scheduler.region; }
    @Override public AsyncScheduler getAsyncScheduler() { requireFolia(); return scheduler.async; }

    @Override public String toString() { return "StandInServer{" + root + "}"; }
}
