/*
 * Declares one named sub-command of a command builder. Subclasses supply its permission,
 * description, aliases, console support, execution and completion. Usage is built from the
 * builder's name, e.g. "shop" and "buy" give "shop buy".
 */
package me.meltalia.beastlib.commands.builder;

import java.util.List;

import org.bukkit.command.CommandSender;

public abstract class SubCommand {

	protected List<SubCommand> subCommands;
	protected CommandBuilder handle;
	protected String name;
	
	public SubCommand(CommandBuilder handle, String name) {
		this.handle = handle;
		this.name = name;
		this.subCommands = handle.getSubCommands();
	}
	
	public String getName() {
		return name;
	}
	

	public abstract String getPermission();
	
	public abstract String getDescription();
	
	public String getUsage() {
		return handle.getName() + " " + name;
	}

	public abstract List<String>getAliases();
	
	public abstract boolean allowConsole();
	
	public abstract void playerExecute(CommandSender sender, String[] args);
	
	public abstract void consoleExecute(CommandSender sender, String[] args);
	
	public abstract List<String> tabComplete(CommandSender sender, String[] args);
	
}
