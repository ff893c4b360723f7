package me.meltalia.beastlib.filemanager;

import me.meltalia.beastlib.lib.boostedyaml.dvs.versioning.BasicVersioning;

/**
 * Versioning by an integer stored at the given route, e.g. "ConfigVersion: 2".
 */
public class CustomVersioning extends BasicVersioning {

    public CustomVersioning(String route) {
        super(route);
    }
}
