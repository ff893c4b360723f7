/*
 * Loads YAML documents from a plugin's data folder, creating a missing file from a bundled
 * resource or as an empty file, then attaching that resource as defaults and optionally merging
 * new keys from it. The convenience overloads only build options and delegate to the options-based
 * load. That method resolves the path inside the data folder, creates parent directories and seeds
 * the file. It opens the bundled resource afresh for each step because every read consumes its
 * stream. Dump settings are picked by reflection so that string values are double-quoted where the
 * bundled library allows it.
 */
package me.meltalia.beastlib.api.yaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.lib.boostedyaml.libs.org.snakeyaml.engine.v2.common.ScalarStyle;
import me.meltalia.beastlib.lib.boostedyaml.libs.org.snakeyaml.engine.v2.nodes.Tag;
import me.meltalia.beastlib.lib.boostedyaml.settings.Settings;
import me.meltalia.beastlib.lib.boostedyaml.settings.dumper.DumperSettings;
import me.meltalia.beastlib.lib.boostedyaml.settings.general.GeneralSettings;
import me.meltalia.beastlib.lib.boostedyaml.settings.loader.LoaderSettings;
import me.meltalia.beastlib.lib.boostedyaml.settings.updater.UpdaterSettings;

import org.bukkit.plugin.java.JavaPlugin;

public final class YamlFileService {

    private static final YamlFileService INSTANCE = new YamlFileService();

    private YamlFileService() {
    }

    public static YamlFileService getInstance() {
        return INSTANCE;
    }

    public YamlDocument load(JavaPlugin plugin, String filePath) throws IOException {
        return load(plugin, YamlFileOptions.builder(filePath).build());
    }

    /**
     * Setting a resource path here also makes it required, so a resource missing from the plugin
     * jar ends in IllegalStateException instead of an empty file.
     */
    public YamlDocument load(JavaPlugin plugin, String filePath, String resourcePath) throws IOException {
        return load(plugin, YamlFileOptions.builder(filePath)
                .setResourcePath(resourcePath)
                .setRequireDefaultResource(true)
                .build());
    }

    public YamlDocument load(JavaPlugin plugin, String filePath, String resourcePath, boolean autoUpdate) throws IOException {
        return load(plugin, YamlFileOptions.builder(filePath)
                .setResourcePath(resourcePath)
                .setRequireDefaultResource(true)
                .setAutoUpdate(autoUpdate)
                .build());
    }

    public YamlDocument load(JavaPlugin plugin, YamlFileOptions options) throws IOException {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin cannot be null");
        }
        if (options == null) {
            throw new IllegalArgumentException("options cannot be null");
        }

        File file = resolveFile(plugin, options.getFilePath());
        ensureParentDirectoryExists(file);

        // When a resource path is given, createFileIfMissing is not consulted: if an optional
        // resource is absent, the file stays missing and the check below throws.
        if (!file.exists()) {
            if (options.getResourcePath() != null) {
                copyBundledResource(plugin, options.getResourcePath(), file, options.isRequireDefaultResource());
            } else if (options.isCreateFileIfMissing()) {
                Files.createFile(file.toPath());
            }
        }
        if (!file.exists()) {
            throw new IllegalStateException("YAML file does not exist and could not be created: " + file.getAbsolutePath());
        }

        YamlDocument document;
        // A new stream is opened because the copy above consumed the earlier one; when a resource
        // exists, its contents become the document's defaults.
        try (InputStream resource = openBundledResource(plugin, options.getResourcePath(), options.isRequireDefaultResource())) {
            if (resource != null) {
                document = YamlDocument.create(file, resource, createSettings());
            } else {
                document = YamlDocument.create(file, createSettings());
            }
        }

        // Loader auto-update is switched off in createSettings, so new keys from the resource are
        // merged only here, using the keep-all, sort-by-defaults updater settings.
        if (options.isAutoUpdate() && options.getResourcePath() != null) {
            try (InputStream updateResource = openBundledResource(plugin, options.getResourcePath(), options.isRequireDefaultResource())) {
                if (updateResource != null) {
                    document.update(updateResource, createUpdaterSettings());
                }
            }
        }

