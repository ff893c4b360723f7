/*
 * Holds immutable settings for loading one YAML file, built through the nested Builder, whose
 * values are copied and path-normalized when build() runs. The YAML file service reads these
 * options to decide where the file lives, which bundled resource seeds it, whether a missing file
 * is created, and whether the resource must exist.
 */
package me.meltalia.beastlib.api.yaml;

import java.util.Objects;

public final class YamlFileOptions {

    private final String filePath;
    private final String resourcePath;
    private final boolean autoUpdate;
    private final boolean createFileIfMissing;
    private final boolean requireDefaultResource;

    /**
     * Both paths go through normalizePath here, so a null or blank file path fails at build()
     * rather than when the builder is made. A null resource path stays null and means no bundled
     * defaults.
     */
    private YamlFileOptions(Builder builder) {
        this.filePath = normalizePath(builder.filePath);
        this.resourcePath = builder.resourcePath == null ? null : normalizePath(builder.resourcePath);
        this.autoUpdate = builder.autoUpdate;
        this.createFileIfMissing = builder.createFileIfMissing;
        this.requireDefaultResource = builder.requireDefaultResource;
    }

    public static Builder builder(String filePath) {
        return new Builder(filePath);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isCreateFileIfMissing() {
        return createFileIfMissing;
    }

    public boolean isRequireDefaultResource() {
        return requireDefaultResource;
    }

    /**
     * Trims, turns backslashes into forward slashes and strips every leading slash, e.g. "
     * \data\a.yml" becomes "data/a.yml". The blank check runs after stripping, so "/" alone is
     * rejected as well.
     */
    private static String normalizePath(String path) {
        Objects.requireNonNull(path, "path");
        String normalized = path.trim().replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Path cannot be blank.");
        }
        return normalized;
    }

    public static final class Builder {
        private final String filePath;
        private String resourcePath;
        private boolean autoUpdate;
        /**
         * Defaults: a missing file is created unless this is switched off, while auto-update and a
         * required resource both start off.
         */
        private boolean createFileIfMissing = true;
        private boolean requireDefaultResource;

        private Builder(String filePath) {
            this.filePath = filePath;
        }

        public Builder setResourcePath(String resourcePath) {
            this.resourcePath = resourcePath;
            return this;
        }

        public Builder setAutoUpdate(boolean autoUpdate) {
            this.autoUpdate = autoUpdate;
            return this;
        }

        public Builder setCreateFileIfMissing(boolean createFileIfMissing) {
            this.createFileIfMissing = createFileIfMissing;
            return this;
        }

        public Builder setRequireDefaultResource(boolean requireDefaultResource) {
            this.requireDefaultResource = requireDefaultResource;
            return this;
        }

        public YamlFileOptions build() {
            return new YamlFileOptions(this);
        }
    }
}
