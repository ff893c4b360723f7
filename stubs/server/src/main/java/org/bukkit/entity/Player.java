// Stand-in for the Bukkit API: an online player.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override String getName();
    @Override UUID getUniqueId();
    @Override boolean isOp();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
