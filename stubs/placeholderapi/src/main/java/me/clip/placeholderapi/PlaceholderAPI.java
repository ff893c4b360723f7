// Stand-in for PlaceholderAPI's static entry point: a registry of expansions by identifier and
// replacement of %identifier_params% with what the registered expansion answers.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /**
     * Replaces each %identifier_params% (identifier = text before the first '_', case-insensitive)
     * with the registered expansion's onRequest answer. Unknown identifiers and null answers stay as
     * they are.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf('%', i);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) { out.append(text, i, text.length()); break; }
            out.append(text, i, start);
            String body = text.substring(start + 1, end);
            int us = body.indexOf('_');
            String value = null;
            if (us > 0) {
                PlaceholderExpansion e = EXPANSIONS.get(body.substring(0, us).toLowerCase(Locale.ROOT));
                if (e != null) value = e.onRequest(player, body.substring(us + 1));
            }
            if (value != null) {
                out.append(value);
                i = end + 1;
            } else {
                out.append('%').append(body); // the closing '%' may open the next placeholder
                i = end;
            }
        }
        return out.toString();
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    /** Records the expansion, replacing another with the same identifier; false if invalid or already in. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isEmpty() || id.indexOf('%') >= 0 || id.indexOf('_') >= 0) return false;
        return EXPANSIONS.put(id.toLowerCase(Locale.ROOT), expansion) != expansion;
    }

    static void unregisterAll() {
        EXPANSIONS.clear();
    }
}
