// Stand-in for the runtime library loader's Library description (Maven coordinates plus relocations).
// "{}" is read as "." in coordinates and relocation patterns.
package me.meltalia.beastlib.lib.libby;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class Library {
    private final String groupId, artifactId, version;
    /**
     * Relocations are kept in a map keyed by pattern, so a second relocate call with the same
     * pattern replaces the first in this stub; libby's own Library builder instead keeps every
     * relocation in a collection.
     */
    private final Map<String, String> relocations;
    private final boolean resolveTransitiveDependencies;

    private Library(Builder b) {
        groupId = dots(Objects.requireNonNull(b.groupId, "groupId"));
        artifactId = dots(Objects.requireNonNull(b.artifactId, "artifactId"));
        version = dots(Objects.requireNonNull(b.version, "version"));
        relocations = Collections.unmodifiableMap(new LinkedHashMap<>(b.relocations));
        resolveTransitiveDependencies = b.transitive;
    }

    static String dots(String s) { return s.replace("{}", "."); }

    public static Builder builder() { return new Builder(); }
    public String getGroupId() { return groupId; }
    public String getArtifactId() { return artifactId; }
    public String getVersion() { return version; }
    /** Pattern to target, in the order given, with "{}" already read as ".". */
    public Map<String, String> getRelocations() { return relocations; }
    public boolean hasRelocations() { return !relocations.isEmpty(); }
    /** Whether the loader also loads the transitive runtime dependencies, with the same relocations. */
    public boolean isResolveTransitiveDependencies() { return resolveTransitiveDependencies; }
    /** Repository path of the jar, e.g. "dev/dejvokep/boosted-yaml/1.3.6/boosted-yaml-1.3.6.jar". */
    public String getPath() {
        return groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/" + artifactId + "-" + version + ".jar";
    }
    @Override public String toString() { return groupId + ":" + artifactId + ":" + version; }

    public static final class Builder {
        private String groupId, artifactId, version;
        private final Map<String, String> relocations = new LinkedHashMap<>();
        private boolean transitive;

        public Builder groupId(String groupId) { this.groupId = groupId; return this; }
        public Builder artifactId(String artifactId) { this.artifactId = artifactId; return this; }
        public Builder version(String version) { this.version = version; return this; }
        public Builder relocate(String pattern, String relocatedPattern) {
            relocations.put(dots(Objects.requireNonNull(pattern)), dots(Objects.requireNonNull(relocatedPattern)));
            return this;
        }
        public Builder resolveTransitiveDependencies(boolean resolve) { this.transitive = resolve; return this; }
        public Library build() { return new Library(this); }
    }
}
