/* Stand-in for PlaceholderAPI: fills %identifier_params% through the registered expansions. */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /** Unknown identifiers and null answers leave the placeholder as it is. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String v = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(v == null ? m.group() : v));
        }
        m.appendTail(out);
        return out.toString();
    }


    /** Stand-in: false when PlaceholderAPI is not enabled or the identifier is taken. */
    public static boolean registerExpansion(PlaceholderExpansion e) {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") || !e.canRegister()) return false;
        return EXPANSIONS.putIfAbsent(e.getIdentifier().toLowerCase(Locale.ROOT), e) == null;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion e) {
        return EXPANSIONS.remove(e.getIdentifier().toLowerCase(Locale.ROOT), e);
    }

    /** Stand-in: drops every expansion (the plug-in is disabled). */
    public static void unregisterAll() { EXPANSIONS.clear(); }
}
