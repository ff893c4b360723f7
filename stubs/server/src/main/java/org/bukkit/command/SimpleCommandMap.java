// Stand-in for the Bukkit API: the server's command map.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /**
     * Bukkit's constructor registers its built-in commands, but this one ignores the server and
     * starts empty.
     */
    public SimpleCommandMap(Server server) { }

    @Override public boolean register(String fallbackPrefix, Command command) { return register(command.getName(), fallbackPrefix, command); }

    @Override public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        Iterator<String> it = command.getAliases().iterator();
        while (it.hasNext()) if (!register(it.next(), command, true, fallbackPrefix)) it.remove();
        if (!registered) command.setLabel(fallbackPrefix + ":" + label);
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean alias, String prefix) {
        knownCommands.put(prefix + ":" + label, command);
        Command existing = knownCommands.get(label);
        // Bukkit also refuses a BukkitCommand whose label is taken at all, and sets the label of a
        // winning non-alias command.
        if (existing != null && (alias || existing.getLabel().equals(label))) return false;
        knownCommands.put(label, command);
        return true;
    }

    @Override public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        // Runs of spaces collapse here, whereas Bukkit splits on single spaces and keeps empty
        // arguments.
        String[] parts = commandLine.trim().split(" +");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, t);
        }
        return true;
    }

    @Override public Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }
    public Map<String, Command> getKnownCommands() { return knownCommands; }
}
