/*
 * Checks YAML loading for another plugin: creating a file from a bundled copy, auto-updating it
 * without losing user values, rejecting paths that leave the data folder and failing on absent
 * sources.
 */
package me.meltalia.beastlib.api.yaml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import me.meltalia.beastlib.TestServer;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class YamlFileServiceTest {

    private final YamlFileService yaml = TestServer.beastLib().getYamlFiles();
    /**
     * The helper reuses the YamlUser plugin if it is already loaded, so each test instance shares
     * one plugin with a bundled defaults.yml.
     */
    private final JavaPlugin plugin = TestServer.plugin("YamlUser", TestServer.TestPlugin.class,
            "defaults.yml", "name: \"Default\"\nlimit: 5\n");

    @Test
    void loadCreatesFromBundledCopyAndAutoUpdateKeepsUserValues() throws Exception {
        File file = new File(plugin.getDataFolder(), "data/settings.yml");
        Files.deleteIfExists(file.toPath());
        // With the file deleted, it is created from the bundled copy; the final true turns
        // auto-update on.
        YamlDocument doc = yaml.load(plugin, "data/settings.yml", "defaults.yml", true);
        assertTrue(Files.readString(file.toPath()).contains("limit: 5"));
        assertEquals("Default", doc.getString("name"));

        // The user file drops "limit", so the next load has to restore it from the defaults.
        TestServer.write(file, "name: \"Mine\"\n");
        doc = yaml.load(plugin, "data/settings.yml", "defaults.yml", true);
        assertEquals("Mine", doc.getString("name"));
        assertEquals(5, doc.getInt("limit"));
        // The restored key is also written back to disk, not just held in memory.
        assertTrue(Files.readString(file.toPath()).contains("limit: 5"));
    }

    @Test
    void pathsMustStayInsideAndMissingSourcesFail() {
        // Parent steps, a sibling plugin's folder and a backslash separator must all be rejected.
        for (String path : new String[]{"../x.yml", "data/../../x.yml", "../YamlUser2/x.yml", "..\\x.yml"}) {
            assertThrows(IllegalArgumentException.class, () -> yaml.load(plugin, path), path);
        }
        // A bundled source that does not exist fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> yaml.load(plugin, "req.yml", "missing.yml"));
        YamlFileOptions none = YamlFileOptions.builder("none.yml").setCreateFileIfMissing(false).build();
        assertThrows(IllegalStateException.class, () -> yaml.load(plugin, none));
        // With creation turned off, a failed load must not leave an empty file behind.
        assertFalse(new File(plugin.getDataFolder(), "none.yml").exists());
    }
}
