/*
 * Builds the names that hidden players show instead of their own and swaps names inside chat-style
 * text. random draws from the same character set that rewrite treats as word characters. alias
 * picks a pool name that is not in a lowercase taken set and appends random digits when needed.
 * rewrite walks legacy § colour codes so that the colour active before a replaced name is restored
 * after it.
 */
package net.beltaza.hide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Produces the names other players see and rewrites names in messages.
 */
final class Names {

    /**
     * All 63 characters pass word(), so a random name is always matched as a single word by
     * rewrite.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";

    private Names() {
    }

    /** A random name of the given length, at least one character long. */
    static String random(int length) {
        // A length of zero or less still gives one character.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        StringBuilder name = new StringBuilder(Math.max(1, length));
        for (int i = 0; i < Math.max(1, length); i++) {
            name.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return name.toString();
    }

    /**
     * An alias from the pool that is not taken yet.<br>
     * With {@code digits} 0 it falls back to appended digits when the pool has run dry, so the
     * name stays unique even with more hidden players than pool entries.
     */
    static String alias(List<String> pool, int digits, Set<String> taken) {
        // taken must hold lowercase names. When digits is above 0 the whole pool stays usable,
        // because the suffix decides uniqueness.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<String> usable = new ArrayList<>();
        for (String name : pool) {
            if (digits > 0 || !taken.contains(name.toLowerCase(Locale.ROOT))) {
                usable.add(name);
            }
        }
        // When every pool name is taken, or the pool is empty, the whole pool (or "Hidden") is
        // used with at least 3 digits. For example, pool [Bob], taken {bob} and digits 0 give Bob
        // plus three random digits, such as Bob482.
        if (usable.isEmpty()) {
            usable.addAll(pool.isEmpty() ? List.of("Hidden") : pool);
            digits = Math.max(3, digits);   // players sharing one pool name need unique numbers
        }
        // Up to 50 random draws; the same base may be drawn again.
        for (int attempt = 0; attempt < 50; attempt++) {
            String base = usable.get(random.nextInt(usable.size()));
            String candidate = digits == 0 ? base : trimTo16(base, digits) + digits(digits, random);
            if (!taken.contains(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
        // no free name found - fall back to 'Hidden' with six random digits
        return trimTo16("Hidden", 6) + digits(6, random);
    }

    /**
     * Shortens the base so that base plus digits fits in 16 characters. For example, a
     * 17-character alias with 3 digits keeps its first 13 characters.
     */
    private static String trimTo16(String base, int digits) {
        int max = 16 - digits;
        return base.length() > max ? base.substring(0, max) : base;
    }

    /**
     * Each character is a uniform random digit from 0 to 9.
     */
    private static String digits(int count, ThreadLocalRandom random) {
        StringBuilder digits = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            digits.append((char) ('0' + random.nextInt(10)));
        }
        return digits.toString();
    }

    /**
     * Replaces every word that appears in {@code replacements} (lowercase key, display value) with
     * its replacement. Returns the input unchanged - same reference - when nothing matched, so the
     * caller can skip building a new component for the common case.
     */
    static String rewrite(String message, Map<String, String> replacements) {
        if (message == null || message.isEmpty() || replacements.isEmpty()) {
            return message;
        }
        // 32 extra characters leave room for the reset and colour codes added after each
        // replacement.
        StringBuilder out = new StringBuilder(message.length() + 32);
        boolean changed = false;
        String color = "";      // the active legacy colour, restored behind each replaced name
        int i = 0;
        int n = message.length();
        while (i < n) {
            char c = message.charAt(i);
            // A § at the very end has no code and falls through to be copied as a plain character.
            if (c == '\u00A7' && i + 1 < n) {
                char code = Character.toLowerCase(message.charAt(i + 1));
                // A hex colour takes all 14 characters and becomes the whole active colour.
                if (code == 'x' && i + 14 <= n) {           // §x§r§r§g§g§b§b hex colour
                    color = message.substring(i, i + 14);
                    out.append(color);
                    i += 14;
                    continue;
                }
                // A colour code replaces the active colour and its formats, r clears it, and k to
                // o add a format on top. Other codes are copied without changing the colour.
                if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                    color = "\u00A7" + code;
                } else if (code == 'r') {
                    color = "";
                } else if (code >= 'k' && code <= 'o') {
                    color = color + "\u00A7" + code;
                }
                out.append(c).append(message.charAt(i + 1));
                i += 2;
                continue;
            }
            // A word is the longest run of letters, digits and _; in "Steve's" the word is
            // "Steve".
            if (word(c)) {
                int start = i;
                while (i < n && word(message.charAt(i))) {
                    i++;
                }
                String word = message.substring(start, i);
                String replacement = replacements.get(word.toLowerCase(Locale.ROOT));
                if (replacement != null) {
                    // reset the name's formatting, then bring back the colour active before it
                    out.append(replacement).append("\u00A7r").append(color);
                    changed = true;
                } else {
                    out.append(word);
                }
                continue;
            }
            out.append(c);
            i++;
        }
        // Returning the original reference lets callers detect that nothing matched with an
        // identity check.
        return changed ? out.toString() : message;
    }

    private static boolean word(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /** Lowercased copy for case-insensitive matching. */
    static Set<String> lower(Collection<String> names) {
        // Nulls are skipped, and names that differ only in case collapse into one entry.
        Set<String> out = new HashSet<>();
        for (String name : names) {
            if (name != null) {
                out.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }
}
