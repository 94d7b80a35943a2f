/* Stand-in for the Bukkit API: base class of a plug-in's main class; the stand-in server sets it up through init. */
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, jar;
    private ClassLoader resources;
    private Logger logger;
    private volatile boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /**
     * Stand-in: called by the server right after construction.
     * @param jar the plug-in's jar (resources are read from it), or null
     * @param resources the class loader to read resources from when there is no jar, or null for none
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File jar, ClassLoader resources, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder;
        this.jar = jar; this.resources = resources; this.logger = logger;
        description.getCommands().forEach((name, props) -> {
            PluginCommand c = new PluginCommand(name, this);
            if (props.get("description") != null) c.setDescription(props.get("description").toString());
            if (props.get("usage") != null) c.setUsage(props.get("usage").toString());
            Object a = props.get("aliases");
            if (a != null) c.setAliases(a instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(a.toString()));
            commands.put(name.toLowerCase(Locale.ROOT), c);
        });
    }

    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Server getServer() { return server; }
    @Override public boolean isEnabled() { return enabled; }

    /** Flips the state and calls onEnable or onDisable (use the PluginManager instead). */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    /** This plug-in's own command of that name or alias, even when another plug-in owns the label. */
    public PluginCommand getCommand(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (commands.containsKey(n)) return commands.get(n);
        for (PluginCommand c : commands.values()) {
            for (String a : c.getAliases()) if (a.equalsIgnoreCase(n)) return c;
        }
        return null;
    }

    @Override
    public InputStream getResource(String path) {
        try {
            if (jar != null) {
                try (JarFile f = new JarFile(jar)) {
                    ZipEntry e = f.getEntry(path);
                    return e == null ? null : new ByteArrayInputStream(f.getInputStream(e).readAllBytes());
                }
            }
            return resources == null ? null : resources.getResourceAsStream(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies a packed file into the data folder; an existing file is kept unless replace. */
    @Override
    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override public String toString() { return description == null ? getClass().getName() : description.getFullName(); }
}
