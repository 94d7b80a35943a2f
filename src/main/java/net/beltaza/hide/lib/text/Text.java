/*
 * Fills %key% placeholders, turns & colour codes into § codes, and sends a line that runs a
 * command when it is clicked.
 */
package net.beltaza.hide.lib.text;

import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;

/**
 * Text helpers for messages and names.
 */
public final class Text {

    /** Colour, format and hex codes that may follow an {@code &}. */
    private static final String CODES = "0123456789abcdefklmnorxABCDEFKLMNORX";

    private Text() {
    }

    /** Replaces each {@code %key%} with its value. */
    public static String apply(String template, Map<String, String> vars) {
        String out = template;
        for (Map.Entry<String, String> var : vars.entrySet()) {
            out = out.replace("%" + var.getKey() + "%", var.getValue());
        }
        return out;
    }

    /** {@code &} colour and format codes as {@code §} codes; an {@code &} before anything else stays. */
    public static String chat(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Sends the text as one component that runs {@code command} when clicked; hover may be null. */
    public static void sendClickable(CommandSender sender, String text, String command, String hover) {
        TextComponent line = new TextComponent(TextComponent.fromLegacyText(chat(text)));
        line.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        if (hover != null) {
            BaseComponent[] shown = TextComponent.fromLegacyText(chat(hover));
            line.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(shown)));
        }
        sender.spigot().sendMessage(line);
    }
}
