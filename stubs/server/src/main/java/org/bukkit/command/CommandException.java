// Stand-in for the Bukkit API: thrown when a command fails.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) { super(message, cause); }
    public CommandException(String message) { super(message); }
}
