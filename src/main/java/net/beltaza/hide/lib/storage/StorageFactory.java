/*
 * Builds the storage a plugin's settings ask for. The plainest form is a YAML file in the plugin's
 * data folder, named by storage.file, holding one section per namespace with one row per key.
 */
package net.beltaza.hide.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Creates a {@link Storage} from the {@code storage} section of the settings.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    /**
     * @param storage the {@code storage} section, or null for the defaults
     * @throws IllegalStateException when the storage file exists but cannot be read, so it is
     *                               never written over
     */
    public static Storage baue(Plugin plugin, ConfigurationSection storage) {
        String name = storage == null ? "data.yml" : storage.getString("file", "data.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), name));
    }

    /** Rows in one YAML file; every access is synchronized, as readers and the writer run on different threads. */
    private static final class YamlStorage implements Storage {

        private final File file;
        private final YamlConfiguration rows = new YamlConfiguration();
        private boolean changed;

        YamlStorage(File file) {
            this.file = file;
            try {
                if (file.isFile()) rows.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
            }
        }

        @Override
        public synchronized Map<String, String> read(String namespace, String key) {
            Map<String, String> values = new LinkedHashMap<>();
            ConfigurationSection row = rows.getConfigurationSection(namespace + "." + key);
            if (row != null) {
                for (String name : row.getKeys(false)) values.put(name, row.getString(name));
            }
            return values;
        }

        @Override
        public synchronized void write(String namespace, String key, Map<String, String> values) {
            String path = namespace + "." + key;
            rows.set(path, null);
            values.forEach((name, value) -> rows.set(path + "." + name, value));
            changed = true;
        }

        @Override
        public synchronized void flush() {
            if (!changed) return;
            try {
                rows.save(file);
                changed = false;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            flush();
        }
    }
}
