/*
 * Saves each player's hide switch, alias and previous team as a small string map in the hide
 * namespace, one row per UUID. Every asynchronous read and write is queued on one single-thread
 * executor, so they run in the order they were submitted: a read queued after a write for the same
 * player sees that write. readNow is the blocking form, called directly where waiting is
 * acceptable. shutdown stops the queue, waits for it, then flushes and closes the storage.
 */
package net.beltaza.hide;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.hide.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Off-thread persistence for the "this player opted to hide" switch.
 *
 * <p>Backed by {@link Storage}. Reads and writes run on a dedicated writer thread, so a slow
 * storage round-trip never stalls a server thread.
 */
final class HideStore {

    /** Namespace under which every row is written. */
    private static final String NS = "hide";

    private final Plugin plugin;
    private final Storage storage;

    /** The stored switch, alias and previous team of one player. */
    record Row(boolean hidden, String alias, String prevTeam) {
        static final Row NONE = new Row(false, "", "");
    }

    /** Single worker thread for all reads and writes. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKHide-Save"));

    HideStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Read a row on the calling thread.
     *
     * <p>Returns {@code null} when there is no row or the read fails.
     */
    Row readNow(UUID id) {
        try {
            Map<String, String> entry = storage.read(NS, id.toString());
            // No row gives null, which is different from a row whose hidden flag is false.
            if (entry.isEmpty()) return null;
            // Missing keys fall back to not hidden, an empty alias and an empty team; any text
            // other than "true" parses as false.
            return new Row(
                Boolean.parseBoolean(entry.getOrDefault("hidden", "false")),
                entry.getOrDefault("alias", ""),
                entry.getOrDefault("prev-team", ""));
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not read the hide switch of " + id, ex);
            return null;
        }
    }

    /** Read on the writer thread and hand the row to the consumer there. */
    void read(UUID id, Consumer<Row> onDone) {
        // The consumer runs on the writer thread, so callers must hop to the right thread
        // themselves, as HidePlugin does with Scheduler.atEntity.
        writer.execute(() -> onDone.accept(readNow(id)));
    }

    /** Fire-and-forget write, flushed right after it. */
    void write(UUID id, String name, Row row) {
        // Built on the caller's thread before queuing, so the values are fixed at call time; null
        // alias or team become "".
        final Map<String, String> entry = new LinkedHashMap<>();
        entry.put("hidden", String.valueOf(row.hidden()));
        entry.put("alias", row.alias() == null ? "" : row.alias());
        entry.put("prev-team", row.prevTeam() == null ? "" : row.prevTeam());
        entry.put("name", name);
        writer.execute(() -> {
            try {
                storage.write(NS, id.toString(), entry);
                // Flushed after every single write, so one task finished means one row saved.
                storage.flush();
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Could not save the hide switch of " + name, ex);
            }
        });
    }

    /** Drain the queue, flush and close. */
    void shutdown() {
        // New tasks are refused from here on, but the queued ones still run.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Saving the hide switches did not finish within 10s.");
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and still goes on to flush and close.
            Thread.currentThread().interrupt();
        }
        try {
            storage.flush();
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not flush the hide switches", ex);
        }
        storage.close();
    }
}
