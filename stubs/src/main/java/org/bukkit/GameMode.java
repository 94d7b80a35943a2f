/* Stand-in for the Bukkit API: game modes. */
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
