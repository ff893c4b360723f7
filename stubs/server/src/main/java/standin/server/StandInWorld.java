// Stand-in for the server: the one world, "world".
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) { this.server = server; this.name = name; }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8)); }
    /** Only prints the drop; no item entity is made. */
    @Override public Item dropItemNaturally(Location l, ItemStack item) {
        server.print("(" + name + ") dropped " + item.getType() + " x " + item.getAmount() + " at " + l.getX() + ", " + l.getY() + ", " + l.getZ());
        // Bukkit returns the spawned Item entity here, while this stub always gives null.
        return null;
    }
    @Override public String toString() { return "StandInWorld{" + name + "}"; }
}
