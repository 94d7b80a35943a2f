/*
 * Loads one YAML file per plugin and path, placing it by a language code that language reads from
 * config.yml on first use and caches per plugin name while the class stays loaded. Construction
 * fixes realPath and file. load must run before yaml: it moves a leftover root copy into lang/EN,
 * copies the packaged resource chosen by quelle if the file is missing, and parses the file.
 * Unless reading failed, it may then add missing leaf options from the shipped and English
 * resources. The kaputt flag set by a failed parse or read blocks every later save. Static sets
 * limit warnings and the add-and-save step to once per plugin and file.
 */
package net.beltaza.hide.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A plugin's YAML file, kept in a language folder ({@code lang/<language>/})
 * unless it is shared.
 *
 * <p>The setting called {@code language} in {@code config.yml} is read once per
 * plugin and decides which folder is used. Missing files are created from the
 * packaged copies, and options that are missing get added without touching the
 * values already there.
 */
public class ConfigFile {

    /** Language used when none is set. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** File that holds the language setting. */
    private static final String TOGGLE = "config.yml";

    /** Language per plugin - read straight from its config.yml at its first use. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Only one warning per missed language. */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /** One notice per plugin and left-behind file. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    private final String realPath;
    private final File file;
    /**
     * Set when the file on disk failed to parse or read; once true, save refuses to write and load
     * skips adding defaults, and nothing in this class sets it back to false.
     */
    private boolean kaputt;
    /**
     * Null until load runs; yaml throws until then.
     */
    private YamlConfiguration config;

