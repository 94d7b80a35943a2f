// Jobs 11-16, 18 and 19 of JOBS.md: rejoin and restart, aliases, PlaceholderAPI, TAB, skins, sounds, reload, warnings.
package net.beltaza.hide;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.beltaza.hide.standin.StandInServer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Harness.Stop stops the last started server after each test. The per-test dir field lets
 * settings() write into the folder that Harness.start then uses.
 */
@ExtendWith(Harness.Stop.class)
class HookJobsTest {

    /**
     * Base settings for alias mode. Indented lines appended to it stay inside the names section.
     */
    static final String ALIAS = "names:\n  mode: alias\n";

    @TempDir
    Path dir;

    /**
     * An empty plugin that claims /hide before SKHide loads in the warnings test.
     */
    public static class Other extends JavaPlugin {}

    /**
     * Writes settings.yml, which the next start, restart or reload reads.
     */
    void settings(String text) {
        Harness.write(dir.resolve("plugins/SKHide/lang/EN/settings.yml"), text);
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so a part at the very end still counts. For
     * example, "ab" split on "b" gives ["a", ""], which is one occurrence.
     */
    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void keptAcrossRejoinAndRestart() {
        Harness h = Harness.start(dir, ALIAS);
        // "tick 10" lets the team change settle before the alias and previous team are read.
        h.run("team add red", "join Steve", "op Steve", "team join red Steve", "as Steve hide", "tick 10");
        String alias = h.hidden("Steve").alias;
        h.await(() -> h.file("data.yml").contains("prev-team: red"));
        assertTrue(h.file("data.yml").contains("alias: " + alias));
        h.run("quit Steve", "join Steve");
        assertEquals(alias, h.hidden("Steve").alias);
        assertEquals("red", h.hidden("Steve").prevTeam);
        // The restarted server needs Steve made op again before he joins, or he would lose the
        // right to stay hidden.
        Harness r = h.restart();
        r.run("op Steve", "join Steve");
        assertEquals(alias, r.hidden("Steve").alias);
        assertEquals("red", r.hidden("Steve").prevTeam);
        assertEquals("§7" + alias + "§r", r.player("Steve").getDisplayName());
        // Steve rejoins without op, so he is shown again, told why, and the row is saved as not
        // hidden.
        r.run("quit Steve", "deop Steve", "join Steve");
        assertNull(r.hidden("Steve"));
        assertEquals("Steve", r.player("Steve").getDisplayName());
        assertTrue(r.out().contains("[to Steve] §8[§7Hide§8] §7§7You are shown again - you may no longer hide."));
        r.await(() -> r.file("data.yml").contains("hidden: 'false'"));
        // Six alias digits and new-name-on-join, so a hidden player gets a fresh alias on each
        // join.
        settings(ALIAS + "  alias-digits: 6\n  new-name-on-join: true\n");
        Harness n = r.restart();
        n.run("op Steve", "join Steve", "as Steve hide");
        String first = n.hidden("Steve").alias;
        n.await(() -> n.file("data.yml").contains(first));
        n.run("quit Steve", "join Steve");
        assertNotNull(n.hidden("Steve"));
        assertNotEquals(first, n.hidden("Steve").alias);
    }

    @Test
    void aliasesAndClashes() {
        Harness h = Harness.start(dir, ALIAS + "  aliases: [Fox, Owl]\n");
        // Fox is an online player's name, so Steve gets Owl. Alex finds both plain aliases taken
        // and gets one with three digits.
        h.run("join Fox", "join Steve", "join Alex", "op Steve", "op Alex", "as Steve hide", "as Alex hide");
        assertEquals("Owl", h.hidden("Steve").alias);
        String alex = h.hidden("Alex").alias;
        assertTrue(alex.matches("(Fox|Owl)\\d{3}"), alex);
        // When a player called Owl joins, Steve's alias is taken, so he gets a new numbered alias
        // and is told.
        h.run("join Owl");
        String steve = h.hidden("Steve").alias;
        assertTrue(steve.matches("(Fox|Owl)\\d{3}") && !steve.equals(alex), steve);
        assertTrue(h.out().contains("[to Steve] §8[§7Hide§8] §7§7Your alias was taken by a joining player"
            + " - you are now §7" + steve + "§r§7."));
        assertEquals("§7" + steve + "§r", h.player("Steve").getDisplayName());
        // After a reload with only Fox and two digits, a reroll gives Fox and two digits, for
        // example Fox42.
        settings(ALIAS + "  aliases: [Fox]\n  alias-digits: 2\n");
        h.run("hide reload", "as Alex hide reroll");
        assertTrue(h.hidden("Alex").alias.matches("Fox\\d{2}"), h.hidden("Alex").alias);
    }

    @Test
    void placeholderApi() {
        // PlaceholderAPI is built in, so the plugin hooks it. The same placeholders are parsed
        // before and after hiding.
        Harness h = Harness.start(dir, "", "PlaceholderAPI");
        String parse = "papi parse Steve %skhide_name% %skhide_hidden% %skhide_count%";
        h.run("join Steve", "op Steve", parse, "as Steve hide", parse);
        assertTrue(h.out().contains("[INFO] [SKHide] PlaceholderAPI hooked: %skhide_...% is available."));
        assertTrue(h.out().contains("[to CONSOLE] Steve false 0"));
        // While hidden, the name placeholder gives the shown name with §r, the hidden flag is true
        // and the count is 1.
        assertTrue(h.out().contains("[to CONSOLE] " + h.hidden("Steve").shown + "§r true 1"));
    }

    @Test
    void tab() {
        // With TAB built in, name tags and the list name are set through TAB, so no sk_hide team
        // is created on the main scoreboard.
        Harness h = Harness.start(dir, "", "TAB");
        h.run("join Steve", "op Steve", "as Steve hide", "tick 10", "players");
        assertTrue(h.out().contains(
            "[INFO] [SKHide] TAB 5.0.0 found: name tags hidden through TAB, tab list set through TAB."));
        assertTrue(h.out().contains(" list=Steve team=- tab-tag=hidden tab-name=" + h.hidden("Steve").raw + " "));
        assertNull(h.server.getScoreboardManager().getMainScoreboard().getTeam("sk_hide"));
        h.run("as Steve hide", "tick 10", "players");
        assertTrue(h.out().contains("[player] Steve display=Steve list=Steve team=- tab-tag=shown tab-name=- "));
    }

    @Test
    void skinCommands() {
        // The hide commands include one with a leading slash and one unknown command, which only
        // logs a warning. The show command runs when Steve is shown again.
        Harness h = Harness.start(dir, "skin:\n  enabled: true\n  only-with-plugin: ''\n"
            + "  hide-commands: ['/hide who %player%', '/nosuch %player%']\n  show-commands: ['hide who %player%']\n");
        h.run("join Steve", "op Steve", "as Steve hide");
        assertTrue(h.out().contains("§8is §fSteve §8(" + Player.offlineId("Steve") + ") {click: /hide who Steve}"));
        assertTrue(h.out().contains("[WARNING] [SKHide] Skin command '/nosuch Steve' was not recognised."));
        h.run("as Steve hide");
        assertTrue(h.out().contains("[to CONSOLE] §8[§7Hide§8] §7§7Nobody hidden matches Steve."));
        // This file leaves out only-with-plugin: '', so the packaged value applies. After the
        // reload, hiding succeeds and no skin command warning appears.
        settings("skin:\n  enabled: true\n  hide-commands: ['nosuch %player%']\n");
        h.server.clearOutput();
        h.run("hide reload", "as Steve hide");
        assertNotNull(h.hidden("Steve"));
        assertFalse(h.out().contains("Skin command"));
    }

    @Test
    void sounds() {
        // toggle-off is blank, so showing plays nothing. The console's hide plays nothing to
        // Steve. Only the first hide and the two refusals play a sound.
        Harness h = Harness.start(dir, "sounds:\n  toggle-on: ui.button.click\n  toggle-off: ''\n");
        h.run("join Steve", "op Steve", "as Steve hide", "as Steve hide on", "as Steve hide", "hide", "deop Steve",
            "as Steve hide");
        assertEquals(List.of("ui.button.click", "entity.villager.no", "entity.villager.no"),
            h.player("Steve").sounds());
    }

    @Test
    void disableAndEnableWithPlayersOnline() {
        // A server reload disables and re-enables the plugin while Steve is online and hidden.
        Harness h = Harness.start(dir, ALIAS + "show:\n  nametag: text\n");
        h.run("team add red", "join Steve", "op Steve", "team join red Steve", "as Steve hide", "tick 10", "players",
            "entities");
        String alias = h.hidden("Steve").alias;
        assertTrue(h.out().contains("team=sk_hide") && h.out().contains("[entity] text=§7" + alias));
        h.server.clearOutput();
        // The lines are sent without ticks, so the checks see the state right after disabling: the
        // real name, team red, no display, and the row still stored.
        for (String line : List.of("reload", "players", "entities")) h.server.line(line);
        assertTrue(h.out().contains("[player] Steve display=Steve list=Steve team=red "));
        assertFalse(h.out().contains("[entity]"));
        assertTrue(h.file("data.yml").contains("alias: " + alias) && h.file("data.yml").contains("prev-team: red"));
        // After enabling, the hidden state is applied again on later ticks.
        h.await(() -> h.player("Steve").getDisplayName().equals("§7" + alias + "§r"));
        h.run("tick 10", "players", "entities");
        assertTrue(h.out().contains("list=§7" + alias + " team=sk_hide"));
        assertTrue(h.out().contains("[entity] text=§7" + alias));
    }

    @Test
    void warnings() {
        // The server is started directly so that Other can claim /hide before SKHide loads and
        // SKHide still answers to skhide.
        StandInServer s = StandInServer.start(dir.toFile());
        s.load("name: Other\nmain: " + Other.class.getName() + "\nversion: 1\ncommands:\n  hide: {}\n",
            getClass().getClassLoader());
        s.loadFromClasspath();
        for (String line : List.of("team add blue", "join Steve", "op Steve", "as Steve skhide")) s.line(line);
        s.tick(12);
        // The display name and team are changed four times, but each warning must be logged only
        // once.
        for (int i = 0; i < 4; i++) {
            s.player("Steve").setDisplayName("[VIP] Steve");
            s.line("team join blue Steve");
            s.tick(10);
        }
        // The output is collected before the server is stopped.
        String out = String.join("\n", s.output());
        s.stop();
        assertEquals(1, count(out, "[WARNING] [SKHide] /hide belongs to Other on this server"));
        assertEquals(1, count(out, "[WARNING] [SKHide] Another plugin keeps changing the display name of Steve"));
        assertEquals(1, count(out, "[WARNING] [SKHide] Steve keeps being moved out of the hide team into team 'blue'"));
    }
}
