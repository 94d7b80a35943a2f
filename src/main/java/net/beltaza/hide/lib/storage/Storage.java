/*
 * Rows of string values, grouped by namespace and key. Implementations may buffer writes until
 * flush.
 */
package net.beltaza.hide.lib.storage;

import java.util.Map;

/**
 * Small key-value persistence for the plugins of this family.
 */
public interface Storage {

    /** The row's values; empty when there is no row. */
    Map<String, String> read(String namespace, String key);

    /** Replaces the row with these values. */
    void write(String namespace, String key, Map<String, String> values);

    /** Writes changed rows out. */
    void flush();

    /** Flushes and lets go of the storage. */
    void close();
}
