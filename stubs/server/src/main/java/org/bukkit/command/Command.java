// Stand-in for the Bukkit API: a command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.entity.Player;

public abstract class Command {
    private String name;
    private String nextLabel;
    private String label;
    private List<String> aliases;
    private List<String> activeAliases;
    private CommandMap commandMap;
    private String permission;
    protected String description;
    protected String usageMessage;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.nextLabel = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases;
        this.activeAliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default completion: names of online players starting with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        if (args.length == 0) return new ArrayList<>();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Unlike Bukkit, this neither skips players that a player sender cannot see nor sorts the
        // names, and it returns a mutable empty list where Bukkit returns an immutable one.
        for (Player p : sender.getServer().getOnlinePlayers())
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        return names;
    }

    public String getName() { return name; }
    public boolean setName(String name) {
        if (isRegistered()) return false;
        this.name = name == null ? "" : name;
        return true;
    }
    public String getLabel() { return label; }
    public boolean setLabel(String name) {
        if (name == null) name = "";
        this.nextLabel = name;
        if (isRegistered()) return false;
        this.label = name;
        return true;
    }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public boolean register(CommandMap map) {
        if (!allowChangesFrom(map)) return false;
        this.commandMap = map;
        return true;
    }
    public boolean unregister(CommandMap map) {
        if (!allowChangesFrom(map)) return false;
        this.commandMap = null;
        this.activeAliases = new ArrayList<>(aliases);
        this.label = nextLabel;
        return true;
    }
    private boolean allowChangesFrom(CommandMap map) { return commandMap == null || commandMap == map; }
    public boolean isRegistered() { return commandMap != null; }

    public List<String> getAliases() { return activeAliases; }
    public Command setAliases(List<String> aliases) {
        this.aliases = aliases;
        if (!isRegistered()) this.activeAliases = new ArrayList<>(aliases);
        return this;
    }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
}
