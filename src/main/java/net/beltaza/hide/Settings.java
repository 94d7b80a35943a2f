/*
 * Reads the YAML configuration once into final fields, replacing missing or invalid values with
 * defaults and clamping numbers to their ranges. Problems are reported through the given logger,
 * and loading does not stop. Alias entries are filtered to the characters that Names treats as a
 * word, so aliases can be matched and rewritten in text.
 */
package net.beltaza.hide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.beltaza.hide.lib.sound.Sounds;

import org.bukkit.configuration.file.YamlConfiguration;

/** Validated configuration. */
final class Settings {

    /**
     * SCRAMBLE uses the random-name format and ALIAS uses the pool format; format() chooses
     * between them.
     */
    enum Mode {SCRAMBLE, ALIAS}

    /** What happens to the name tag over a hidden player's head. */
    enum Tag {

        /** Hide the tag through the {@code sk_hide} team. */
        HIDE,

        /** Show the chosen name as a text over the head. */
        TEXT,

        /** Leave the name tag alone. */
        KEEP
    }

    final Mode mode;
    final String scrambleFormat;
    final String aliasFormat;
    final List<String> aliases;
    final int aliasDigits;
    final boolean newNameOnJoin;

    final boolean chat;
    final boolean tabList;
    final Tag nametag;
    final double textHeight;

    final boolean rewriteJoinQuit;
    final boolean rewriteDeath;
    final boolean hideAdvancements;

    final boolean skinEnabled;
    final String skinPlugin;
    final List<String> skinHideCommands;
    final List<String> skinShowCommands;

    final String permUse;
    final String permSee;
    final String permAdmin;

    final Sounds sounds;

    Settings(YamlConfiguration config, Logger logger) {
        // Any value other than alias gives SCRAMBLE, and a value that is neither word is also
        // logged.
        String rawMode = config.getString("names.mode", "scramble").trim().toLowerCase(Locale.ROOT);
        this.mode = rawMode.equals("alias") ? Mode.ALIAS : Mode.SCRAMBLE;
        if (!rawMode.equals("alias") && !rawMode.equals("scramble")) {
            logger.warning("names.mode '" + rawMode + "' is neither scramble nor alias - using scramble.");
        }

        // A format without its placeholder is replaced by the default format.
        this.scrambleFormat = withToken(config.getString("names.scramble-format", "&7&k%random%"), "%random%", "&7&k%random%", logger, "names.scramble-format");
        this.aliasFormat = withToken(config.getString("names.alias-format", "&7%alias%"), "%alias%", "&7%alias%", logger, "names.alias-format");

        List<String> pool = new ArrayList<>();
        for (String name : config.getStringList("names.aliases")) {
            String trimmed = name.trim();
            // Up to 16 letters, digits or _, the same characters Names.word accepts. Blank entries
            // are dropped without a warning.
            if (trimmed.matches("[A-Za-z0-9_]{1,16}")) {
                pool.add(trimmed);
            } else if (!trimmed.isEmpty()) {
                logger.warning("names.aliases: '" + name + "' skipped - use 1 to 16 letters, digits or _.");
            }
        }
        if (mode == Mode.ALIAS && pool.isEmpty()) {
            logger.warning("names.mode is alias but names.aliases is empty - every alias will be 'Hidden' plus digits.");
        }
        this.aliases = Collections.unmodifiableList(pool);
        // Clamped to 0 to 6, so 9 becomes 6 and -1 becomes 0; with 6 digits an alias keeps at
        // least 10 base characters.
        this.aliasDigits = Math.max(0, Math.min(6, config.getInt("names.alias-digits", 0)));
        this.newNameOnJoin = config.getBoolean("names.new-name-on-join", false);

        this.chat = config.getBoolean("show.chat", true);
        this.tabList = config.getBoolean("show.tab-list", true);
        // Any unknown value falls back to HIDE.
        String tag = config.getString("show.nametag", "hide").trim().toLowerCase(Locale.ROOT);
        this.nametag = switch (tag) {
            case "text" -> Tag.TEXT;
            case "keep", "off", "false" -> Tag.KEEP;
            default -> Tag.HIDE;
        };
        // Clamped to 0 to 2 blocks; for example, 3.5 becomes 2.0.
        this.textHeight = Math.max(0.0, Math.min(2.0, config.getDouble("show.text-height", 0.35)));

        this.rewriteJoinQuit = config.getBoolean("leaks.join-quit", true);
        this.rewriteDeath = config.getBoolean("leaks.death", true);
        // Any value except keep, in any case, hides advancements.
        this.hideAdvancements = !"keep".equalsIgnoreCase(config.getString("leaks.advancements", "hide").trim());

        this.skinEnabled = config.getBoolean("skin.enabled", false);
        this.skinPlugin = config.getString("skin.only-with-plugin", "SkinsRestorer").trim();
        this.skinHideCommands = List.copyOf(config.getStringList("skin.hide-commands"));
        this.skinShowCommands = List.copyOf(config.getStringList("skin.show-commands"));

        // A missing value becomes "" rather than null.
        this.permUse = trimmed(config.getString("permissions.use", "skhide.use"));
        this.permSee = trimmed(config.getString("permissions.see", "skhide.see"));
        this.permAdmin = trimmed(config.getString("permissions.admin", "skhide.admin"));

        this.sounds = new Sounds(config.getConfigurationSection("sounds"));
    }

    /** The format to use for the current mode. */
    String format() {
        return mode == Mode.ALIAS ? aliasFormat : scrambleFormat;
    }

    /**
     * Returns the fallback when the format is null or lacks the token, and logs the key that
     * caused it.
     */
    private static String withToken(String format, String token, String fallback, Logger logger, String key) {
        if (format == null || !format.contains(token)) {
            logger.warning(key + " must contain " + token + " - using '" + fallback + "'.");
            return fallback;
        }
        return format;
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }
}
