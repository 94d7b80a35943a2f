/* The rules and error paths the jobs rest on, grouped by the class that holds them. */
package net.beltaza.hide;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(Harness.Stop.class)
class RulesTest {

    @TempDir
    Path dir;

    @Nested
    class NamesRules {
        private final Map<String, String> steve = Map.of("steve", "§7Fox");

        @Test
        void rewriteBringsTheColourBackAfterTheName() {
            // Case is ignored, so Steve and STEVE both become Fox; after each alias a §r and the
            // codes active before the name (§e, then §c§l) follow, so the rest of the line keeps
            // its style.
            assertEquals("§eFox§r§e joined, §c§lFox§r§c§l!", Names.rewrite("§eSteve joined, §c§lSTEVE!", Map.of("steve", "Fox")));
            String hex = "§x§1§2§3§4§5§6";
            // The §x run with its six hex digits counts as one colour and is written again after
            // the alias's own §7Fox§r.
            assertEquals(hex + "§7Fox§r" + hex + " left", Names.rewrite(hex + "Steve left", steve));
        }

        @Test
        void rewriteGivesTheSameTextWhenNothingMatched() {
            // Steves and steve_2 only contain the name without being it, and the lone trailing §
            // must not break the scan.
            String message = "Steves and steve_2 said hi§";
            // assertSame, not assertEquals: with nothing replaced the very same String object has
            // to come back.
            assertSame(message, Names.rewrite(message, steve));
        }

        @Test
        void aliasUsesThePoolThenDigits() {
            // Taken names are given lower-case, so Fox is skipped for the next pool entry, Owl.
            assertEquals("Owl", Names.alias(List.of("Fox", "Owl"), 0, Set.of("fox")));
            // With the pool used up, the first entry gets three digits; passing 2 as the second
            // argument gives two digits even though Fox is free.
            assertTrue(Names.alias(List.of("Fox"), 0, Set.of("fox")).matches("Fox\\d{3}"));
            assertTrue(Names.alias(List.of("Fox"), 2, Set.of()).matches("Fox\\d{2}"));
            // An empty pool falls back to Hidden.
            assertTrue(Names.alias(List.of(), 0, Set.of()).matches("Hidden\\d{3}"));
        }
    }

    @Test
    void settingsFallBackAndClamp() {
        // Each value is invalid or out of range, to check the fallbacks, the clamps and the
        // warnings that are logged.
        Harness h = Harness.start(dir, """
            names: {mode: fancy, scramble-format: '&7x', alias-format: '%alias%', alias-digits: 9,
              aliases: [Fox, ' Owl ', bad name, abcdefghijklmnopq, '']}
            show: {nametag: glow, text-height: -1}
            """);
        Settings s = h.plugin.settings();
        assertEquals(Settings.Mode.SCRAMBLE, s.mode);
        assertEquals(Settings.Tag.HIDE, s.nametag);
        assertEquals("&7&k%random%", s.scrambleFormat);
        assertEquals("%alias%", s.aliasFormat);
        // ' Owl ' is trimmed; the name with a space, the 17-letter one and the empty one are
        // dropped; 9 digits clamp to 6 and a height of -1 to 0.
        assertEquals(List.of("Fox", "Owl"), s.aliases);
        assertEquals(6, s.aliasDigits);
        assertEquals(0.0, s.textHeight);
        String out = h.out();
        assertTrue(out.contains("names.mode 'fancy' is neither"));
        assertTrue(out.contains("names.scramble-format must contain %random%"));
        assertTrue(out.contains("'bad name' skipped") && out.contains("'abcdefghijklmnopq' skipped"));
    }

    @Test
    void storeRowsWithMissingKeys() {
        // Rows are keyed by offline-mode id: Steve has hidden as the string 'true' and no
        // prev-team, Alex has alias and team but no hidden key, and Bob has no row at all.
        Harness.write(dir.resolve("plugins/SKHide/data.yml"), "hide:\n"
            + "  " + org.bukkit.entity.Player.offlineId("Steve") + ": {hidden: 'true'}\n"
            + "  " + org.bukkit.entity.Player.offlineId("Alex") + ": {alias: Fox, prev-team: red}\n");
        Harness h = Harness.start(dir, "").run("op Steve", "op Alex", "join Steve", "join Alex", "join Bob");
        assertEquals("", h.hidden("Steve").prevTeam);
        assertNull(h.hidden("Alex"));
        assertNull(h.hidden("Bob"));
    }

    @Test
    void nameTagsKeepForeignTeamsAndOthersEntries() {
        // Zed is another entry in sk_hide; Steve is put in blue after hiding, and the ten ticks
        // let the plugin move him back into sk_hide while remembering blue.
        Harness h = Harness.start(dir, "").run("op Steve", "join Steve", "as Steve hide", "team add blue",
            "team join sk_hide Zed", "team join blue Steve", "tick 10");
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        assertEquals("sk_hide", main.getEntryTeam("Steve").getName());
        assertEquals("blue", h.hidden("Steve").prevTeam);
        h.run("as Steve hide off", "tick 10");
        assertEquals("blue", main.getEntryTeam("Steve").getName());
        assertTrue(main.getTeam("sk_hide").hasEntry("Zed"));
        // Hiding again, then removing blue before unhiding, leaves Steve in no team at all.
        h.run("as Steve hide", "tick 10");
        main.getTeam("blue").unregister();
        h.run("as Steve hide off", "tick 10");
        assertNull(main.getEntryTeam("Steve"));
    }

    @Test
    void applyLocalRestoresAnotherPluginsName() {
        Harness h = Harness.start(dir, "").run("op Steve", "join Steve", "as Steve hide");
        // Another plugin renames Steve while he is hidden; after ten ticks the hidden chat name is
        // back, and unhiding restores [VIP]Steve rather than the bare name.
        h.player("Steve").setDisplayName("[VIP]Steve");
        h.run("tick 10");
        assertEquals(h.hidden("Steve").chatName(), h.player("Steve").getDisplayName());
        h.run("as Steve hide off");
        assertEquals("[VIP]Steve", h.player("Steve").getDisplayName());
        assertEquals("Steve", h.player("Steve").getPlayerListName());
    }

    @Test
    void setOnAHiddenPlayerKeepsTheName() {
        Harness h = Harness.start(dir, "").run("op Steve", "join Steve", "as Steve hide");
        String shown = h.hidden("Steve").shown;
        // Clearing first leaves only this command's reply for the check; hiding an already hidden
        // player must keep his current alias.
        h.server.clearOutput();
        h.run("hide set Steve on");
        assertEquals(shown, h.hidden("Steve").shown);
        assertTrue(h.out().contains("[to CONSOLE] §8[§7Hide§8] §7§7Steve is hidden as " + shown));
    }
}
