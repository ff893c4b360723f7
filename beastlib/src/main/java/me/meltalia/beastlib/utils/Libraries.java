/*
 * Describes each downloadable dependency by its Maven coordinates and a pair of package patterns,
 * and turns a constant into a libby Library through the LibraryObject methods. A caller picks
 * createRelocatedLibrary or createLibrary, and hasRelocations tells whether the relocating form
 * has patterns to use.
 */
package me.meltalia.beastlib.utils;

import me.meltalia.beastlib.lib.libby.Library;

/**
 * Libraries that can be built either with or without package relocation.
 */
public enum Libraries implements LibraryObject {

    /**
     * "{}" in the relocation patterns stands for ".".
     */
    MYSQL("com.mysql","mysql-connector-j","8.2.0","mysql_connector_library","com{}mysql","me{}mraxetv{}beastlib{}lib{}mysql"),
    QUARTZ("org.quartz-scheduler","quartz","2.5.0-rc1","quartz_libray", "org{}quartz","me{}meltalia{}beastlib{}lib{}quartz");
    private final String groupID;
    private final String artifactID;
    private final String version;
    private final String id;
    /**
     * Source package pattern. hasRelocations tests only this field for null, so a constant built
     * with null here would report no relocation.
     */
    private final String oldRelocation;
    private final String newRelocation;

    Libraries(String groupID, String artifactID, String version,String id, String oldRelocation, String newRelocation) {
        this.groupID = groupID;
        this.artifactID = artifactID;
        this.version = version;
        this.id = id;
        this.oldRelocation = oldRelocation;
        this.newRelocation = newRelocation;
    }

    @Override
    public Library createRelocatedLibrary() {
        // Classes under oldRelocation are moved to newRelocation, so the loaded copy sits under
        // the new package.
        return Library.builder()
                .groupId(groupID)
                .artifactId(artifactID)
                .version(version)
                .relocate(oldRelocation,newRelocation)
                .build();
    }

    @Override
    public Library createLibrary() {
        // Same coordinates with no relocation, so the classes keep their own package names.
        return Library.builder()
                .groupId(groupID)
                .artifactId(artifactID)
                .version(version)
                .build();
    }



    /**
     * Decided by oldRelocation alone; both constants set it, so this is true for both.
     */
    @Override
    public boolean hasRelocations() {
        return oldRelocation!=null;
    }

}
