/* Stand-in for the Bukkit API: a command from a plug-in's plugin.yml, run by its executor. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; this.executor = owner; }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor e) { executor = e == null ? owner : e; }
    public void setTabCompleter(TabCompleter c) { completer = c; }

    /** Runs the executor; a false answer sends the usage, an exception an error line. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plug-in and tests the command's
        // permission first; here the sender only gets a message, and permission is never checked.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return true;
        }
        try {
            if (!executor.onCommand(sender, this, label, args) && !getUsage().isEmpty()) {
                for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
            }
        } catch (Throwable t) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The completer's answer, else the executor's if it completes, else online player names. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = null;
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        try {
            if (c != null && owner.isEnabled()) out = c.onTabComplete(sender, this, alias, args);
        } catch (Throwable t) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception completing command '" + alias + "' in plugin " + owner.getName(), t);
            return List.of();
        }
        if (out != null) return out;
        // Unlike Bukkit's fallback, no arguments still lists every name, and names are neither
        // filtered by who the sender can see nor sorted.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        return names;
    }
}
