/*
 * Ties BUtils to the BeastLib plugin and sends each message with the configured prefix and colour
 * codes translated.
 */
package me.meltalia.beastlib.utils;

import me.meltalia.beastlib.BeastLib;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Utils extends BUtils {

    private BeastLib pl;

    public Utils(JavaPlugin pl) {
        super(pl);
        // Any plugin that is not BeastLib fails this cast.
        this.pl = (BeastLib) pl;
    }
    @Override
    public void sendMessage(CommandSender sender, String message) {
        // Prefix and message are coloured together, so codes in the prefix carry over.
        sender.sendMessage(setColor(getPrefix() + " " + message));
    }
}
