/*
 * Registers a command at runtime by writing it straight into the server's command map through
 * reflection, and removes it the same way. The constructor sets the description, usage,
 * permission, name, label and aliases, then calls register. Register adds a bare key and a
 * "pluginname:" prefixed key for the name and for each alias. Unregistering deletes only the keys
 * that still point to this instance.
 */
package me.meltalia.beastlib.commands.builder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import me.meltalia.beastlib.api.BeastLibAPI;
import me.meltalia.beastlib.utils.BUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class ShortCommand extends BukkitCommand {

    public JavaPlugin pl;
    private BeastLibAPI beastLibAPI;

    public ShortCommand(final JavaPlugin pl, final String cmd, final List<String> aliases, final String permission) {
        super(cmd.toLowerCase());
        this.pl = pl;
        // Throws ClassCastException if the plugin does not implement BeastLibAPI; the API supplies
        // the prefix for register's console message.
        this.beastLibAPI = (BeastLibAPI) pl;
        this.description = "Short command for " + cmd;
        this.usageMessage = "/" + cmd;
        this.setPermission(permission);
        this.setName(cmd.toLowerCase());
        this.setLabel(cmd);
        this.setAliases(aliases);
        // Runs last so the name, label and aliases that register reads are already set.
        register();
    }


    @Override
    public boolean execute(CommandSender sender, String alias, String[] args) {
        // Does nothing and returns true for any sender, alias or arguments.
        return true;
    }

    public void unRegisterBukkitCommand() {
        try {
            Map<String, Command> knownCommands = this.getKnownCommands();
            // Matches the prefixed keys that register adds; for example, plugin "Beast" with name
            // "heal" gives "beast:heal".
            final String pluginPrefix = pl.getDescription().getName().toLowerCase() + ":";
            this.removeCommandKey(knownCommands, this.getName());
            this.removeCommandKey(knownCommands, pluginPrefix + this.getName());
            for (String alias : this.getAliases()) {
                this.removeCommandKey(knownCommands, alias);
                this.removeCommandKey(knownCommands, pluginPrefix + alias);
            }
            this.unregister(this.getCommandMap());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeCommandKey(Map<String, Command> knownCommands, String key) {
        // Blank or null keys are skipped; aliases can hold either.
        if (key == null || key.trim().isEmpty()) {
            return;
        }

        Command command = knownCommands.get(key);
        // Leaves a key alone if another command has taken it, so commands of other plugins keep
        // their entries.
        if (command == this) {
            knownCommands.remove(key);
        }
    }




    @SuppressWarnings("unchecked")
    public void register() {
        try {
            // If the name is already taken, neither its bare nor its prefixed key is added, but
            // aliases are still tried and the map binding below still runs.
            if (!getKnownCommands().containsKey(getName())) {
                getKnownCommands().put(getName(), this);
                getKnownCommands().put(pl.getDescription().getName().toLowerCase() + ":" + getName(), this);
            }

            for (final String alias : getAliases()) {
                if (!getKnownCommands().containsKey(alias)) {
                    getKnownCommands().put(alias, this);
                    getKnownCommands().put(pl.getDescription().getName().toLowerCase() + ":" + alias, this);
                }
            }
            register(getCommandMap());
            Bukkit.getConsoleSender().sendMessage(BUtils.setColor(beastLibAPI.getUtils().getPrefix() + " &2/" + getLabel() + " command and aliases &e" + getAliases() + " &2are registered."));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    private CommandMap getCommandMap() throws Exception {
        // Reads the server implementation's private commandMap field; this throws if the server
        // class declares no such field.
        Field field = Bukkit.getServer().getClass().getDeclaredField("commandMap");
        field.setAccessible(true);
        return (CommandMap) field.get(Bukkit.getServer());
    }


    @SuppressWarnings("unchecked")
    private Map<String, Command> getKnownCommands() throws Exception {
        CommandMap cm = getCommandMap();
        Map<String, Command> knownCommands = null;

        // getDeclaredMethod only finds a method declared on the map's own runtime class. Any
        // failure falls back to SimpleCommandMap's field, which works only when the map is a
        // SimpleCommandMap.
        try {
            // Try to invoke getKnownCommands() if exists
            knownCommands = (Map<String, Command>)
                    cm.getClass().getDeclaredMethod("getKnownCommands").invoke(cm);

        } catch (Exception e) {
            // Fallback: Try to access the field directly
            Field field = SimpleCommandMap.class
                    .getDeclaredField("knownCommands");

            field.setAccessible(true);
            knownCommands = (Map<String, Command>) field.get(cm);
        }
        return knownCommands;
    }

}
