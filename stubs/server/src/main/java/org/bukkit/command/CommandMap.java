// Stand-in for the Bukkit API: a registry of commands.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    boolean register(String label, String fallbackPrefix, Command command);
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;
    Command getCommand(String name);
}
