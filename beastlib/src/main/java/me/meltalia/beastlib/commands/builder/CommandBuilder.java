/*
 * Dispatches a command's first argument to one of its registered sub-commands, matched by name or
 * alias, or lists the sub-commands the sender may use. A sub-command is allowed when it has no
 * permission or the sender holds it. A player always gets playerExecute; any other sender gets
 * consoleExecute only if allowConsole is true, else a refusal. Tab completion is handed to
 * CommandCompleter, and replies go through the plugin's Utils.
 */
package me.meltalia.beastlib.commands.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.meltalia.beastlib.api.BeastLibAPI;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A short command that dispatches its first argument to one of its sub-commands, and lists the
 * sub-commands the sender may use when none matches.
 */
public class CommandBuilder extends ShortCommand {

    /**
     * List order sets both which sub-command wins when two share a name or alias and the order of
     * the usage listing.
     */
    private final List<SubCommand> subCommands = new ArrayList<>();

    public CommandBuilder(final JavaPlugin pl, final String cmd, final List<String> aliases, final String permission) {
        super(pl, cmd, aliases, permission);
    }

    /**
     * Returns the live list, not a copy; sub-commands become active by being added to it.
     */
    public List<SubCommand> getSubCommands() {
        return subCommands;
    }

    @Override
    public boolean execute(CommandSender sender, String alias, String[] args) {
        // With no arguments, or no match, the sender gets the usage listing instead of an error.
        SubCommand sub = args.length == 0 ? null : find(args[0]);
        if (sub == null) {
            for (SubCommand command : subCommands) {
                // Only sub-commands the sender may use are listed, e.g. a player without
                // "bc.reload" sees "/bc give - does give" but no reload line.
                if (mayUse(sender, command)) {
                    send(sender, "/" + command.getUsage() + " - " + command.getDescription());
                }
            }
            return true;
        }
        if (!mayUse(sender, sub)) {
            send(sender, "&cYou don't have permission to use this command.");
        } else if (sender instanceof Player) {
            sub.playerExecute(sender, args);
        } else if (sub.allowConsole()) {
            sub.consoleExecute(sender, args);
        } else {
            send(sender, "&cThis command can only be used by players.");
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // A null result from the completer becomes an empty list.
        List<String> suggestions = new CommandCompleter(this).onTabComplete(sender, args);
        return suggestions == null ? Collections.emptyList() : suggestions;
    }

    /**
     * Matching ignores case on both name and aliases, e.g. "RL" finds a sub-command with alias
     * "rl"; the first match in list order is returned.
     */
    private SubCommand find(String name) {
        for (SubCommand command : subCommands) {
            if (command.getName().equalsIgnoreCase(name)) {
                return command;
            }
            List<String> aliases = command.getAliases();
            // Aliases may be null, which means the sub-command has none.
            if (aliases != null && aliases.stream().anyMatch(name::equalsIgnoreCase)) {
                return command;
            }
        }
        return null;
    }

    private static boolean mayUse(CommandSender sender, SubCommand command) {
        String permission = command.getPermission();
        // A null or empty permission opens the sub-command to every sender.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /**
     * The plugin passed in must implement BeastLibAPI, or this cast throws ClassCastException.
     */
    private void send(CommandSender sender, String message) {
        ((BeastLibAPI) pl).getUtils().sendMessage(sender, message);
    }
}
