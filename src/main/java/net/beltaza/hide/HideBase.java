/*
 * Loads settings.yml when the plugin enables, hands control to the subclass's start(), and renders
 * templates from the messages section with the configured prefix. The config field stays null
 * until onEnable runs, so config(), message(), raw() and prefix() only work after that.
 * reloadConfigFile swaps in a new ConfigFile, so code that kept an earlier config() result keeps
 * reading the old one.
 */
package net.beltaza.hide;

import java.util.Map;

import net.beltaza.hide.lib.SKModule;
import net.beltaza.hide.lib.config.ConfigFile;
import net.beltaza.hide.lib.platform.Startup;
import net.beltaza.hide.lib.text.Text;

import org.bukkit.command.CommandSender;

/** Shared plumbing for the hide modules: load the config at startup and render
 *  the configured {@code messages.*} strings. */
public abstract class HideBase extends SKModule {

    /**
     * Replaced, not mutated, on each load.
     */
    private ConfigFile config;

    /** Called once the config is loaded; an exception disables the plugin. */
    protected abstract void start() throws Exception;

    /** Optional cleanup on disable. */
    protected void stop() {}

    @Override
    public final void onEnable() {
        // Loaded before start() so subclasses can read their settings inside it.
        config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            // Reached only when start() returned normally; a failed start skips it.
            Startup.melde(this);
        } catch (Exception ex) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            ex.printStackTrace();
            // Every exception from start() ends here, logged with its stack trace.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    /** The loaded settings file. */
    protected ConfigFile config() {
        return config;
    }

    /** Re-read the settings from disk. */
    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    /** Prints the configured message with the prefix and placeholders filled; nothing when it is empty. */
    public void message(CommandSender to, String key, Map<String, String> vars) {
        String body = raw(key);
        // A blank or missing template sends nothing, not even the prefix.
        if (body.isEmpty()) return;
        // Placeholders are filled in the joined prefix-plus-body string, so the prefix may use
        // them too; Text.chat then sees the substituted values as well.
        to.sendMessage(Text.chat(Text.apply(config.yaml().getString("prefix", "") + body, vars)));
    }

    /** Message shortcut without placeholders. */
    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }

    /** The raw (uncoloured) message template; empty when the key is missing. */
    String raw(String key) {
        String value = config.yaml().getString("messages." + key, "");
        return value == null ? "" : value;
    }

    /** The configured chat prefix. */
    String prefix() {
        return config.yaml().getString("prefix", "");
    }
}