    /**
     * @param path relative to the language folder, e.g. {@code tasks.yml} in
     *             {@code lang/EN/}
     */
    public ConfigFile(Plugin plugin, String path) {
        // Files made through this constructor are always localized and end up under
        // lang/<language>/; shared is for files outside the language folders.
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // The language is read at construction and fixed for this object: with language DE and
        // path tasks.yml, realPath is lang/DE/tasks.yml.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * A file that does not follow the language. Lives directly in the plugin
     * folder, not in any {@code lang/} folder.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /**
     * Read once per plugin and remembered.
     */
    public static String language(Plugin plugin) {
        // computeIfAbsent keyed on the plugin name makes the first call read, and possibly create,
        // config.yml; later calls return the cached code, so an edited setting is not picked up
        // while this class stays loaded.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File datei = new File(plugin.getDataFolder(), TOGGLE);
        // config.yml is only created when missing; an existing file is read as it is and never
        // rewritten here.
        if (!datei.exists()) {
            plugin.getDataFolder().mkdirs();
            // Carry over a language set in the older settings.yml.
            String alte = alteSprache(plugin);
            // A packaged config.yml wins over the built-in text; in both branches the language
            // line is then patched if an old setting was found.
            if (plugin.getResource(TOGGLE) != null) {
                plugin.saveResource(TOGGLE, false);
                if (alte != null) {
                    setzeSprache(plugin, datei, alte);
                }
            } else {
                // No packaged config.yml: write the default toggle.
                schreibeStandardToggle(plugin, datei);
                if (alte != null) {
                    setzeSprache(plugin, datei, alte);
                }
            }
        }
        String wert = YamlConfiguration.loadConfiguration(datei).getString("language", DEFAULT_LANGUAGE);
        // Blank values fall back to EN; otherwise the value is trimmed and upper-cased with
        // Locale.ROOT, so ' de ' becomes DE and matches the lang/DE folder.
        return wert == null || wert.isBlank() ? DEFAULT_LANGUAGE : wert.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * The language from the older settings.yml, if it is there. {@code EN} is
     * the default and returns {@code null}.
     */
    private static String alteSprache(Plugin plugin) {
        File alt = new File(plugin.getDataFolder(), "settings.yml");
        if (!alt.isFile()) {
            return null;
        }
        String wert = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (wert == null || wert.isBlank()) {
            return null;
        }
        String alteSprache = wert.trim().toUpperCase(Locale.ROOT);
        // EN counts as nothing to carry over, since the freshly written file already says EN: 'en'
        // becomes EN and yields null, 'fr' becomes FR and is returned.
        return alteSprache.equals(DEFAULT_LANGUAGE) ? null : alteSprache;
    }

    /**
     * Replaces the default language in the written file as text, so its
     * comments are kept.
     */
    private static void setzeSprache(Plugin plugin, File datei, String sprache) {
        try {
            String inhalt = Files.readString(datei.toPath(), StandardCharsets.UTF_8);
            // A plain text replace leaves the file's comments and layout exactly as written
            // instead of a YAML round trip; it only changes anything if the file holds the exact
            // text language: EN.
            Files.writeString(datei.toPath(),
                    inhalt.replace("language: " + DEFAULT_LANGUAGE, "language: " + sprache),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + sprache + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + sprache + " in config.yml yourself.");
        }
    }

    /**
     * Used only when the plugin ships no config.yml; writes the fixed text below, whose language
     * key is EN, so a following setzeSprache call can patch it.
     */
    private static void schreibeStandardToggle(Plugin plugin, File datei) {
        final String standard = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            // On failure the file stays missing, so the load in liesSprache finds no language key
            // and falls back to EN.
            Files.writeString(datei.toPath(), standard, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    /** Sections written by the buyer - we add nothing there. */
    private String[] eigeneAbschnitte = {};

    /**
     * Like {@link #load(boolean)}, but adds nothing to the given sections once
     * they hold something.
     */
    public ConfigFile load(boolean ergaenze, String... eigene) {
        // Null means no owned sections; the array is stored on this object and so also applies to
        // later plain load(boolean) calls.
        this.eigeneAbschnitte = eigene == null ? new String[0] : eigene;
        return load(ergaenze);
    }

    /** Does {@code pfad} belong to one of the buyer-owned sections? */
    private static boolean gehoertDemKaeufer(String pfad, Set<String> eigene) {
        for (String weg : eigene) {
            // Matches the section itself or anything below it: with eigene {rewards}, rewards and
            // rewards.daily.item match, while rewardsExtra does not, because of the added dot.
            if (pfad.equals(weg) || pfad.startsWith(weg + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Files that new options were already added to, per plugin. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    private boolean istBelegt(String abschnitt) {
        if (!config.contains(abschnitt)) {
            return false;
        }
        ConfigurationSection bereich = config.getConfigurationSection(abschnitt);
        // A path counts as filled when it exists and is either a plain value or a section with at
        // least one key; an empty section such as rewards: {} counts as unfilled, so defaults may
        // still be added into it.
        return bereich == null || !bereich.getKeys(false).isEmpty();
    }

    /**
     * Which buyer-owned sections are really filled. Recomputed on each call.
     */
    private Set<String> vorhandeneEigeneAbschnitte() {
        // Recomputed from the live config, so keys an earlier ergaenzeAus pass added count in the
        // next pass.
        Set<String> belegt = new HashSet<>();
        for (String weg : eigeneAbschnitte) {
            if (istBelegt(weg)) {
                belegt.add(weg);
            }
        }
        return belegt;
    }

    /** @param ergaenze whether new defaults are added */
    public ConfigFile load(boolean ergaenze) {
        // The leftover root file is moved first so that, for EN, the moved file already exists
        // below and is not overwritten by the packaged copy.
        holeAlteDatei();
        // Only a missing file gets a copy; an existing file is never replaced. With no packaged
        // source nothing is written and the config stays empty.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String quelle = quelle();
            if (quelle != null) {
                schreibe(quelle);
            }
        }
        // A fresh YamlConfiguration on each load, so a reload drops values from the previous one.
        config = new YamlConfiguration();
        try {
            // isFile guards the case where no file could be created; loading is skipped without an
            // error and the config stays empty.
            if (file.isFile()) {
                config.load(file);
            }
        } catch (InvalidConfigurationException e) {
            // A broken file must not be overwritten with defaults.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            // Hold the packaged defaults in memory so the plugin can start - but nothing will be written.
            String quelle = quelle();
            // The packaged defaults go into memory only, so the plugin has values to run with
            // while the broken file on disk stays as it is.
            if (quelle != null) {
                try (var defaults = plugin.getResource(quelle)) {
                    if (defaults != null) {
                        config.load(new InputStreamReader(defaults, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignore) {
                    // Defaults unreadable as well - the config stays empty.
                }
            }
        } catch (IOException e) {
            // An unreadable file is treated like a broken one: nothing will be added to it or
            // saved over it.
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }
        // Defaults are never merged into a config that did not load from disk, since save would
        // then write them over the user's file.
        if (ergaenze && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /**
     * Where the content comes from: the language shipped for this plugin, else
     * English, else the location outside {@code lang/}.
     */
    private String quelle() {
        // With language DE and path tasks.yml the order is lang/DE/tasks.yml if packaged, else
        // lang/EN/tasks.yml with a warning, else tasks.yml from the jar root, else null.
        if (plugin.getResource(realPath) != null) {
            return realPath;
        }
        String englisch = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // The inequality check keeps EN itself from being reported as a missing translation.
        if (!realPath.equals(englisch) && plugin.getResource(englisch) != null) {
            String schluessel = plugin.getName() + "/" + language(plugin);
            // Set.add returns false for a key already seen, so the warning appears once per plugin
            // and language.
            if (gewarnt.add(schluessel)) {
                plugin.getLogger().warning("No " + language(plugin)
                        + " translation shipped with this plugin - using English. Set language: "
                        + DEFAULT_LANGUAGE + " in config.yml to silence this.");
            }
            return englisch;
        }
        return plugin.getResource(path) != null ? path : null;
    }

    /** Copies the packaged file as it is. */
    private void schreibe(String quelle) {
        // saveResource writes to the resource's own path, which only fits when the source is
        // realPath; a fallback source is copied by stream to realPath instead.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (var eingabe = plugin.getResource(quelle)) {
            if (eingabe != null) {
                Files.copy(eingabe, file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Adds only what is missing, from the shipped copy and from the English
     * one, and saves at most once per file.
     */
    private void ergaenze() {
        // The shipped source fills gaps first; English then fills what a translation lacks, such
        // as an option added only to lang/EN. When quelle already returns the English file, the
        // second pass is skipped.
        boolean geaendert = ergaenzeAus(quelle());
        String englisch = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        if (!englisch.equals(quelle())) {
            geaendert |= ergaenzeAus(englisch);
        }
        // The key is marked on every call, changed or not, and saving happens only if options were
        // added on the first call for this plugin and file; options added on a later load stay in
        // memory only.
        boolean erstesMal = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (geaendert && erstesMal) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) {
            return false;
        }
        // A missing resource means there is nothing to add from this source.
        InputStream ressource = plugin.getResource(quelle);
        if (ressource == null) {
            return false;
        }
        YamlConfiguration standard = YamlConfiguration.loadConfiguration(
                new InputStreamReader(ressource, StandardCharsets.UTF_8));
        // Taken once per source, before this pass adds anything.
        Set<String> eigene = vorhandeneEigeneAbschnitte();
        boolean geaendert = false;
        for (String pfad : standard.getKeys(true)) {
            // getKeys(true) lists every nested path, sections included; sections are skipped
            // because setting a leaf creates its parents, and existing user values are never
            // overwritten. Example: default a.b.c is added only when config lacks a.b.c, even if
            // a.b exists.
            if (standard.isConfigurationSection(pfad) || config.contains(pfad)) {
                continue;
            }
            if (gehoertDemKaeufer(pfad, eigene)) {
                // Filled buyer-owned section - left untouched.
                continue;
            }
            config.set(pfad, standard.get(pfad));
            // Comments are copied along with the value, so a new option arrives with its
            // explanation when the file is saved.
            config.setComments(pfad, standard.getComments(pfad));
            geaendert = true;
        }
        return geaendert;
    }

    /**
     * Moves a file still lying in the plugin folder root into
     * {@code lang/EN/}.
     */
    private void holeAlteDatei() {
        // A shared file already lives at the root, so realPath equals path and there is nothing to
        // move.
        if (realPath.equals(path)) {
            return;
        }
        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) {
            return;
        }
        // The target is always the EN folder, whatever language is active; with another language,
        // load then creates realPath fresh from the packaged copy.
        File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        // When an EN copy already exists, the root file is left in place and reported once per
        // plugin and path, since it is no longer read.
        if (neu.exists()) {
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. "
                        + "Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            neu.getParentFile().mkdirs();
            // ATOMIC_MOVE either moves the whole file or throws, for example when the file system
            // cannot move atomically; on failure the root file stays and load starts from the
            // packaged defaults.
            Files.move(alt.toPath(), neu.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                    + " - that is where anything with text in it lives now.");
            // The moved file lands in the EN folder; another language gets a fresh file.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin)
                        + ", so " + realPath + " was created fresh from the plugin. "
                        + "Anything you had changed is kept in lang/" + DEFAULT_LANGUAGE + "/" + path
                        + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // Guards against use before load; the message names the file so the missing load call can
        // be traced.
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    public void save() {
        // Refusing here also covers the save inside ergaenze and any caller's save, so a file that
        // failed to parse or read is never replaced.
        if (kaputt) {
            // The file on disk has a YAML error; writing would replace it.
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            // Parent folders are recreated in case they were removed after load.
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /**
     * The path as a caller knows it - independent of any language folder.
     * For paths relative to the data folder use {@link #realPath()}.
     */
    public String path() {
        return path;
    }

    /** Physical location, including the language folder. */
    public String realPath() {
        return realPath;
    }
}
