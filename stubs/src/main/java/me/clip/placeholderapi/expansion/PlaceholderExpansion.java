/* Stand-in for PlaceholderAPI: a provider of %identifier_...% values. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    /** The value for the params after "identifier_", or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when the identifier is taken. */
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }
}
