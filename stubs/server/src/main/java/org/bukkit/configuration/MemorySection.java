// Stand-in for the Bukkit API: a configuration section backed by nested string-keyed maps.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;
    private final MemorySection root;
    private final String path;
    private MemorySection defaults;

    protected MemorySection() { this.map = new LinkedHashMap<>(); this.root = this; this.path = ""; }
    private MemorySection(MemorySection root, String path, Map<String, Object> map) { this.map = map; this.root = root; this.path = path; }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(String p, boolean create) {
        Map<String, Object> m = map;
        String[] parts = p.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = m.get(parts[i]);
            if (!(o instanceof Map)) {
                if (!create) return null;
                m.put(parts[i], o = new LinkedHashMap<String, Object>());
            }
            m = (Map<String, Object>) o;
        }
        return m;
    }
    private static String last(String p) { return p.substring(p.lastIndexOf('.') + 1); }
    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }

    private Object raw(String p) {
        Map<String, Object> m = parent(p, false);
        return m == null ? null : m.get(last(p));
    }
    private Object defaultValue(String p) { return root.defaults == null ? null : root.defaults.raw(full(p)); }

    @Override public Object get(String p) { return get(p, defaultValue(p)); }
    @Override @SuppressWarnings("unchecked")
    public Object get(String p, Object def) {
        Object o = raw(p);
        // Each call wraps the same nested map in a new section, whereas Bukkit stores section
        // objects and returns that same instance.
        if (o instanceof Map) return new MemorySection(root, full(p), (Map<String, Object>) o);
        return o == null ? def : o;
    }
    @Override public void set(String p, Object value) {
        value = normalize(value);
        if (value != null) parent(p, true).put(last(p), value);
        else if (parent(p, false) != null) parent(p, false).remove(last(p));
    }
    @Override public boolean isSet(String p) { return raw(p) != null; }
    @Override public boolean contains(String p) { return isSet(p) || defaultValue(p) != null; }

    @Override public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }
    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(map, "", deep, out);
        return out;
    }
    @SuppressWarnings("unchecked")
    private void collect(Map<String, Object> m, String prefix, boolean deep, Map<String, Object> out) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String key = prefix + e.getKey();
            out.put(key, e.getValue() instanceof Map ? get(key) : e.getValue());
            if (deep && e.getValue() instanceof Map) collect((Map<String, Object>) e.getValue(), key + ".", true, out);
        }
    }

    @Override public String getString(String p) { Object o = get(p); return o == null ? null : o.toString(); }
    @Override public String getString(String p, String def) { Object o = get(p, def); return o == null ? def : o.toString(); }
    @Override public int getInt(String p) { return getInt(p, defaultValue(p) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String p, int def) {
        Object o = get(p, def);
        if (o instanceof Number n) return n.intValue();
        // Bukkit's getInt gives the default for any non-number, but here a numeric string such as
        // "3.9" is parsed and truncated to 3.
        try { return o instanceof String s ? (int) Double.parseDouble(s.trim()) : def; } catch (NumberFormatException e) { return def; }
    }
    @Override public boolean getBoolean(String p) { return getBoolean(p, defaultValue(p) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }
    /**
     * When only the defaults hold a section at this path, Bukkit creates a section, but this gives
     * null.
     */
    @Override public ConfigurationSection getConfigurationSection(String p) { return raw(p) instanceof Map ? (ConfigurationSection) get(p) : null; }

    @Override public void addDefault(String p, Object value) {
        if (root.defaults == null) root.defaults = new MemorySection();
        root.defaults.set(full(p), value);
    }
    /** Copies every default value that is not set into this configuration. */
    protected void copyDefaults() {
        if (defaults == null) return;
        for (Map.Entry<String, Object> e : defaults.getValues(true).entrySet())
            if (!(e.getValue() instanceof ConfigurationSection) && !isSet(e.getKey())) set(e.getKey(), e.getValue());
    }
    /** Copies maps (and sections) into string-keyed ordered maps. */
    protected static Object normalize(Object value) {
        if (value instanceof MemorySection s) value = s.map;
        if (!(value instanceof Map<?, ?> m)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), normalize(e.getValue()));
        return out;
    }
}
