// Stand-in for the Bukkit API: something that can receive messages and run commands.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    default void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    String getName();
    Server getServer();
    boolean hasPermission(String permission);
    boolean isOp();
}
