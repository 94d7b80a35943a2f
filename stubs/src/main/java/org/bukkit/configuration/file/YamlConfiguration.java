/*
 * Stand-in for the Bukkit API: YAML through SnakeYAML. The '#' lines right above a key are kept as its
 * comments (a simple line pass) and written back above it, block style, 2-space indent.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private static final Pattern KEY = Pattern.compile("^(\"[^\"]*\"|'[^']*'|[^\\s#'\"{\\[-][^:#]*?)\\s*:(\\s|$)");

    /** Never throws: a missing or broken file gives what could be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        // Every failure is swallowed here, while Bukkit is silent only for a missing file and logs
        // read and parse errors as severe.
        try { c.load(file); } catch (Exception ignored) { }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(reader); } catch (Exception ignored) { }
        return c;
    }

    @Override
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml().load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        clear();
        if (data != null) ((Map<?, ?>) data).forEach((k, v) -> set(String.valueOf(k), v));
        readComments(text);
    }

    private record Frame(int indent, String path) {}

    /**
     * Comments after a value on the same line are dropped here, while Bukkit keeps them as that
     * key's inline comments.
     */
    private void readComments(String text) {
        List<String> pending = new ArrayList<>();
        Deque<Frame> stack = new ArrayDeque<>();
        int skipDeeper = -1;
        for (String line : text.split("\r?\n")) {
            String t = line.strip();
            int indent = line.length() - line.stripLeading().length();
            if (skipDeeper >= 0) {
                if (t.isEmpty() || indent > skipDeeper) continue;
                skipDeeper = -1;
            }
            if (t.isEmpty()) { pending.add(null); continue; }
            if (t.startsWith("#")) { pending.add(t.startsWith("# ") ? t.substring(2) : t.substring(1)); continue; }
            if (t.startsWith("- ") || t.equals("-")) { skipDeeper = indent; pending.clear(); continue; }
            Matcher m = KEY.matcher(t);
            if (!m.find()) { pending.clear(); continue; }
            while (!stack.isEmpty() && stack.peek().indent >= indent) stack.pop();
            String key = m.group(1);
            if (key.length() > 1 && (key.charAt(0) == '"' || key.charAt(0) == '\'')) key = key.substring(1, key.length() - 1);
            String path = stack.isEmpty() ? key : stack.peek().path + "." + key;
            if (!pending.isEmpty()) setComments(path, pending);
            pending = new ArrayList<>();
            stack.push(new Frame(indent, path));
            String rest = t.substring(m.end()).strip();
            if (rest.startsWith("|") || rest.startsWith(">")) skipDeeper = indent;
        }
    }

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setSplitLines(false);
        StringBuilder out = new StringBuilder();
        dump(this, "", new Yaml(o), out);
        return out.toString();
    }

    private void dump(ConfigurationSection s, String indent, Yaml yaml, StringBuilder out) {
        for (Map.Entry<String, Object> e : s.getValues(false).entrySet()) {
            String path = s.getCurrentPath().isEmpty() ? e.getKey() : s.getCurrentPath() + "." + e.getKey();
            for (String c : getComments(path)) {
                out.append(c == null ? "" : indent + (c.isEmpty() ? "#" : "# " + c)).append('\n');
            }
            if (e.getValue() instanceof ConfigurationSection sub) {
                String key = yaml.dump(Collections.singletonMap(e.getKey(), null)).strip();
                key = key.substring(0, key.length() - " null".length());
                boolean empty = sub.getKeys(false).isEmpty();
                out.append(indent).append(key).append(empty ? " {}\n" : "\n");
                dump(sub, indent + "  ", yaml, out);
            } else {
                for (String line : yaml.dump(Collections.singletonMap(e.getKey(), e.getValue())).split("\n")) {
                    out.append(indent).append(line).append('\n');
                }
            }
        }
    }
}
