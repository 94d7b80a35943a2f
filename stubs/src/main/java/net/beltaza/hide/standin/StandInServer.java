/*
 * The stand-in Minecraft server: world "world" (spawn 0,64,0), plug-ins from plugins/*.jar, the class
 * path (tests) or built in (TAB, PlaceholderAPI via --with), 20 ticks a second, a console language.
 * Printed lines go to System.out and into output(). Test use: start(folder), loadFromClasspath(), line(..), tick(n), stop().
 */
package net.beltaza.hide.standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class StandInServer implements Server {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private record Source(String yml, ClassLoader loader) {}

    private final File folder;
    private final List<String> builtIns;
    private final World world = new World("world");
    private final Location spawn = new Location(world, 0, 64, 0);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final GlobalRegionScheduler global = new GlobalRegionScheduler();
    private final ScoreboardManager boards = new ScoreboardManager();
    private final PluginManager plugins = new PluginManager(scheduler, this::registerCommands);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Boolean>> perms = new ConcurrentHashMap<>();
    private final List<String> output = new ArrayList<>();
    private final List<Source> classpath = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Logger log = logger("");
    private final ConsoleCommandSender console = new Console();
    private volatile boolean stopped;

    private StandInServer(File folder, List<String> builtIns) {
        this.folder = folder.getAbsoluteFile();
        this.builtIns = builtIns;
    }

    // ---- in-process use ------------------------------------------------------------------------

    /** Starts a server in folder (made if missing) on the calling thread: sets Bukkit's server, enables the built-ins, then plugins/*.jar. */
    public static StandInServer start(File folder, String... builtIns) {
        StandInServer s = new StandInServer(folder, List.of(builtIns));
        Bukkit.setServer(s);
        s.loadAll();
        s.log.info("Stand-in server ready in " + s.folder + " with " + s.plugins.getPlugins().length + " plug-in(s)");
        return s;
    }

    /** Loads and enables the plug-in whose plugin.yml is on the thread context class loader (a test's class path). */
    public Plugin loadFromClasspath() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            return load(new String(in.readAllBytes(), StandardCharsets.UTF_8), cl);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads and enables a plug-in from plugin.yml text, its classes and resources from loader. */
    public Plugin load(String pluginYml, ClassLoader loader) {
        try {
            Plugin p = create(pluginYml, loader, null, loader);
            classpath.add(new Source(pluginYml, loader));
            plugins.enablePlugin(p);
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in: " + e, e);
        }
    }

    /** Runs n ticks of the scheduler on the calling thread. */
    public void tick(int n) { for (int i = 0; i < n; i++) scheduler.tick(); }

    /** Every line printed so far. */
    public List<String> output() { synchronized (output) { return new ArrayList<>(output); } }

    public void clearOutput() { synchronized (output) { output.clear(); } }

    /** The online player of that name (any case), or null. */
    public Player player(String name) { return online.get(lower(name)); }

    public File folder() { return folder; }

    public World world() { return world; }


    /** Prints a line: to System.out and into output(). */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    /** Disables every plug-in, last enabled first. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        log.info("Stopping the server");
        // Online players stay online and get no PlayerQuitEvent, unlike a real shutdown, which
        // disconnects them.
        disableAll();
        closeLoaders();
        log.info("Stopped");
    }

    /** Disables every plug-in, then loads and enables them again (jars with fresh class loaders). */
    public void reload() {
        log.info("Reloading plug-ins");
        disableAll();
        plugins.clearPlugins();
        commands.clear();
        closeLoaders();
        loadAll();
        log.info("Reload complete.");
    }

    /** Tab completions for a partial command line; a trailing space means an empty last argument. */
    public List<String> complete(CommandSender sender, String partial) {
        String s = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = s.indexOf(' ');
        if (space < 0) {
            return commands.keySet().stream().filter(l -> l.startsWith(lower(s))).sorted().toList();
        }
        PluginCommand c = commands.get(lower(s.substring(0, space)));
        return c == null ? List.of() : c.tabComplete(sender, s.substring(0, space), s.substring(space + 1).split(" ", -1));
    }

    // ---- console language ----------------------------------------------------------------------

    /** Runs one console line: join, quit, die, advance, as, complete, op, deop, perm, team, board, say, move, sneak, vanish, players, entities, tick, reload, stop, else a console command. */
    public void line(String raw) {
        String l = raw.replace("\r", "").stripLeading();
        if (l.isBlank()) return;
        String[] w = l.strip().split(" +");
        try {
            switch (w[0]) {
                case "join" -> join(w[1]);
                case "quit" -> quit(need(w[1]));
                case "die" -> die(need(w[1]), w.length > 2 ? w[2] : null);
                case "advance" -> advance(need(w[1]), rest(l, 2));
                // The command goes straight to dispatchCommand, so no PlayerCommandPreprocessEvent
                // fires, unlike a command a player types on a real server.
                case "as" -> dispatchCommand(need(w[1]), rest(l, 2).replaceFirst("^/", ""));
                case "complete" -> print("[complete] " + complete(w[1].equalsIgnoreCase("console") ? console : need(w[1]), rest(l, 2)));
                case "op" -> { ops.add(lower(w[1])); log.info("Made " + w[1] + " a server operator"); }
                case "deop" -> { ops.remove(lower(w[1])); log.info("Made " + w[1] + " no longer a server operator"); }
                case "perm" -> perms(w[1]).put(lower(w[2]), Boolean.parseBoolean(w[3]));
                case "team" -> team(w);
                case "board" -> need(w[1]).setScoreboard(boards.getNewScoreboard());
                case "say" -> broadcastMessage(rest(l, 1));
                case "move" -> need(w[1]).teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                case "sneak" -> need(w[1]).setSneaking(w[2].equalsIgnoreCase("on"));
                case "vanish" -> need(w[1]).setVanished(w[2].equalsIgnoreCase("on"));
                case "players" -> players();
                case "entities" -> entities();
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "reload" -> reload();
                case "stop" -> stop();
                default -> dispatchCommand(console, l);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            log.warning("Bad console line '" + l.strip() + "': " + e.getMessage());
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Console line '" + l.strip() + "' failed", e);
        }
    }

    private static String rest(String l, int words) {
        int i = 0;
        for (int k = 0; k < words; k++) {
            i = l.indexOf(' ', i);
            if (i < 0) return "";
            while (i < l.length() && l.charAt(i) == ' ') i++;
        }
        return l.substring(i);
    }

    private Player need(String name) {
        Player p = player(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " is online");
        return p;
    }

    private Map<String, Boolean> perms(String name) { return perms.computeIfAbsent(lower(name), k -> new ConcurrentHashMap<>()); }

    private void join(String name) {
        if (player(name) != null) throw new IllegalArgumentException(name + " is already online");
        // The pre-login event runs on its own thread, but its result is never read, so a refused
        // login still joins; unlike a real server, no PlayerLoginEvent is fired either.
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, Player.offlineId(name));
        Thread t = new Thread(() -> plugins.callEvent(pre), "PreLogin " + name);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Player p = new Player(name, spawn, boards.getMainScoreboard(), this::print, ops, perms(name));
        online.put(lower(name), p);
        world.add(p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, "§e" + name + " joined the game");
        plugins.callEvent(e);
        if (e.getJoinMessage() != null) broadcastMessage(e.getJoinMessage());
    }

    private void quit(Player p) {
        PlayerQuitEvent e = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        plugins.callEvent(e);
        online.remove(lower(p.getName()));
        p.quit();
        if (e.getQuitMessage() != null) broadcastMessage(e.getQuitMessage());
    }

    private void die(Player p, String killer) {
        // The player counts as dead only while the event runs and never respawns, so no
        // PlayerRespawnEvent follows as it would on a real server.
        p.setDead(true);
        PlayerDeathEvent e = new PlayerDeathEvent(p, p.getName() + (killer == null ? " died" : " was slain by " + killer));
        plugins.callEvent(e);
        if (e.getDeathMessage() != null) broadcastMessage(e.getDeathMessage());
        p.setDead(false);
    }

    private void advance(Player p, String title) {
        PlayerAdvancementDoneEvent e = new PlayerAdvancementDoneEvent(p,
            Component.text(p.getName() + " has made the advancement [" + title + "]"));
        plugins.callEvent(e);
        if (e.message() != null) broadcastMessage(plain(e.message()));
    }

    /**
     * Only text content is kept, so translatable or other components add nothing, where a real
     * server renders them.
     */
    private static String plain(Component c) {
        StringBuilder b = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) b.append(plain(child));
        return b.toString();
    }

    private void team(String[] w) {
        Scoreboard main = boards.getMainScoreboard();
        switch (w[1]) {
            case "add" -> main.registerNewTeam(w[2]);
            case "join" -> {
                Team t = main.getTeam(w[2]);
                if (t == null) throw new IllegalArgumentException("no team " + w[2]);
                t.addEntry(w[3]);
            }
            default -> throw new IllegalArgumentException("use team add <team> or team join <team> <entry>");
        }
    }

    private void players() {
        TabAPI tab = plugins.isPluginEnabled("TAB") ? TabAPI.getInstance() : null;
        for (Player p : getOnlinePlayers()) {
            Team team = p.getScoreboard().getEntryTeam(p.getName());
            String line = "[player] " + p.getName() + " display=" + p.getDisplayName() + " list=" + p.getPlayerListName()
                + " team=" + (team == null ? "-" : team.getName())
                + (p.getScoreboard() == boards.getMainScoreboard() ? "" : " (own board)");
            if (tab != null) {
                TabPlayer tp = tab.getPlayer(p.getUniqueId());
                line += " tab-tag=" + (tab.getNameTagManager().hasHiddenNameTag(tp) ? "hidden" : "shown")
                    + " tab-name=" + Objects.toString(tab.getTabListFormatManager().getCustomName(tp), "-");
            }
            print(line + " at=" + p.getLocation());
        }
    }

    private void entities() {
        for (Entity e : world.getEntities()) {
            if (!(e instanceof TextDisplay d)) continue;
            List<String> from = new ArrayList<>();
            for (Player p : getOnlinePlayers()) if (!p.canSee(d)) from.add(p.getName());
            print("[entity] text=" + d.getText() + " at=" + d.getLocation() + " see-through=" + d.isSeeThrough() + " hidden-from=" + from);
        }
    }

    // ---- plug-ins ------------------------------------------------------------------------------

    private void loadAll() {
        File dir = new File(folder, "plugins");
        dir.mkdirs();
        for (String b : builtIns) {
            String yml = b.equalsIgnoreCase("TAB") ? TabPlugin.YML : b.equalsIgnoreCase("PlaceholderAPI") ? PapiPlugin.YML : null;
            if (yml == null) log.warning("There is no built-in plug-in " + b + " (only TAB and PlaceholderAPI)");
            else tryCreate(b, yml, getClass().getClassLoader(), null, null);
        }
        File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile f = new JarFile(jar)) {
                    ZipEntry e = f.getEntry("plugin.yml");
                    if (e == null) throw new IllegalArgumentException("it has no plugin.yml");
                    String yml = new String(f.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                    loaders.add(loader);
                    tryCreate(jar.getName(), yml, loader, jar, null);
                } catch (IOException | RuntimeException e) {
                    log.log(Level.SEVERE, "Could not load plugins/" + jar.getName() + ": " + e.getMessage());
                }
            }
        }
        for (Source s : classpath) tryCreate("class-path plug-in", s.yml, s.loader, null, s.loader);
        // Plug-ins are enabled in the order they were added, built-ins, then jars by file name,
        // then class-path ones, with no ordering by depend or softdepend as a real server does.
        for (Plugin p : plugins.getPlugins()) plugins.enablePlugin(p);
    }

    private void tryCreate(String what, String yml, ClassLoader loader, File jar, ClassLoader resources) {
        try {
            create(yml, loader, jar, resources);
        } catch (Exception | LinkageError e) {
            log.log(Level.SEVERE, "Could not load " + what, e);
        }
    }

    private Plugin create(String yml, ClassLoader loader, File jar, ClassLoader resources) throws ReflectiveOperationException {
        PluginDescriptionFile d = new PluginDescriptionFile(yml);
        if (plugins.getPlugin(d.getName()) != null) throw new IllegalArgumentException("Ambiguous plugin name " + d.getName());
        Constructor<? extends JavaPlugin> c = Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor();
        c.setAccessible(true);
        JavaPlugin p = c.newInstance();
        p.init(this, d, new File(folder, "plugins/" + d.getName()), jar, resources, logger("[" + d.getName() + "] "));
        p.getLogger().info("Loading " + d.getFullName());
        p.onLoad();
        plugins.addPlugin(p);
        return p;
    }

    /** A label and each alias go to the first plug-in that claims them; plugin:label always reaches the owner. */
    private void registerCommands(Plugin p) {
        String prefix = lower(p.getName()) + ":";
        for (String name : p.getDescription().getCommands().keySet()) {
            PluginCommand c = ((JavaPlugin) p).getCommand(name);
            List<String> labels = new ArrayList<>(c.getAliases());
            labels.add(0, name);
            for (String label : labels) {
                commands.putIfAbsent(lower(label), c);
                commands.put(prefix + lower(label), c);
            }
        }
    }

    private void disableAll() {
        Plugin[] all = plugins.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) plugins.disablePlugin(all[i]);
    }

    private void closeLoaders() {
        for (URLClassLoader l : loaders) {
            try { l.close(); } catch (IOException ignored) { }
        }
        loaders.clear();
    }

    private Logger logger(String tag) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                print("[" + r.getLevel().getName() + "] " + tag + FORMAT.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter w = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(w));
                    for (String line : w.toString().split("\\R")) print(line);
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    private static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String m) { if (m != null) print("[to CONSOLE] " + m); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public String getName() { return "CONSOLE"; }
    }

    // ---- Server --------------------------------------------------------------------------------

    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return global; }
    @Override public ScoreboardManager getScoreboardManager() { return boards; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Only this one world exists, so the nether and end worlds a default server also has give
     * null.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public PluginCommand getPluginCommand(String label) { return commands.get(lower(label)); }
    @Override public Player getPlayerExact(String name) { return player(name); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken at the call, which does not change as players join or quit, unlike Bukkit's
        // view of the live list.
        synchronized (online) { return List.copyOf(online.values()); }
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // An unknown name always gets the offline-mode id with no profile lookup, where an
        // online-mode server may look the name up; each call makes a new object.
        Player p = player(name);
        if (p != null) return p;
        UUID id = Player.offlineId(name);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
            @Override public Player getPlayer() { return null; }
        };
    }

    /** False for an unknown command, which also tells the sender "Unknown command". */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String l = line.strip();
        String[] parts = l.split(" ");
        PluginCommand c = commands.get(lower(parts[0]));
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Prints "[broadcast] message" and adds it to every online player's received(). */
    @Override
    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        Collection<? extends Player> all = getOnlinePlayers();
        for (Player p : all) p.received().add(message);
        return all.size();
    }

    // ---- the program ---------------------------------------------------------------------------

    public static void main(String[] args) throws InterruptedException {
        List<String> with = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--with=")) with.addAll(List.of(args[i].substring(7).split(",")));
            else if (args[i].equals("--with") && i + 1 < args.length) with.addAll(List.of(args[++i].split(",")));
            else {
                System.err.println("Usage: java -jar standin-server-1.0.jar [--with TAB,PlaceholderAPI]");
                System.exit(2);
            }
        }
        with.removeIf(String::isBlank);
        StandInServer s = start(new File(""), with.toArray(new String[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second; at most one console line between two ticks.
        long next = System.nanoTime();
        while (!s.stopped) {
            String l = lines.poll();
            if (l != null) s.line(l);
            if (s.stopped) break;
            s.tick(1);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        System.exit(0);
    }
}
