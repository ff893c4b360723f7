/*
 * Tests command registration and removal in the server's command map, sub-command dispatch by name
 * or alias under permission and console rules, and permission-aware tab completion.
 */
package me.meltalia.beastlib.commands.builder;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.meltalia.beastlib.TestServer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class CommandTest {

    private final StandInServer server = TestServer.get();

    /**
     * Reads the server's private commandMap by reflection and returns its live map, so later
     * checks see registrations and removals as they happen.
     */
    static Map<String, Command> known() throws Exception {
        Field field = Bukkit.getServer().getClass().getDeclaredField("commandMap");
        field.setAccessible(true);
        return ((SimpleCommandMap) field.get(Bukkit.getServer())).getKnownCommands();
    }

    @Test
    void shortCommandRegistersRunsAndUnregistersButLeavesOthersKeys() throws Exception {
        // Registered first, so "owner" already belongs to this command when Hop asks for it as an
        // alias.
        Command other = new ShortCommand(TestServer.beastLib(), "owner", new ArrayList<>(), null);
        ShortCommand cmd = new ShortCommand(TestServer.beastLib(), "Hop", new ArrayList<>(List.of("jump", "owner")), null) {
            @Override
            public boolean execute(CommandSender sender, String alias, String[] args) {
                sender.sendMessage("hop ran as " + alias + " " + String.join(",", args));
                return true;
            }
        };
        Map<String, Command> known = known();
        // The name is stored lower-cased, along with "beastlib:"-prefixed keys for the name and
        // each alias.
        for (String key : List.of("hop", "beastlib:hop", "jump", "beastlib:jump")) {
            assertSame(cmd, known.get(key), key);
        }
        // Hop does not take over the "owner" keys, though the console line still names owner among
        // its aliases.
        assertSame(other, known.get("owner"));
        assertSame(other, known.get("beastlib:owner"));
        assertTrue(TestServer.consoleHas("/Hop command and aliases [jump, owner] are registered."));

        server.console("jump a b");
        assertTrue(TestServer.consoleHas("hop ran as jump a,b"));

        // Unregistering removes only Hop's own keys; those of the other command stay.
        cmd.unRegisterBukkitCommand();
        for (String key : List.of("hop", "beastlib:hop", "jump", "beastlib:jump")) {
            assertFalse(known.containsKey(key), key);
        }
        assertSame(other, known.get("owner"));
        assertSame(other, known.get("beastlib:owner"));
    }

    /**
     * A configurable sub-command that adds itself to its builder's list on construction; its
     * completion echoes the second argument, e.g. "reload-x".
     */
    static class Sub extends SubCommand {
        private final String permission;
        private final List<String> aliases;
        private final boolean console;

        Sub(CommandBuilder handle, String name, String permission, List<String> aliases, boolean console) {
            super(handle, name);
            this.permission = permission;
            this.aliases = aliases;
            this.console = console;
            handle.getSubCommands().add(this);
        }

        public String getPermission() { return permission; }
        public String getDescription() { return "does " + name; }
        public List<String> getAliases() { return aliases; }
        public boolean allowConsole() { return console; }
        public void playerExecute(CommandSender s, String[] args) { s.sendMessage("player ran " + name); }
        public void consoleExecute(CommandSender s, String[] args) { s.sendMessage("console ran " + name); }
        public List<String> tabComplete(CommandSender s, String[] args) { return List.of(name + "-" + args[1]); }
    }

    /**
     * "give" needs no permission but refuses the console; "reload" needs bc.reload, has alias "rl"
     * and allows the console.
     */
    private static CommandBuilder builder(String name) {
        CommandBuilder builder = new CommandBuilder(TestServer.beastLib(), name, List.of(), null);
        new Sub(builder, "give", null, null, false);
        new Sub(builder, "reload", "bc.reload", List.of("rl"), true);
        return builder;
    }

    @Test
    void subCommandsAreDispatchedByNameOrAliasWithPermissionAndConsoleRules() {
        // Each test builds its command under its own name ("bc", "bt") so the two do not collide.
        builder("bc");
        Player op = server.join("BcOp", true);
        Player steve = server.join("BcSteve", false);
        // "RL" reaches reload through its alias, ignoring case.
        server.dispatchCommand(op, "bc RL");
        assertTrue(TestServer.consoleHas("[BcOp] player ran reload"));
        server.dispatchCommand(steve, "bc Give");
        assertTrue(TestServer.consoleHas("[BcSteve] player ran give"));
        server.dispatchCommand(steve, "bc reload");
        // Replies sent through the plugin's utils carry the "[BeastLib]" prefix.
        assertTrue(TestServer.consoleHas("[BcSteve] [BeastLib] You don't have permission to use this command."));
        server.console("bc reload");
        assertTrue(TestServer.consoleHas("console ran reload"));
        server.console("bc give");
        // The console is refused "give" because that sub-command does not allow the console.
        assertTrue(TestServer.consoleHas("[BeastLib] This command can only be used by players."));

        // Cleared so the check below sees only this listing.
        server.clearConsole();
        server.dispatchCommand(steve, "bc");
        assertTrue(TestServer.consoleHas("[BcSteve] [BeastLib] /bc give - does give"));
        // Steve lacks bc.reload, so reload is left out of his listing.
        assertFalse(server.consoleLines().stream().anyMatch(l -> l.contains("/bc reload")));
    }

    @Test
    void tabCompletionFollowsSubCommandsAndPermissions() {
        CommandBuilder builder = builder("bt");
        Player op = server.join("TabOp", true);
        Player steve = server.join("TabSteve", false);
        // An empty first argument offers every sub-command name the sender may use.
        assertEquals(List.of("give", "reload"), builder.tabComplete(op, "bt", new String[]{""}));
        assertEquals(List.of("give"), builder.tabComplete(steve, "bt", new String[]{""}));
        assertEquals(List.of("reload"), builder.tabComplete(op, "bt", new String[]{"re"}));
        // The name matches ignoring case and the call is handed on to reload's own completion.
        assertEquals(List.of("reload-x"), builder.tabComplete(op, "bt", new String[]{"RELOAD", "x"}));
        // No permission means no suggestions, even for a known sub-command.
        assertEquals(List.of(), builder.tabComplete(steve, "bt", new String[]{"reload", "x"}));
        assertEquals(List.of(), builder.tabComplete(op, "bt", new String[]{"nope", "x"}));
        // No arguments yields an empty list rather than null.
        assertEquals(List.of(), builder.tabComplete(op, "bt", new String[0]));
    }
}
