/*
 * The sounds section of a settings file: each id (toggle-on, toggle-off, deny) names the sound
 * that is played for it. A blank or missing entry plays nothing.
 */
package net.beltaza.hide.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Configured sound cues.
 */
public final class Sounds {

    /** Sound name per id, blank entries left out. */
    private final Map<String, String> sounds = new HashMap<>();

    /** @param section the {@code sounds} section, or null when the file has none */
    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            String sound = section.getString(id, "");
            if (sound != null && !sound.isBlank()) sounds.put(id, sound.trim());
        }
    }

    /** Plays the sound configured under {@code id} to the player, at the player. */
    public void play(Player player, String id) {
        String sound = sounds.get(id);
        if (sound != null) player.playSound(player.getLocation(), sound, 1f, 1f);
    }
}
