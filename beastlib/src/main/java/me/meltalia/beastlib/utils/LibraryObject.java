/*
 * Supplies a dependency as a plain or relocated library, whichever applies.
 */
package me.meltalia.beastlib.utils;

import me.meltalia.beastlib.lib.libby.Library;

public interface LibraryObject {

    public Library createRelocatedLibrary();

    public Library createLibrary();

    public boolean hasRelocations();

}
