/* Stand-in for the Bukkit API: a world holding players and spawned entities. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public class World {
    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** Spawns a TextDisplay (the only kind the stand-in makes), running setup before it is added. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        if (!type.isAssignableFrom(TextDisplay.class)) throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
        Location l = at.clone();
        l.setWorld(this);
        T e = type.cast(new TextDisplay(l));
        if (setup != null) setup.accept(e);
        add(e);
        return e;
    }

    /** Stand-in: puts an entity into this world. */
    public void add(Entity e) { if (!entities.contains(e)) entities.add(e); }

    /** Stand-in: takes an entity out of this world. */
    public void drop(Entity e) { entities.remove(e); }
}
