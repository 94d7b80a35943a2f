/*
 * Serves PlaceholderAPI values under the skhide identifier, reading the hidden state from
 * HidePlugin. The parameter is lowercased, so any casing works. Instances are created only through
 * register.
 */
package net.beltaza.hide;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Exposes the hidden state to other plugins as PlaceholderAPI values.
 *  %skhide_name% - the disguised name (the real one when not hidden; empty when offline)
 *  %skhide_hidden% - "true" / "false"
 *  %skhide_count% - amount of currently hidden players */
final class HidePlaceholders extends PlaceholderExpansion {

    private final HidePlugin plugin;

    private HidePlaceholders(HidePlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion; returns false when the registration is rejected. */
    static boolean register(HidePlugin plugin) {
        return new HidePlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skhide";
    }

    @Override
    public String getAuthor() {
        return "Acme Plugins";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        String p = params.toLowerCase(Locale.ROOT);
        // count needs no player, so it answers even for a null or offline player.
        if (p.equals("count")) return String.valueOf(plugin.allHidden().size());
        // Null or offline players get an empty string for every other parameter.
        if (player == null || !(player.getPlayer() instanceof Player online)) return "";

        HidePlugin.Hidden hidden = plugin.hidden(online.getUniqueId());
        return switch (p) {
            case "hidden" -> String.valueOf(hidden != null);
            case "name" -> hidden != null ? hidden.chatName() : online.getName();
            // An unknown parameter returns null, which PlaceholderAPI treats as unrecognised.
            default -> null;
        };
    }
}
