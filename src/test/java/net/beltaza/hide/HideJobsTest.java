// Jobs 1 to 10 of JOBS.md, each driven through the stand-in server's console.
package net.beltaza.hide;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(Harness.Stop.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HideJobsTest {

    /**
     * The prefix every plugin message begins with. Messages add their own colour after it, which
     * is why expected texts such as P + "§7Nobody is hidden." contain §7 twice.
     */
    static final String P = "§8[§7Hide§8] §7";

    /**
     * Reads a resource packaged beside HidePlugin as UTF-8, so the copies written to the plugin
     * folder can be compared with it character for character.
     */
    static String res(String path) throws Exception {
        return new String(HidePlugin.class.getResourceAsStream(path).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void start(@TempDir Path dir, @TempDir Path bad) throws Exception {
        // Null settings keeps the packaged settings.yml, and "who" from the console needs no
        // player.
        Harness h = Harness.start(dir, null).run("hide who");
        // The first start copies both packaged files unchanged into plugins/SKHide.
        assertEquals(res("/config.yml"), h.file("config.yml"));
        assertEquals(res("/lang/EN/settings.yml"), h.file("lang/EN/settings.yml"));
        // A text with exactly one "Hide ready: " splits into two pieces, so 2 means the ready line
        // was logged once and not repeated.
        assertEquals(2, h.out().split("Hide ready: ").length);
        // The ready line must be immediately followed by the enabled line from Startup.melde,
        // which proves it is logged as the last step of enabling.
        assertTrue(h.out().contains("[INFO] [SKHide] Hide ready: scramble names, chat on, tab list on, name tag hidden "
            + "by the team 'sk_hide'.\n[INFO] [SKHide] SKHide " + h.plugin.getDescription().getVersion()
            + " is enabled."));
        assertTrue(h.out().contains("[to CONSOLE] " + P + "§7Nobody is hidden."));
        // The first server is stopped here because Harness.Stop only stops the most recently
        // started one.
        h.server.stop();
        // Unparseable YAML makes YamlStorage's constructor throw IllegalStateException instead of
        // starting with empty rows.
        Harness.write(bad.resolve("plugins/SKHide/data.yml"), "hide: [oops");
        h = Harness.start(bad, "");
        // The failed start is logged, the enabled line never appears and the plugin stays
        // disabled.
        assertTrue(h.out().contains("[SEVERE] [SKHide] Startup failed - check plugins/SKHide/settings.yml"));
        assertFalse(h.out().contains("is enabled."));
        assertFalse(h.plugin.isEnabled());
        // The broken data file is left byte for byte as it was, so a failed load never overwrites
        // stored rows.
        assertEquals("hide: [oops", h.file("data.yml"));
    }

    @Test
    void hideShowSelf(@TempDir Path dir) {
        // An empty settings file means every option comes from the packaged defaults.
        Harness h = Harness.start(dir, "");
        // In order: the console is refused because it is not a player, Alex is refused because he
        // is not op, Steve asks to show while not hidden, and then Steve hides.
        h.run("join Steve", "join Alex", "op Steve", "hide", "as Alex hide", "as Steve hide off", "as Steve hide");
        HidePlugin.Hidden s = h.hidden("Steve");
        Player p = h.player("Steve");
        assertTrue(s.shown.matches("§7§k\\w{5}"));
        assertEquals(s.shown + "§r", p.getDisplayName());
        assertEquals(s.shown, p.getPlayerListName());
        assertTrue(h.out().contains("[to CONSOLE] " + P + "§cOnly players can use /hide like this."));
        assertTrue(h.out().contains("[to Alex] " + P + "§cYou may not do that.\n[sound Alex] entity.villager.no"));
        assertNull(h.hidden("Alex"));
        assertTrue(h.out().contains("[to Steve] " + P + "§7You are not hidden.\n[sound Steve] entity.villager.no"));
        assertTrue(h.out().contains("[to Steve] " + P + "§7You are hidden as " + s.shown
            + "§r§7.\n[sound Steve] block.note_block.pling"));
        // Rows reach data.yml through the storage thread, so the test ticks until the file holds
        // the row. Values are written as quoted strings, hence 'true'.
        h.await(() -> h.file("data.yml").contains("hidden: 'true'"));
        // "on" while already hidden is refused with the deny sound, and "toggle" then shows Steve
        // again.
        h.run("as Steve hide on", "as Steve hide toggle");
        assertTrue(h.out().contains("[to Steve] " + P + "§7You are already hidden as " + s.shown
            + "§r§7.\n[sound Steve] entity.villager.no"));
        // Showing removes the hidden entry and gives back the real display and tab list names.
        assertNull(h.hidden("Steve"));
        assertEquals("Steve", p.getDisplayName());
        assertEquals("Steve", p.getPlayerListName());
        assertTrue(h.out().contains("[to Steve] " + P + "§7You are shown as Steve again.\n[sound Steve] "
            + "block.note_block.bass"));
        h.await(() -> h.file("data.yml").contains("hidden: 'false'"));
    }

    @Test
    void reroll(@TempDir Path dir) {
        // The first reroll comes before Steve is hidden and is refused. Only then does he hide.
        Harness h = Harness.start(dir, "").run("join Steve", "op Steve", "as Steve hide reroll", "as Steve hide");
        String old = h.hidden("Steve").shown;
        h.run("as Steve hide reroll");
        String now = h.hidden("Steve").shown;
        assertNotEquals(old, now);
        // After a reroll the display name follows the new shown name.
        assertEquals(now + "§r", h.player("Steve").getDisplayName());
        assertTrue(h.out().contains("[to Steve] " + P + "§7You are not hidden - use /hide first.\n[sound Steve] "
            + "entity.villager.no"));
        assertTrue(h.out().contains("[to Steve] " + P + "§7You are now shown as " + now
            + "§r§7.\n[sound Steve] block.note_block.pling"));
    }

    @Test
    void who(@TempDir Path dir) {
        // Alias mode with two aliases gives short names that can be looked up by name.
        Harness h = Harness.start(dir, "names:\n  mode: alias\n  aliases: [Fox, Owl]\n");
        // Bob is refused until he is given skhide.see, then sees an empty list, then sees the list
        // once Steve and Alex are hidden.
        h.run("join Steve", "join Alex", "join Bob", "op Steve", "op Alex", "as Bob hide who",
            "perm Bob skhide.see true", "as Bob hide who", "as Steve hide", "as Alex hide", "as Bob hide who");
        String a = h.hidden("Alex").alias, s = h.hidden("Steve").alias;
        // The alias is looked up in lower case to show that matching ignores case. Zed matches
        // nobody.
        h.run("as Bob hide who " + s.toLowerCase(), "as Bob hide who Zed");
        assertTrue(h.out().contains("[to Bob] " + P + "§cYou may not do that.\n[sound Bob] entity.villager.no\n"
            + "[to Bob] " + P + "§7Nobody is hidden."));
        // Each list line is clickable and runs /hide who with the real name. Its hover text shows
        // the real name and then the alias.
        assertTrue(h.out().contains("[to Bob] " + P + "§7Hidden players (2):\n[to Bob] §f" + P + a
            + "§f §8- §fAlex {click: /hide who Alex} {hover: §7Alex " + a + "}\n[to Bob] §f" + P + s
            + "§f §8- §fSteve {click: /hide who Steve} {hover: §7Steve " + s + "}"));
        // The detail line shows the real name and the offline UUID of Steve.
        assertTrue(h.out().contains("[to Bob] §f" + P + s + "§f §8is §fSteve §8(" + Player.offlineId("Steve")
            + ") {click: /hide who Steve}"));
        assertTrue(h.out().contains("[to Bob] " + P + "§7Nobody hidden matches Zed."));
    }

    @Test
    void setAnotherPlayer(@TempDir Path dir) {
        // The console may set another player's state, since set does not require a player sender.
        Harness h = Harness.start(dir, "").run("join Steve", "join Alex", "hide set Steve on");
        HidePlugin.Hidden s = h.hidden("Steve");
        assertEquals(s.shown + "§r", h.player("Steve").getDisplayName());
        assertTrue(h.out().contains("[to CONSOLE] " + P + "§7Steve is hidden as " + s.shown + "§r§7."));
        // "maybe" and a missing state both fall back to the usage line. Zed is not online, and
        // Alex lacks the right to set.
        h.run("hide set Steve off", "hide set Steve maybe", "hide set Steve", "hide set Zed on",
            "as Alex hide set Steve on");
        assertNull(h.hidden("Steve"));
        assertEquals("Steve", h.player("Steve").getDisplayName());
        assertTrue(h.out().contains("[to CONSOLE] " + P + "§7Steve is shown again."));
        // split takes a regex, so the '.' in "<on.off>" matches any character, for example '|'.
        // Three pieces means the usage line appeared exactly twice, once for "maybe" and once for
        // the missing state.
        assertEquals(3, h.out().split("§7Use /hide set <player> <on.off>").length);
        assertTrue(h.out().contains("[to CONSOLE] " + P + "§cZed is not online."));
        assertTrue(h.out().contains("[to Alex] " + P + "§cYou may not do that."));
    }

    @Test
    void reload(@TempDir Path dir) {
        Harness h = Harness.start(dir, "");
        h.run("join Steve", "join Alex", "op Steve", "op Alex", "as Steve hide", "as Alex hide");
        // The settings are rewritten on disk while the server runs, so only the reload can apply
        // them.
        Harness.write(dir.resolve("plugins/SKHide/lang/EN/settings.yml"),
            "names:\n  mode: alias\n  aliases: [Fox, Owl]\n");
        h.run("as Steve hide reload");
        Player s = h.player("Steve"), a = h.player("Alex");
        // A Set is used because either player may end up with either alias.
        assertEquals(Set.of("§7Fox§r", "§7Owl§r"), Set.of(s.getDisplayName(), a.getDisplayName()));
        assertEquals(h.hidden("Alex").shown, a.getPlayerListName());
        h.await(() -> h.file("data.yml").contains("alias: Fox") && h.file("data.yml").contains("alias: Owl"));
        assertTrue(h.out().contains("Hide ready: alias names"));
        assertTrue(h.out().contains("[to Steve] " + P + "§aSettings reloaded, 2 hidden."));
        // After switching back to scramble, players called Fox and Owl join without anyone's alias
        // counting as taken, because no aliases are in use any more.
        Harness.write(dir.resolve("plugins/SKHide/lang/EN/settings.yml"), "names:\n  mode: scramble\n");
        h.run("as Steve hide reload", "join Fox", "join Owl");
        assertFalse(h.out().contains("Your alias was taken"));
    }

    @Test
    void tabCompletion(@TempDir Path dir) {
        Harness h = Harness.start(dir, "");
        // Steve is op and Alex has only skhide.see. "hide r" keeps the subcommands starting with
        // r, "set" lists the players the sender can see, the state offers on/off, "who" offers
        // only hidden players, and Alex gets nothing after set.
        h.run("join Steve", "join Alex", "op Steve", "perm Alex skhide.see true", "as Steve hide",
            "complete Steve hide ", "complete Alex hide ", "complete Steve hide r", "complete Steve hide set ",
            "complete Steve hide set Steve ", "complete Alex hide who ", "complete Alex hide set ");
        // endsWith works because the completions are the last lines printed.
        assertTrue(h.out().endsWith("[complete] [on, off, reroll, who, set, reload]\n[complete] [who]\n"
            + "[complete] [reroll, reload]\n[complete] [Steve, Alex]\n[complete] [on, off]\n[complete] [Steve]\n"
            + "[complete] []"));
    }

    @Test
    void nameTagHiddenByTeam(@TempDir Path dir) {
        Harness h = Harness.start(dir, "");
        // "board Alex" gives Alex his own scoreboard, so hiding must place Steve into sk_hide on
        // that board as well as on the main one.
        h.run("join Steve", "join Alex", "op Steve", "team add red", "team join red Steve", "board Alex",
            "as Steve hide");
        Scoreboard main = h.player("Steve").getScoreboard(), own = h.player("Alex").getScoreboard();
        for (Scoreboard b : List.of(main, own)) {
            assertTrue(b.getTeam("sk_hide").hasEntry("Steve"));
            assertEquals(Team.OptionStatus.NEVER,
                b.getTeam("sk_hide").getOption(Team.Option.NAME_TAG_VISIBILITY));
        }
        // The team Steve was taken from is remembered in memory and in data.yml.
        assertEquals("red", h.hidden("Steve").prevTeam);
        h.await(() -> h.file("data.yml").contains("prev-team: red"));
        h.run("as Steve hide");
        // Showing puts Steve back into red on the main board only. The other board never had red,
        // so Steve is left in no team there.
        assertEquals("red", main.getEntryTeam("Steve").getName());
        assertNull(own.getEntryTeam("Steve"));
    }

    @Test
    void textOverTheHead(@TempDir Path dir) {
        // In text mode a text display floats above a hidden player's head.
        Harness h = Harness.start(dir, "show:\n  nametag: text\n");
        // Moving Steve to y 64 puts the display at 66.2, so it sits 2.2 above the feet. Sneaking
        // turns see-through off, and vanish hides the display from Alex too. When Alex rejoins
        // while Steve is vanished, the display is hidden from Alex again, so that line is printed
        // twice.
        h.run("join Steve", "join Alex", "op Steve", "op Alex", "as Steve hide", "entities", "move Steve 3 64 0",
            "sneak Steve on", "vanish Steve on", "tick 10", "entities", "quit Alex", "join Alex", "tick 10", "entities",
            "vanish Steve off", "tick 10", "entities");
        String e = "[entity] text=" + h.hidden("Steve").shown + " at=";
        assertTrue(h.out().contains(e + "0.0,66.2,0.0 see-through=true hidden-from=[Steve]"));
        String both = e + "3.0,66.2,0.0 see-through=false hidden-from=[Steve, Alex]";
        assertNotEquals(h.out().indexOf(both), h.out().lastIndexOf(both));
        assertTrue(h.out().endsWith(e + "3.0,66.2,0.0 see-through=false hidden-from=[Steve]"));
        // The output is cleared so the checks below see only the new lines.
        h.server.clearOutput();
        h.run("as Steve hide", "as Alex hide", "entities");
        assertTrue(h.out().contains("[entity] text=" + h.hidden("Alex").shown + " at=0.0,66.2,0.0"));
        // Two pieces means exactly one [entity] line. Steve's display is gone once he is shown and
        // only Alex's is left.
        assertEquals(2, h.out().split("\\[entity]").length);
        h.server.clearOutput();
        // The entities are listed before Steve hides again, so nothing is printed. Alex's display
        // went with him when he quit.
        h.run("quit Alex", "entities", "as Steve hide");
        assertFalse(h.out().contains("[entity]"));
        assertTrue(h.server.world().getEntities().stream().anyMatch(TextDisplay.class::isInstance));
        h.server.stop();
        // Stopping the server removes the text display that Steve's new hiding created.
        assertTrue(h.server.world().getEntities().stream().noneMatch(TextDisplay.class::isInstance));
    }

    @Test
    void leaksClosed(@TempDir Path dir) {
        Harness h = Harness.start(dir, "").run("join Steve", "join Alex", "op Steve", "as Steve hide");
        String s = h.hidden("Steve").shown;
        h.await(() -> h.file("data.yml").contains("hidden: 'true'"));
        // Steve rejoins while hidden. In scramble mode his rejoin name r is read again rather than
        // assumed to be s.
        h.run("quit Steve", "join Steve");
        String r = h.hidden("Steve").shown;
        // The join, quit and death messages must use the shown name. A hidden player's advancement
        // is not broadcast, while Alex's is.
        h.run("die Steve Alex", "advance Steve Stone Age", "advance Alex Stone Age");
        assertTrue(h.out().contains("[broadcast] §e" + s + "§r§e left the game"));
        assertTrue(h.out().contains("[broadcast] §e" + r + "§r§e joined the game"));
        assertTrue(h.out().contains("[broadcast] " + r + "§r was slain by Alex"));
        assertFalse(h.out().contains("Steve has made"));
        assertTrue(h.out().contains("[broadcast] Alex has made the advancement [Stone Age]"));
    }
}
