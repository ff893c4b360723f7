/*
 * Base for loaders that load libraries and expose their manager.
 */
package me.meltalia.beastlib.utils;

public abstract class AbstractLibraryLoader<Library, LibraryManager> {

    public abstract void loadLibraries();

    public abstract LibraryManager getLibraryManager();

}
