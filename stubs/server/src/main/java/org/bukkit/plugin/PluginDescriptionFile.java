// Stand-in for the Bukkit API: the contents of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name, main, version, description;
    private final List<String> authors, depend, softDepend;

    /** Reads plugin.yml; a missing name, main or version gives IllegalArgumentException. */
    public PluginDescriptionFile(InputStream stream) {
        if (!(new Yaml(new SafeConstructor(new LoaderOptions())).load(stream) instanceof Map<?, ?> m))
            throw new IllegalArgumentException("plugin.yml is not a map");
        // Only the presence of these keys is checked: the name's characters are not validated as
        // Bukkit does, and failures are unchecked exceptions where Bukkit throws the checked
        // InvalidDescriptionException.
        name = required(m, "name"); main = required(m, "main"); version = required(m, "version");
        description = m.get("description") == null ? null : m.get("description").toString();
        authors = list(m.get("author"));
        authors.addAll(list(m.get("authors")));
        depend = list(m.get("depend")); softDepend = list(m.get("softdepend"));
    }
    private static String required(Map<?, ?> m, String key) {
        if (m.get(key) == null) throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        return m.get(key).toString();
    }
    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        else if (o != null) out.add(o.toString());
        return out;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getDescription() { return description; }
    public List<String> getAuthors() { return List.copyOf(authors); }
    public List<String> getDepend() { return List.copyOf(depend); }
    public List<String> getSoftDepend() { return List.copyOf(softDepend); }
    public String getFullName() { return name + " v" + version; }
}
