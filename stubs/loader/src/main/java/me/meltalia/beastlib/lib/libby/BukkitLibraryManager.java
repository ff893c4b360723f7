// Stand-in for the runtime library loader's BukkitLibraryManager: fetches a jar, optionally relocates
// it (jar-relocator) and adds it to the plug-in's class loader. With
// Library.resolveTransitiveDependencies the library's transitive runtime dependencies (compile and
// runtime scope, not optional, in the versions Maven resolves) are loaded too, through a throwaway pom
// and `mvn dependency:build-classpath`; each gets the relocations of the library that brought it, and
// a jar already in the class loader is not added again. What a library brought is listed in
// plugins/<name>/libs/<artifact>-<version>.dependencies, so later starts load it without Maven.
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
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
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
            String from = "libs folder";
            if (!relocated(jar, library).isFile() && !jar.isFile()) from = fetch(library, jar);
            addToClassLoader(relocate(jar, library));
            List<String> brought = library.isResolveTransitiveDependencies() ? dependencies(library, base) : List.of();
            for (String name : brought) addToClassLoader(relocate(new File(libs, name), library));
            plugin.getLogger().info("Loaded library " + library + " (" + from
                    + (library.hasRelocations() ? ", relocated" : "")
                    + (brought.isEmpty() ? "" : ", " + brought.size() + " dependencies") + ")");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load library " + library + ": " + e.getMessage(), e);
        }
    }

    private File relocated(File jar, Library lib) {
        return lib.hasRelocations() ? new File(libs, jar.getName().replaceAll("\\.jar$", "-relocated.jar")) : jar;
    }

    /** The jar to add: the relocated copy, made once; a jar relocated earlier is reused as it is. */
    private File relocate(File jar, Library lib) throws IOException {
        File out = relocated(jar, lib);
        if (out != jar && !out.isFile()) {
            File tmp = new File(out.getPath() + ".tmp");
            new JarRelocator(jar, tmp, lib.getRelocations()).run();
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return out;
    }

    /** Jar names in libs/ that the library brings, from its list there, else resolved by Maven and copied. */
    private List<String> dependencies(Library lib, String base) throws IOException {
        File list = new File(libs, base + ".dependencies");
        if (list.isFile()) return Files.readAllLines(list.toPath());
        File pom = new File(libs, base + ".pom.xml"), classpath = new File(libs, base + ".classpath");
        StringBuilder repos = new StringBuilder();
        for (String repo : repositories) {
            if (!repo.equals(CENTRAL)) repos.append("<repository><id>repo").append(repos.length())
                    .append("</id><url>").append(repo).append("</url></repository>");
        }
        Files.writeString(pom.toPath(), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
                + "<groupId>libs</groupId><artifactId>" + base + "-dependencies</artifactId><version>1</version>"
                + "<repositories>" + repos + "</repositories><dependencies><dependency><groupId>" + lib.getGroupId()
                + "</groupId><artifactId>" + lib.getArtifactId() + "</artifactId><version>" + lib.getVersion()
                + "</version></dependency></dependencies></project>");
        try {
            runMaven("mvn dependency:build-classpath " + lib, "-f", pom.getAbsolutePath(), "dependency:build-classpath",
                    "-Dmdep.includeScope=runtime", "-Dmdep.outputFile=" + classpath.getAbsolutePath());
            if (!classpath.isFile()) throw new IOException("Maven resolved no dependencies for " + lib);
            List<String> names = new ArrayList<>();
            for (String path : Files.readString(classpath.toPath()).trim().split(File.pathSeparator)) {
                File dep = new File(path);
                if (path.isEmpty() || dep.getName().equals(base + ".jar")) continue;
                File copy = new File(libs, dep.getName());
                if (!copy.isFile()) copy(Files.newInputStream(dep.toPath()), copy);
                names.add(dep.getName());
            }
            Files.write(list.toPath(), names);
            return names;
        } finally {
            Files.deleteIfExists(pom.toPath());
            Files.deleteIfExists(classpath.toPath());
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
        if (!jar.isFile()) runMaven("mvn dependency:get " + lib, "dependency:get", "-Dartifact=" + lib, "-Dtransitive=false");
        if (!jar.isFile()) return false;
        copy(Files.newInputStream(jar.toPath()), target);
        return true;
    }

    private void runMaven(String what, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("mvn", "-q", "-B", "-Dstyle.color=never"));
        cmd.addAll(List.of(args));
        String local = System.getProperty("maven.repo.local");
        if (local != null && !local.isEmpty()) cmd.add("-Dmaven.repo.local=" + local);
        // Runs inside libs/ so no project pom is picked up.
        Process p = new ProcessBuilder(cmd).directory(libs).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            int rc = p.waitFor();
            if (rc != 0) plugin.getLogger().warning(what + " exited with " + rc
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
        URL url = jar.toURI().toURL();
        if (loader instanceof URLClassLoader && Arrays.asList(((URLClassLoader) loader).getURLs()).contains(url)) return;
        for (Class<?> c = loader.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method add = c.getDeclaredMethod("addURL", URL.class);
                add.setAccessible(true);
                add.invoke(loader, url);
                return;
            } catch (NoSuchMethodException ignored) {
                // look further up
            }
        }
        throw new IllegalStateException("Class loader " + loader + " has no addURL(URL)");
    }
}
