// Stand-in for the runtime library loader's BukkitLibraryManager: fetches a jar, optionally relocates
// it (jar-relocator) and adds it to the plug-in's class loader. Transitive dependencies are NOT
// resolved: Library.resolveTransitiveDependencies is only kept, and exactly the named jar is loaded.
// Lookup order: plugins/<name>/libs/, then the repositories in the order added (first hit wins).
// "Maven Central" is the local Maven repository (maven.repo.local, else ~/.m2/repository), filled by
// running `mvn dependency:get` when the artifact is missing; URL repositories are plain downloads.
package me.meltalia.beastlib.lib.libby;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import me.lucko.jarrelocator.JarRelocator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitLibraryManager {
    private static final String CENTRAL = "<local maven repository>";
    private final Plugin plugin;
    private final File libs;
    private final List<String> repositories = new ArrayList<>();

    public BukkitLibraryManager(Plugin plugin) {
        this.plugin = plugin;
        this.libs = new File(plugin.getDataFolder(), "libs");
    }

    public void addMavenCentral() { if (!repositories.contains(CENTRAL)) repositories.add(CENTRAL); }

    public void addRepository(String url) {
        String u = url.endsWith("/") ? url : url + "/";
        if (!repositories.contains(u)) repositories.add(u);
    }

    /** Fetches (if needed), relocates (if asked) and adds the jar; throws RuntimeException on failure. */
    public void loadLibrary(Library library) {
        try {
            if (!libs.isDirectory() && !libs.mkdirs()) throw new IOException("cannot create " + libs);
            String base = library.getArtifactId() + "-" + library.getVersion();
            File jar = new File(libs, base + ".jar");
            File toAdd = library.hasRelocations() ? new File(libs, base + "-relocated.jar") : jar;
            String from = "libs folder";
            if (!toAdd.isFile()) {
                if (!jar.isFile()) from = fetch(library, jar);
                if (toAdd != jar) {
                    File tmp = new File(libs, base + "-relocated.jar.tmp");
                    new JarRelocator(jar, tmp, library.getRelocations()).run();
                    Files.move(tmp.toPath(), toAdd.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            addToClassLoader(toAdd);
            plugin.getLogger().info("Loaded library " + library + " (" + from
                    + (library.hasRelocations() ? ", relocated" : "") + ")");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load library " + library + ": " + e.getMessage(), e);
        }
    }

    private String fetch(Library lib, File target) throws IOException {
        for (String repo : repositories) {
            try {
                if (repo.equals(CENTRAL) ? fromLocalRepository(lib, target) : download(repo + lib.getPath(), target)) return repo;
            } catch (IOException e) {
                plugin.getLogger().log(Level.FINE, "Repository " + repo + " failed for " + lib, e);
            }
        }
        throw new RuntimeException("Library " + lib + " was found in none of the repositories " + repositories);
    }

    private boolean fromLocalRepository(Library lib, File target) throws IOException {
        String local = System.getProperty("maven.repo.local");
        File repo = local != null && !local.isEmpty() ? new File(local)
                : new File(System.getProperty("user.home"), ".m2/repository");
        File jar = new File(repo, lib.getPath());
        if (!jar.isFile()) runMaven(lib, local);
        if (!jar.isFile()) return false;
        copy(Files.newInputStream(jar.toPath()), target);
        return true;
    }

    private void runMaven(Library lib, String local) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("mvn", "-q", "-B", "-Dstyle.color=never", "dependency:get",
                "-Dartifact=" + lib, "-Dtransitive=false"));
        if (local != null && !local.isEmpty()) cmd.add("-Dmaven.repo.local=" + local);
        // Runs inside libs/ so no project pom is picked up.
        Process p = new ProcessBuilder(cmd).directory(libs).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            int rc = p.waitFor();
            if (rc != 0) plugin.getLogger().warning("mvn dependency:get " + lib + " exited with " + rc
                    + out.lines().filter(l -> l.contains("ERROR")).findFirst().map(l -> ": " + l.trim()).orElse(""));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroy();
            throw new IOException("interrupted while waiting for mvn", e);
        }
    }

    private boolean download(String url, File target) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("User-Agent", "BeastLib-library-loader");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            copy(c.getInputStream(), target);
            return true;
        } finally {
            c.disconnect();
        }
    }

    /** Writes through a temporary file so an interrupted copy never looks like a complete jar. */
    private static void copy(InputStream in, File target) throws IOException {
        File tmp = new File(target.getPath() + ".part");
        try (in) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void addToClassLoader(File jar) throws Exception {
        Method get = JavaPlugin.class.getDeclaredMethod("getClassLoader");
        get.setAccessible(true);
        ClassLoader loader = (ClassLoader) get.invoke(plugin);
        for (Class<?> c = loader.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method add = c.getDeclaredMethod("addURL", URL.class);
                add.setAccessible(true);
                add.invoke(loader, jar.toURI().toURL());
                return;
            } catch (NoSuchMethodException ignored) {
                // look further up
            }
        }
        throw new IllegalStateException("Class loader " + loader + " has no addURL(URL)");
    }
}
