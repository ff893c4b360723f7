/*
 * Stores each joining player's name under their UUID in the heads configuration, in memory only,
 * until that file is saved.
 */
package me.meltalia.beastlib.listeners;

import me.meltalia.beastlib.BeastLib;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Records each joining player's current name under their UUID in the heads file.
 */
public class JoinListener implements Listener {

    private final BeastLib pl;

    /**
     * Registers itself, so creating an instance is all that is needed.
     */
    public JoinListener(BeastLib pl) {
        this.pl = pl;
        pl.getServer().getPluginManager().registerEvents(this, pl);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Overwrites any earlier entry for the same UUID, so a renamed player keeps only the
        // latest name.
        pl.getHeadsConfig().set(player.getUniqueId().toString(), player.getName());
    }
}
