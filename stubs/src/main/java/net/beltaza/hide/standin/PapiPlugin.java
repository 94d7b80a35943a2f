/* Stand-in for the PlaceholderAPI plug-in: owns the expansions and the command /papi parse <player|me> <text>. */
package net.beltaza.hide.standin;

import java.util.Arrays;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PapiPlugin extends JavaPlugin {
    static final String YML = """
        name: PlaceholderAPI
        version: 2.11.6
        main: net.beltaza.hide.standin.PapiPlugin
        commands:
          papi:
            description: Stand-in of the PlaceholderAPI command
            usage: /<command> parse <player|me> <text>
        """;

    @Override
    public void onDisable() { PlaceholderAPI.unregisterAll(); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only parse is handled and no permission is checked, unlike the PlaceholderAPI command,
        // which has further subcommands and a permission for parse.
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        OfflinePlayer who = args[1].equalsIgnoreCase("me") && sender instanceof Player p ? p : Bukkit.getOfflinePlayer(args[1]);
        sender.sendMessage(PlaceholderAPI.setPlaceholders(who, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
