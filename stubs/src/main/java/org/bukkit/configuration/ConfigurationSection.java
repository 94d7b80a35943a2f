/*
 * Stand-in for the Bukkit API: ConfigurationSection and MemorySection in one class - an ordered map
 * of values and sub-sections, addressed by paths split at '.'. Comments per path live on the root.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root, parent;
    private final String path, name;
    private final Map<String, List<String>> comments;

    /** A root. */
    protected ConfigurationSection() {
        root = this; parent = null; path = ""; name = ""; comments = new LinkedHashMap<>();
    }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent; this.root = parent.root; this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
        this.comments = root.comments;
    }

    public String getName() { return name; }
    public String getCurrentPath() { return path; }
    public ConfigurationSection getParent() { return parent; }

    /** Keys in file order; deep lists sections and everything below them too. */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        keys(deep, "", out);
        return out;
    }

    private void keys(boolean deep, String prefix, Set<String> out) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) s.keys(true, prefix + e.getKey() + ".", out);
        }
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : getKeys(deep)) out.put(k, get(k));
        return out;
    }

    /**
     * There are no defaults here, while Bukkit's get(path) falls back to the root's default
     * section before giving null.
     */
    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        String[] parts = path.split("\\.", -1);
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    /** Creates missing parent sections; null removes; a Map or section becomes a section. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (s.map.get(parts[i]) instanceof ConfigurationSection next) { s = next; continue; }
            if (value == null) return;
            ConfigurationSection made = new ConfigurationSection(s, parts[i]);
            s.map.put(parts[i], made);
            s = made;
        }
        String key = parts[parts.length - 1];
        // Bukkit's set stores a Map as it is and leaves turning maps into sections to
        // createSection; here a Map becomes a section at once.
        if (value == null) s.map.remove(key);
        else if (value instanceof Map<?, ?> m) s.createSection(key, m);
        else if (value instanceof ConfigurationSection c) s.createSection(key, c.getValues(false));
        else s.map.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection s = this;
        if (dot >= 0) {
            s = getConfigurationSection(path.substring(0, dot));
            if (s == null) s = createSection(path.substring(0, dot));
        }
        ConfigurationSection made = new ConfigurationSection(s, path.substring(dot + 1));
        s.map.put(made.name, made);
        return made;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        values.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /** Null when missing; numbers and booleans give their text. */
    public String getString(String path) { return getString(path, null); }

    /**
     * In Bukkit a path holding a section gives the section's text, not the default.
     */
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    /**
     * Bukkit's getInt and getDouble accept only Number values, so the text "12" gives the default
     * there but 12 here; "12.9" becomes 12 through intValue.
     */
    private Number number(String path) {
        Object v = get(path);
        if (v instanceof Number n) return n;
        if (v instanceof String s) {
            try { return Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { Number n = number(path); return n == null ? def : n.intValue(); }
    public double getDouble(String path) { return getDouble(path, 0.0); }
    public double getDouble(String path, double def) { Number n = number(path); return n == null ? def : n.doubleValue(); }
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        if (v instanceof Boolean b) return b;
        // Bukkit's getBoolean accepts only a Boolean, so "true" or "false" as text, in any case,
        // gives the default there.
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.parseBoolean(s);
        return def;
    }

    public List<?> getList(String path) { return getList(path, null); }
    public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }

    /** Never null; the list's strings, numbers and booleans as text. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) {
            for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        }
        return out;
    }

    /** The comment lines above the key (null entries are blank lines); empty when none. */
    public List<String> getComments(String path) {
        List<String> c = comments.get(full(path));
        return c == null ? List.of() : Collections.unmodifiableList(c);
    }

    public void setComments(String path, List<String> lines) {
        if (lines == null || lines.isEmpty()) comments.remove(full(path));
        else comments.put(full(path), new ArrayList<>(lines));
    }

    /** Stand-in: forgets all values and comments (used before loading). */
    protected void clear() {
        map.clear();
        if (root == this) comments.clear();
    }

    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }
}
