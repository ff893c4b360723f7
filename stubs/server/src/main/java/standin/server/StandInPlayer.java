// Stand-in for the server: an online player; what the player receives is printed on the console.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Location location;
    private final StandInInventory inventory = new StandInInventory(this);
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op, World world) {
        this.server = server; this.name = name; this.op = op;
        this.uuid = offlineUuid(name);
        // The location is fixed here and nothing in this class changes it, unlike a player on a
        // server.
        this.location = new Location(world, 0.5, 64, 0.5);
    }

    static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    private void show(String what) { server.print("[" + name + "] " + what); }

    @Override public void sendMessage(String message) { show(ChatColor.stripColor(message)); }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return op; }
    /**
     * Permissions follow only the op flag, so a non-op lacks even the permissions a server grants
     * everyone by default.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityScheduler getScheduler() { server.requireFolia(); return server.scheduler().entityScheduler(this); }

    @Override public void playSound(Location l, Sound sound, float volume, float pitch) {
        show("(sound " + sound + ", volume " + volume + ", pitch " + pitch + ")");
    }
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        StringBuilder sb = new StringBuilder();
        for (char c : new String(message, StandardCharsets.ISO_8859_1).toCharArray()) sb.append(c >= 32 && c < 127 ? c : '.');
        show("(plugin message from " + source.getName() + " on " + channel + ", " + message.length + " bytes: " + sb + ")");
    }
    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
