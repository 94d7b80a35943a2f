/*
 * Handles and tab-completes /hide by lowercasing the first argument and dispatching on it.
 * Toggling, on, off and reroll need a Player sender and permUse, who needs permSee, and set and
 * reload need permAdmin. State changes go through HidePlugin's hide, show and reroll, with results
 * reported through message and cue. Tab completion offers a subcommand only when the sender has
 * its permission.
 */
package net.beltaza.hide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.hide.lib.platform.Players;
import net.beltaza.hide.lib.platform.Scheduler;
import net.beltaza.hide.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** /hide - self (on/off/toggle/reroll), /hide who, and the admin /hide set / reload. */
final class HideCommand implements TabExecutor {

    private final HidePlugin plugin;

    HideCommand(HidePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings settings = plugin.settings();
        // No argument becomes "", which falls through to the toggle case below.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            // who and set run their own permission checks.
            case "who" -> who(sender, args);
            case "set" -> set(sender, label, args);
            case "reload" -> {
                if (plugin.require(sender, settings.permAdmin)) {
                    plugin.reload();
                    // The count is taken after the reload, so it reflects the reloaded state.
                    plugin.message(sender, "reloaded", Map.of("count", String.valueOf(plugin.allHidden().size())));
                }
            }
            case "", "on", "off", "toggle", "reroll" -> self(sender, label, sub);
            default -> plugin.message(sender, "usage", Map.of("label", label));
        }
        // Always true, so Bukkit never prints the plugin.yml usage text; bad input gets the
        // configured usage message instead.
        return true;
    }

    // /hide, /hide on, /hide off, /hide toggle, /hide reroll
    private void self(CommandSender sender, String label, String sub) {
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only", Map.of("label", label));
            return;
        }
        if (!plugin.require(sender, plugin.settings().permUse)) return;

        // Null means the player is currently not hidden.
        HidePlugin.Hidden hidden = plugin.hidden(player.getUniqueId());
        switch (sub) {
            case "on" -> {
                if (hidden != null) {
                    plugin.message(player, "already-on", Map.of("name", hidden.chatName()));
                    plugin.cue(player, "deny");
                } else {
                    plugin.hide(player);
                }
            }
            case "off" -> {
                if (hidden == null) {
                    plugin.message(player, "already-off");
                    plugin.cue(player, "deny");
                } else {
                    plugin.show(player);
                }
            }
            case "reroll" -> {
                if (hidden == null) {
                    plugin.message(player, "not-hidden", Map.of("label", label));
                    plugin.cue(player, "deny");
                } else {
                    plugin.reroll(hidden);
                    // chatName is read only after reroll has run on the same object.
                    plugin.message(player, "rerolled", Map.of("name", hidden.chatName()));
                    plugin.cue(player, "toggle-on");
                }
            }
            // Covers both a bare /hide and /hide toggle: hide when visible, show when hidden.
            default -> {
                if (hidden == null) plugin.hide(player);
                else plugin.show(player);
            }
        }
    }

    // /hide who [player] - every hidden player; click a name to run /hide who <player>
    private void who(CommandSender sender, String[] args) {
        if (!plugin.require(sender, plugin.settings().permSee)) return;

        List<HidePlugin.Hidden> list = new ArrayList<>(plugin.allHidden().values());
        // Sorting by lowercase real name makes the list alphabetical and decides which entry a
        // lookup finds first.
        list.sort(Comparator.comparing(h -> h.real.toLowerCase(Locale.ROOT)));

        if (args.length >= 2) {
            String input = args[1];
            for (HidePlugin.Hidden h : list) {
                // A match on either the real name or the alias counts, ignoring case. If one
                // player's alias equals another player's real name, the player whose real name
                // sorts first is reported.
                if (!h.real.equalsIgnoreCase(input)
                        && (h.alias == null || !h.alias.equalsIgnoreCase(input))) continue;
                line(sender, "who-match", h);
                return;
            }
            // Reached only after every hidden player failed to match.
            plugin.message(sender, "who-nomatch", Map.of("input", input));
            return;
        }

        if (list.isEmpty()) {
            plugin.message(sender, "who-none");
            return;
        }
        plugin.message(sender, "who-header", Map.of("count", String.valueOf(list.size())));
        for (HidePlugin.Hidden h : list) line(sender, "who-line", h);
    }

    /** One list line: the disguised name, the real player, the UUID and the alias;
     *  clicking it runs /hide who <player>, with an optional hover text. */
    private void line(CommandSender sender, String key, HidePlugin.Hidden h) {
        // A blank template suppresses this line, and with it the click and hover.
        String template = plugin.raw(key);
        if (template.isEmpty()) return;
        // Map.of rejects null values, which is why a missing alias becomes an empty string.
        Map<String, String> vars = Map.of(
                "name", h.chatName(),
                "player", h.real,
                "uuid", h.id.toString(),
                "alias", h.alias == null ? "" : h.alias);
        // Each line carries its own prefix, because it is sent on its own.
        String text = Text.apply(plugin.prefix() + template, vars);
        String hover = plugin.raw("who-hover");
        // The click always looks up by real name. A blank who-hover template leaves the line
        // without hover text.
        Text.sendClickable(sender, text, "/hide who " + h.real,
                hover.isEmpty() ? null : Text.apply(hover, vars));
    }

    // /hide set <player> <on|off>
    private void set(CommandSender sender, String label, String[] args) {
        if (!plugin.require(sender, plugin.settings().permAdmin)) return;

        // Needs both a player and a state, for example "/hide set Steve on" with args of length 3.
        if (args.length < 3) {
            plugin.message(sender, "admin-usage", Map.of("label", label));
            return;
        }
        // Matches only an online player whose name is exactly this.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.message(sender, "not-online", Map.of("player", args[1]));
            return;
        }
        String state = args[2].toLowerCase(Locale.ROOT);
        if (!state.equals("on") && !state.equals("off")) {
            plugin.message(sender, "admin-usage", Map.of("label", label));
            return;
        }
        boolean want = state.equals("on");

        // The change runs through Scheduler.atEntity on the target, so the code re-checks that the
        // target is online and reads the hidden state again when it actually runs.
        Scheduler.atEntity(plugin, target, () -> {
            if (!target.isOnline()) return;
            boolean on = plugin.hidden(target.getUniqueId()) != null;
            // Acts only when the state differs, so setting on for an already hidden player neither
            // rerolls nor re-hides, yet still reports set-on.
            if (want && !on) plugin.hide(target);
            else if (!want && on) plugin.show(target);

            // Read after the change so set-on shows the new disguised name; when the player is not
            // hidden, the real name stands in.
            HidePlugin.Hidden h = plugin.hidden(target.getUniqueId());
            plugin.message(sender, want ? "set-on" : "set-off",
                    Map.of("player", target.getName(), "name", h == null ? target.getName() : h.chatName()));
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        Settings settings = plugin.settings();
        List<String> out = new ArrayList<>();
        // "toggle" is accepted by onCommand but not offered here.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            if (plugin.has(sender, settings.permUse)) options.addAll(List.of("on", "off", "reroll"));
            if (plugin.has(sender, settings.permSee)) options.add("who");
            if (plugin.has(sender, settings.permAdmin)) {
                options.add("set");
                options.add("reload");
            }
            filter(options, args[0], out);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("set")
                && plugin.has(sender, settings.permAdmin)) {
            // /hide set completes the names the sender can see
            filter(Players.visibleNames(sender), args[1], out);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("set")
                && plugin.has(sender, settings.permAdmin)) {
            filter(List.of("on", "off"), args[2], out);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("who")
                && plugin.has(sender, settings.permSee)) {
            // /hide who completes the real names of the currently hidden players
            List<String> hiddenNames = new ArrayList<>();
            // Only real names are offered, although who also accepts aliases.
            for (HidePlugin.Hidden h : plugin.allHidden().values()) hiddenNames.add(h.real);
            filter(hiddenNames, args[1], out);
        }
        return out;
    }

    /**
     * Matching is a case-insensitive prefix test that keeps each option's own casing; an empty
     * typed string matches every option.
     */
    private static void filter(List<String> options, String typed, List<String> out) {
        String lower = typed.toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(option);
        }
    }
}
