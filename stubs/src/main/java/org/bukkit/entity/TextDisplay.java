/* Stand-in for the Bukkit API: a floating text. */
package org.bukkit.entity;

import org.bukkit.Location;

/**
 * Shadow and background flags can be set but not read here, unlike Bukkit's isShadowed and
 * isDefaultBackground.
 */
public class TextDisplay extends Display {
    private volatile String text;
    private volatile boolean seeThrough, shadowed, defaultBackground;

    public TextDisplay(Location at) { super(at); }

    public String getText() { return text; }
    public void setText(String t) { text = t; }
    public boolean isSeeThrough() { return seeThrough; }
    public void setSeeThrough(boolean b) { seeThrough = b; }
    public void setShadowed(boolean b) { shadowed = b; }
    public void setDefaultBackground(boolean b) { defaultBackground = b; }
}
