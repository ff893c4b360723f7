/*
 * Provides PlaceholderAPI placeholders of the form %beastlib_<params>%, filling author and version
 * from the plugin description.
 */
package me.meltalia.beastlib.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.meltalia.beastlib.BeastLib;
import me.meltalia.beastlib.utils.BUtils;

import org.bukkit.OfflinePlayer;

/**
 * The %beastlib_...% placeholders: %beastlib_prefix% gives the coloured messages prefix.
 */
public class PlaceHolderAPI extends PlaceholderExpansion {

    private final BeastLib pl;

    public PlaceHolderAPI(BeastLib pl) {
        this.pl = pl;
    }

    @Override
    public String getIdentifier() {
        return "beastlib";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", pl.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return pl.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Case-insensitive, so %beastlib_PREFIX% also works.
        if (params.equalsIgnoreCase("prefix")) {
            return BUtils.setColor(pl.getUtils().getPrefix());
        }
        // Null tells PlaceholderAPI the placeholder is unknown, so the text is left unchanged.
        return null;
    }
}
