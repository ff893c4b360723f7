/*
 * Produces tab-completion suggestions from a command builder's sub-command list. The first
 * argument is completed against sub-command names, and later arguments are passed to the matching
 * sub-command's own tabComplete.
 */
package me.meltalia.beastlib.commands.builder;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

public class CommandCompleter {
    private final List<SubCommand> commands;

    protected CommandCompleter(CommandBuilder handle) {
        this.commands = handle.getSubCommands();
    }

    private List<String> getMainSuggestions(CommandSender sender, String start) {
        // Prefix matching here is case-sensitive and uses names only, not aliases. A sub-command
        // with no permission set is offered to everyone, e.g. typing "re" offers "reload".
        return commands.stream().filter(command -> {
            boolean match = command.getName().startsWith(start);
            if (!match) return false;
            if (command.getName() == null || command.getName().isEmpty()) return false;
            if (command.getPermission() == null || command.getPermission().isEmpty()) {
                return true;
            }
            return sender.hasPermission(command.getPermission());
        }).map(SubCommand::getName).collect(Collectors.toList());
    }

    private List<String> getSubSuggestions(CommandSender sender, String[] args) {
        // args[0] is matched ignoring case, and the whole args array, including that first word,
        // is passed on; the result is null when no permitted sub-command matches.
        SubCommand command = commands.stream().filter(sub -> {
            boolean match = sub.getName().equalsIgnoreCase(args[0]);
            if (!match) return false;
            if (sub.getPermission() == null || sub.getPermission().isEmpty()) {
                return true;
            }
            return sender.hasPermission(sub.getPermission());
        }).findAny().orElse(null);
        return command == null ? null : command.tabComplete(sender, args);
    }

    public List<String> onTabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return getMainSuggestions(sender, args[0]);
        } else if (args.length > 1) {
            return getSubSuggestions(sender, args);
        }
        return null;
    }

}
