/* Stand-in for the Bukkit API: whoever runs commands and gets messages. */
package org.bukkit.command;

import java.util.function.Consumer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();

    /**
     * A default here, whereas Bukkit leaves spigot() to each sender, and its base Spigot class
     * throws UnsupportedOperationException for component messages instead of printing them.
     */
    default Spigot spigot() { return new Spigot(m -> sendMessage(m)); }

    /** Component messages, delivered as one line: legacy text, then {click: ..} and {hover: ..} when present. */
    class Spigot {
        private final Consumer<String> out;

        public Spigot(Consumer<String> out) { this.out = out; }

        public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[]{component}); }

        public void sendMessage(BaseComponent... components) {
            String[] found = new String[2];
            for (BaseComponent c : components) scan(c, found);
            out.accept(BaseComponent.toLegacyText(components)
                + (found[0] == null ? "" : " {click: " + found[0] + "}")
                + (found[1] == null ? "" : " {hover: " + found[1] + "}"));
        }

        /**
         * Walks the extras depth first; only the first click value and the first text hover found
         * are kept, and any later ones are dropped.
         */
        private static void scan(BaseComponent c, String[] found) {
            if (found[0] == null && c.getClickEvent() != null) found[0] = c.getClickEvent().getValue();
            HoverEvent h = c.getHoverEvent();
            if (found[1] == null && h != null) {
                for (Content content : h.getContents()) {
                    if (content instanceof Text t) {
                        Object v = t.getValue();
                        found[1] = v instanceof BaseComponent[] a ? BaseComponent.toLegacyText(a) : String.valueOf(v);
                        break;
                    }
                }
            }
            if (c.getExtra() != null) for (BaseComponent e : c.getExtra()) scan(e, found);
        }
    }
}
