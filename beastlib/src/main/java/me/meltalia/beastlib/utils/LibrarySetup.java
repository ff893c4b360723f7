/*
 * Creates a BukkitLibraryManager for the plugin, adds Maven Central and loads every Libraries
 * entry straight away, so all of them are loaded when construction returns.
 */
package me.meltalia.beastlib.utils;

import java.util.Arrays;

import me.meltalia.beastlib.BeastLib;
import me.meltalia.beastlib.lib.libby.BukkitLibraryManager;
import me.meltalia.beastlib.lib.libby.Library;

public class LibrarySetup extends AbstractLibraryLoader<Library, BukkitLibraryManager> {

    private BeastLib pl;
    private BukkitLibraryManager bukkitLibraryManager;

    public LibrarySetup(BeastLib pl) {
        this.pl = pl;
        this.bukkitLibraryManager = new BukkitLibraryManager(pl);
        // The repository must be added before loadLibraries runs so that the libraries can be
        // resolved from it.
        bukkitLibraryManager.addMavenCentral();
        loadLibraries();
    }

    @Override
    public void loadLibraries() {
        Arrays.stream(Libraries.values()).forEach(lib -> {
            // Each entry is loaded once, as its relocated variant whenever it declares
            // relocations.
            if (lib.hasRelocations()) {
                bukkitLibraryManager.loadLibrary(lib.createRelocatedLibrary());
            } else {
                bukkitLibraryManager.loadLibrary(lib.createLibrary());
            }
        });
    }

    @Override
    public BukkitLibraryManager getLibraryManager() {
        return bukkitLibraryManager;
    }
}
