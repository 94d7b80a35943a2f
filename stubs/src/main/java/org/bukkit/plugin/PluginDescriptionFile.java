/* Stand-in for the Bukkit API: what a plugin.yml says. */
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name, version, main, description;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(String yml) {
        Object data = new Yaml().load(yml);
        if (!(data instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        // Any name is accepted here, while Bukkit rejects characters other than letters, digits,
        // space, underscore, dot and hyphen.
        name = text(map.get("name"));
        main = text(map.get("main"));
        if (name == null || main == null) throw new IllegalArgumentException("plugin.yml needs name and main");
        // A missing version passes here, while Bukkit rejects such a plugin.yml.
        version = text(map.get("version"));
        description = text(map.get("description"));
        if (map.get("commands") instanceof Map<?, ?> cs) {
            cs.forEach((k, v) -> commands.put(String.valueOf(k), v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
        if (map.get("permissions") instanceof Map<?, ?> ps) {
            ps.forEach((k, v) -> {
                Object d = v instanceof Map<?, ?> m ? m.get("default") : null;
                permissionDefaults.put(String.valueOf(k).toLowerCase(Locale.ROOT), d == null ? "op" : d.toString());
            });
        }
    }

    private static String text(Object o) { return o == null ? null : o.toString(); }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public String getFullName() { return name + " v" + version; }
    /** Command name to its plugin.yml properties (description, usage, aliases ...). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Stand-in: the permissions: default of a node (true, false, op, not op), null when not declared. */
    public String getPermissionDefault(String node) { return permissionDefaults.get(node.toLowerCase(Locale.ROOT)); }
}
