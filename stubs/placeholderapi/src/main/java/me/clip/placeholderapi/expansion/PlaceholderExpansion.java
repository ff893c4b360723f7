// Stand-in for PlaceholderAPI's PlaceholderExpansion base class.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion should be kept across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    /** Answer for %identifier_params%; null leaves the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        return player != null && player.isOnline() ? onPlaceholderRequest(player.getPlayer(), params) : null;
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
