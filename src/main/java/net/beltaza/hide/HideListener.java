/*
 * Connects HidePlugin to the player lifecycle. It registers allowed logins, applies the disguise
 * at the LOWEST join priority and applies it again at MONITOR, and forgets the player on quit.
 * Join, quit and death messages are rewritten at HIGHEST through Names.rewrite with
 * plugin.replacements. Bukkit runs LOWEST first and MONITOR last, so these priorities set the
 * order of each step. An advancement announcement is cleared by reflection when the server offers
 * it.
 */
package net.beltaza.hide;

import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Wires the plugin into real player events: disguises on join, scrubs join/leave + death
 *  messages, and hides the advancement announcement of hidden players. */
final class HideListener implements Listener {

    private final HidePlugin plugin;

    /** PlayerAdvancementDoneEvent#message(Component), resolved by reflection;
     *  null when the server does not offer it. */
    private final Method advancementMessage;
    /**
     * Once set, it stays set for this listener's lifetime, and every later advancement event
     * passes through untouched.
     */
    private boolean advancementFailed;

    HideListener(HidePlugin plugin) {
        this.plugin = plugin;
        this.advancementMessage = findAdvancementMessage();
    }

    private static Method findAdvancementMessage() {
        try {
            // Looked up by name so the class loads even where Adventure is absent; either failure
            // yields null.
            Class<?> component = Class.forName("net.kyori.adventure.text.Component");
            return PlayerAdvancementDoneEvent.class.getMethod("message", component);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null; // not available on this server
        }
    }

    // 1) register the player before the session opens
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // MONITOR sees the final login result, so logins another plugin denied are never
        // registered.
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            plugin.prelogin(event.getUniqueId());
        }
    }

    // 2) apply the disguise as early as possible
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinEarly(PlayerJoinEvent event) {
        plugin.join(event.getPlayer());
    }

    // 3) scrub the join message after other plugins have built it
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoinMessage(PlayerJoinEvent event) {
        if (!plugin.settings().rewriteJoinQuit) return;
        String message = event.getJoinMessage();
        String clean = Names.rewrite(message, plugin.replacements());
        // The event is only changed when the rewrite returns a different, non-null text.
        if (clean != null && !clean.equals(message)) event.setJoinMessage(clean);
    }

    // 4) re-apply after other plugins handled the join
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoinLate(PlayerJoinEvent event) {
        HidePlugin.Hidden hidden = plugin.hidden(event.getPlayer().getUniqueId());
        // Runs at MONITOR to restore the disguise after other join handlers.
        if (hidden != null) plugin.applyLocal(hidden);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuitMessage(PlayerQuitEvent event) {
        if (!plugin.settings().rewriteJoinQuit) return;
        String message = event.getQuitMessage();
        String clean = Names.rewrite(message, plugin.replacements());
        if (clean != null && !clean.equals(message)) event.setQuitMessage(clean);
    }

    // forget the player once they leave
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // MONITOR follows HIGHEST, so the player is still known while onQuitMessage rewrites the
        // quit message.
        plugin.forget(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.settings().rewriteDeath) return;
        Map<String, String> replacements = plugin.replacements();
        // With nothing to replace, the death message is left alone.
        if (replacements.isEmpty()) return;
        String message = event.getDeathMessage();
        String clean = Names.rewrite(message, replacements);
        if (clean != null && !clean.equals(message)) event.setDeathMessage(clean);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        Player player = event.getPlayer();
        if (advancementMessage == null || advancementFailed
                || !plugin.settings().hideAdvancements
                || plugin.hidden(player.getUniqueId()) == null) return;
        try {
            // The null is wrapped in an array because a bare null would be read as the whole
            // argument array, meaning no arguments, and the invoke would fail.
            advancementMessage.invoke(event, new Object[]{ null });
        } catch (ReflectiveOperationException | RuntimeException e) {
            advancementFailed = true; // stop trying after the first failure
            plugin.getLogger().warning("Could not hide the advancement message of a hidden player: " + e);
        }
    }
}
