/*
 * Test set-up: the stand-in server started in a temporary folder, SKHide loaded from the class path
 * through its plugin.yml, console lines typed, ticks run, and what came out read back.
 */
package net.beltaza.hide;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.beltaza.hide.standin.StandInServer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

final class Harness {

    /** The server of the running test. */
    private static StandInServer last;

    final Path dir;
    final StandInServer server;
    final HidePlugin plugin;

    private Harness(Path dir, String... builtIns) {
        this.dir = dir;
        this.server = StandInServer.start(dir.toFile(), builtIns);
        last = server;
        this.plugin = (HidePlugin) server.loadFromClasspath();
    }

    /** Stops the test's server, so its storage thread is done before the temporary folder goes. */
    static final class Stop implements AfterEachCallback {
        @Override
        public void afterEach(ExtensionContext context) {
            if (last != null) last.stop();
        }
    }

    /** Starts with {@code settings} (YAML) as settings.yml, missing options from the packaged file; null keeps the packaged one. */
    static Harness start(Path dir, String settings, String... builtIns) {
        if (settings != null) write(dir.resolve("plugins/SKHide/lang/EN/settings.yml"), settings);
        return new Harness(dir, builtIns);
    }

    /** The same server folder started again, as after a restart. */
    Harness restart(String... builtIns) {
        server.stop();
        return new Harness(dir, builtIns);
    }

    /** Types each console line with a tick after it, then lets queued tasks run. */
    Harness run(String... lines) {
        for (String line : lines) {
            server.line(line);
            server.tick(1);
        }
        server.tick(2);
        return this;
    }

    /** Everything printed since the last clear. */
    String out() {
        return String.join("\n", server.output());
    }

    Player player(String name) {
        return server.player(name);
    }

    HidePlugin.Hidden hidden(String name) {
        return plugin.hidden(Player.offlineId(name));
    }

    /** Ticks until the condition holds, for work that passes the storage thread; fails after five seconds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            server.tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A file of the plugin folder, "" when it is missing. */
    String file(String path) {
        Path file = dir.resolve("plugins/SKHide/" + path);
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
