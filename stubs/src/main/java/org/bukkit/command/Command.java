/* Stand-in for the Bukkit API: a named command with aliases, description and usage. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String description = "";
    private String usage;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) { this.name = name; this.usage = "/" + name; }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String d) { description = d == null ? "" : d; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String u) { usage = u == null ? "" : u; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> a) { aliases = new ArrayList<>(a); return this; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Abstract here, whereas Bukkit's Command has a default that completes online player names, so
     * PluginCommand supplies that fallback itself.
     */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