        return document;
    }

    /**
     * Canonicalizes both the data folder and the target so ".." segments are resolved before the
     * containment check. For example, folder /srv/P with "../Q/a.yml" gives /srv/Q/a.yml, which
     * fails the prefix test and throws.
     */
    public File resolveFile(JavaPlugin plugin, String filePath) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin cannot be null");
        }

        try {
            File dataFolder = plugin.getDataFolder().getCanonicalFile();
            File file = new File(dataFolder, normalizePath(filePath)).getCanonicalFile();
            // A trailing separator is added to both sides so that a sibling folder such as /srv/P2
            // does not pass as a prefix match of /srv/P.
            String rootPath = appendSeparator(dataFolder.getPath());
            String filePathCanonical = appendSeparator(file.getPath());
            if (!filePathCanonical.startsWith(rootPath) && !file.getPath().equals(dataFolder.getPath())) {
                throw new IllegalArgumentException("File path must stay inside the plugin data folder: " + filePath);
            }
            return file;
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to resolve YAML file path for " + filePath, ex);
        }
    }

    private void copyBundledResource(JavaPlugin plugin, String resourcePath, File file, boolean required) throws IOException {
        try (InputStream resource = openBundledResource(plugin, resourcePath, required)) {
            if (resource == null) {
                return;
            }
            Files.copy(resource, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns null when no resource path is set or when an optional resource is absent; the caller
     * closes the returned stream.
     */
    private InputStream openBundledResource(JavaPlugin plugin, String resourcePath, boolean required) {
        if (resourcePath == null) {
            return null;
        }

        InputStream resource = plugin.getResource(normalizePath(resourcePath));
        if (resource == null && required) {
            throw new IllegalStateException("Bundled resource not found: " + resourcePath);
        }
        return resource;
    }

    /**
     * A file directly under the filesystem root has no parent; otherwise createDirectories makes
     * any missing folders and accepts ones that already exist.
     */
    private void ensureParentDirectoryExists(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent == null) {
            return;
        }
        Files.createDirectories(parent.toPath());
    }

    private Settings[] createSettings() {
        DumperSettings.Builder dumperBuilder = DumperSettings.builder()
                .setEncoding(DumperSettings.Encoding.UNICODE);
        applyScalarFormatting(dumperBuilder);
        return new Settings[]{
                GeneralSettings.DEFAULT,
                LoaderSettings.builder().setAutoUpdate(false).build(),
                dumperBuilder.build(),
                createUpdaterSettings()
        };
    }

    private UpdaterSettings createUpdaterSettings() {
        return UpdaterSettings.builder()
                .setKeepAll(true)
                .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS)
                .build();
    }

    /**
     * Tries the per-scalar formatter first, then a string-only style; only when neither method
     * exists does every scalar fall back to plain style.
     */
    private void applyScalarFormatting(DumperSettings.Builder dumperBuilder) {
        if (tryApplyScalarFormatter(dumperBuilder)) {
            return;
        }

        if (tryApplyStringStyle(dumperBuilder)) {
            return;
        }

        dumperBuilder.setScalarStyle(ScalarStyle.PLAIN);
    }

    /**
     * Looks up the formatter type and its setter by name so the code still runs when the bundled
     * library lacks them; a missing class or method yields false.
     */
    private boolean tryApplyScalarFormatter(DumperSettings.Builder dumperBuilder) {
        try {
            Class<?> formatterClass = Class.forName("me.meltalia.beastlib.lib.boostedyaml.utils.format.Formatter");
            Method setScalarFormatter = dumperBuilder.getClass().getMethod("setScalarFormatter", formatterClass);
            Object formatter = Proxy.newProxyInstance(
                    formatterClass.getClassLoader(),
                    new Class[]{formatterClass},
                    (proxy, method, args) -> {
                        // Keys stay plain, recognized by a third argument whose string form is
                        // "KEY". Other scalars tagged as strings are double-quoted, e.g. a value
                        // hello is written as "hello", while scalars with other tags stay plain.
                        if (args != null
                                && args.length >= 3
                                && args[2] != null 
                                && "KEY".equals(String.valueOf(args[2]))) {
                            return ScalarStyle.PLAIN;
                        }
                        return args != null 
                                && args.length >= 1 
                                && Tag.STR.equals(args[0])
                                ? ScalarStyle.DOUBLE_QUOTED
                                : ScalarStyle.PLAIN;
                    }
            );
            setScalarFormatter.invoke(dumperBuilder, formatter);
            return true;
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }

    private boolean tryApplyStringStyle(DumperSettings.Builder dumperBuilder) {
        try {
            Method setStringStyle = dumperBuilder.getClass().getMethod("setStringStyle", ScalarStyle.class);
            setStringStyle.invoke(dumperBuilder, ScalarStyle.DOUBLE_QUOTED);
            return true;
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }

    /**
     * Trims, converts backslashes and strips leading slashes like the options class, but it
     * rejects null or blank input before stripping rather than after. Applying it to a path that
     * is already normalized leaves that path unchanged.
     */
    private String normalizePath(String path) {
        String normalized = path == null ? null : path.trim().replace('\\', '/');
        if (normalized == null || normalized.isEmpty()) {
            throw new IllegalArgumentException("Path cannot be blank.");
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    private String appendSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
