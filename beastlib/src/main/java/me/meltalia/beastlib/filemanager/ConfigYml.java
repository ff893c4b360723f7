/*
 * Loads a YAML config file and backs it with a bundled default stream, so keys missing from the
 * file are filled in from the defaults on load. The version stored under "ConfigVersion" drives
 * the update through CustomVersioning, and options are reordered to follow the defaults. Strings
 * are written back double-quoted. getConfig hands out the single document built in the
 * constructor.
 */
package me.meltalia.beastlib.filemanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastlib.lib.boostedyaml.libs.org.snakeyaml.engine.v2.common.ScalarStyle;
import me.meltalia.beastlib.lib.boostedyaml.settings.dumper.DumperSettings;
import me.meltalia.beastlib.lib.boostedyaml.settings.general.GeneralSettings;
import me.meltalia.beastlib.lib.boostedyaml.settings.loader.LoaderSettings;
import me.meltalia.beastlib.lib.boostedyaml.settings.updater.UpdaterSettings;

public class ConfigYml {
    private YamlDocument ymlDocument;

    public ConfigYml(File configFile, InputStream defaultInputStream) {
        try {
            ymlDocument = YamlDocument.create(
                    configFile,
                    defaultInputStream,
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings
                            .builder()
                            .setStringStyle(ScalarStyle.DOUBLE_QUOTED)
                            .build(),
                    UpdaterSettings
                            .builder()
                            .setVersioning(new CustomVersioning("ConfigVersion"))
                            .setOptionSorting(UpdaterSettings.OptionSorting.SORT_BY_DEFAULTS)
                            .build()
            );
        } catch (IOException e) {
            // The IOException is not rethrown, so when loading fails ymlDocument stays null and
            // getConfig returns null.
            e.printStackTrace();
        }
    }

    public YamlDocument getConfig() {
        return ymlDocument;
    }
}
