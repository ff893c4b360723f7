/*
 * Tests BUtils' static text, number, material and inventory helpers, and the instance helpers
 * reached through BeastLib's utils object, against TestServer. The test server writes sounds,
 * plugin messages and dropped items to its console as text lines, and the assertions match those
 * lines.
 */
package me.meltalia.beastlib.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import me.meltalia.beastlib.TestServer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

class BUtilsTest {

    private final BUtils<?> utils = TestServer.beastLib().getUtils();

    @Test
    void colourText() {
        assertEquals("\u00a7aHi \u00a7lB", BUtils.setColor("&aHi &lB"));
        // Each "&#RRGGBB" becomes "§x" plus six "§"-prefixed digits, 14 characters in all, so
        // substring(0, 15) covers the first colour and the letter "a".
        String red = BUtils.setHexColors("&#FF0000a&#FF0000b&#00ff00c");
        assertEquals("\u00a7x\u00a7F\u00a7F\u00a70\u00a70\u00a70\u00a70a", red.substring(0, 15));
        // The conversion back gives the input exactly, including the lowercase "00ff00", so the
        // case of the digits is kept.
        assertEquals("&#FF0000a&#FF0000b&#00ff00c", BUtils.convertColorCodesToHex(red));
        assertEquals("\u00a7x\u00a7F\u00a7F\u00a70\u00a70\u00a70\u00a70\u00a7lX", BUtils.setColor("&#FF0000&lX"));
        assertEquals("&7plain", BUtils.convertColorCodesToHex("&7plain"));
    }

    @Test
    void parseAndFormatValues() {
        assertTrue(BUtils.isInt("-42"));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so isInt rejects it. isDouble
        // accepts "Infinity" but not "NaN".
        assertFalse(BUtils.isInt("3000000000"));
        assertFalse(BUtils.isInt("1.5"));
        assertTrue(BUtils.isDouble("1.5"));
        assertTrue(BUtils.isDouble("Infinity"));
        assertFalse(BUtils.isDouble("NaN"));
        assertFalse(BUtils.isDouble("abc"));
        assertTrue(BUtils.isString("abc"));
        // isString is true for null and for non-numeric text, and false for "7".
        assertTrue(BUtils.isString(null));
        assertFalse(BUtils.isString("7"));
        UUID id = UUID.randomUUID();
        assertEquals(id, BUtils.toUUID(id.toString()));
        assertNull(BUtils.toUUID("not-a-uuid"));
        assertEquals("1,234,567", BUtils.formatNumber(1234567));
    }

    @Test
    void itemAndMaterialChecks() {
        // "iron axe" is matched in lowercase with a space. An empty stack (amount 0) and null are
        // not axes, and plain LEATHER is not counted as leather gear.
        assertTrue(BUtils.isMaterial("iron axe"));
        assertFalse(BUtils.isMaterial("NOT_A_THING"));
        assertTrue(BUtils.isItem(Material.STONE));
        assertFalse(BUtils.isItem(Material.WATER));
        assertTrue(BUtils.isAxe(new ItemStack(Material.IRON_AXE)));
        assertFalse(BUtils.isAxe(new ItemStack(Material.IRON_PICKAXE)));
        assertFalse(BUtils.isAxe(null));
        assertFalse(BUtils.isAxe(new ItemStack(Material.IRON_AXE, 0)));
        assertTrue(BUtils.isLeather(Material.LEATHER_BOOTS));
        assertTrue(BUtils.isLeather(Material.LEATHER_HORSE_ARMOR));
        assertFalse(BUtils.isLeather(Material.LEATHER));
    }

    @Test
    void inventoryHelpers() {
        Player p = TestServer.get().join("Packer", false);
        // 150 stone fills three slots as 64 + 64 + 22.
        BUtils.addItem(p, new ItemStack(Material.STONE, 150));
        int[] amounts = {64, 64, 22};
        for (int i = 0; i < 3; i++) {
            assertEquals(amounts[i], p.getInventory().getItem(i).getAmount());
        }
        assertEquals(150, BUtils.getTotalAmount(p.getInventory(), new ItemStack(Material.STONE)));
        assertFalse(BUtils.isInvFull(p));

        // Filling slots 3 to 35 adds 33 dirt stacks and fills all 36 main slots. The 70
        // cobblestone is then dropped at the player as 64 + 6, and the dirt count stays 33.
        for (int i = 3; i < 36; i++) {
            p.getInventory().setItem(i, new ItemStack(Material.DIRT));
        }
        assertTrue(BUtils.isInvFull(p));
        BUtils.addItem(p, new ItemStack(Material.COBBLESTONE, 70));
        assertTrue(TestServer.consoleHas("dropped COBBLESTONE x 64 at 0.5, 64.0, 0.5"));
        assertTrue(TestServer.consoleHas("dropped COBBLESTONE x 6 at"));
        assertEquals(33, BUtils.getTotalAmount(p.getInventory(), new ItemStack(Material.DIRT)));

        ItemStack axe = new ItemStack(Material.IRON_AXE);
        Damageable meta = (Damageable) axe.getItemMeta();
        meta.setDamage(40);
        axe.setItemMeta(meta);
        BUtils.repairItem(axe);
        // repairItem sets the damage of 40 back to 0.
        assertEquals(0, ((Damageable) axe.getItemMeta()).getDamage());
    }

    @Test
    void playerActions() {
        Player p = TestServer.get().join("Listener", false);
        utils.playCustomSound(p, "ui_button_CLICK");
        // The sound id is upper-cased, and volume and pitch default to 1.0; an unknown id only
        // logs a warning.
        assertTrue(TestServer.consoleHas("[Listener] (sound UI_BUTTON_CLICK, volume 1.0, pitch 1.0)"));
        utils.playCustomSound(p, "no_such_sound");
        assertTrue(TestServer.consoleHas("[WARNING] [BeastLib] Invalid sound ID: no_such_sound"));
        utils.connect(p, "lobby");
        // 16 bytes fits two length-prefixed strings: 2 + 7 for "Connect" and 2 + 5 for "lobby".
        assertTrue(TestServer.consoleHas("[Listener] (plugin message from BeastLib on BungeeCord, 16 bytes: ..Connect..lobby)"));
    }

    @Test
    void debugLogsAtDefaultLevelButStacktracesStaySilent() {
        // At the default LOWEST level, messages at LOWEST and MEDIUM are both logged, each varargs
        // line separately. printStacktrace prints nothing, and the check scans the whole console
        // because "hidden" appears in both the message and the exception.
        assertEquals(DebugLevel.LOWEST, BUtils.debugLevel());
        utils.debug(DebugLevel.LOWEST, Level.INFO, "debug one", "debug two");
        utils.debug(DebugLevel.MEDIUM, Level.WARNING, "debug three");
        assertTrue(TestServer.consoleHas("[BeastLib] debug one"));
        assertTrue(TestServer.consoleHas("debug two"));
        assertTrue(TestServer.consoleHas("[WARNING] [BeastLib] debug three"));
        utils.printStacktrace("trace hidden", new IllegalStateException("boom-hidden"));
        assertTrue(TestServer.get().consoleLines().stream().noneMatch(l -> l.contains("hidden")));
    }

    @Test
    void prefixedMessagesAreColoured() {
        List<String> got = new ArrayList<>();
        // Records each message sent so the exact coloured prefix can be compared.
        CommandSender sender = new CommandSender() {
            public void sendMessage(String m) { got.add(m); }
            public String getName() { return "Capture"; }
            public Server getServer() { return TestServer.get(); }
            public boolean hasPermission(String permission) { return false; }
            public boolean isOp() { return false; }
        };
        utils.sendMessage(sender, "&aHello");
        // The prefix "&7[&4Beast&bLib&7] " is added before the text, and the whole line is
        // coloured.
        assertEquals(List.of("\u00a77[\u00a74Beast\u00a7bLib\u00a77] \u00a7aHello"), got);
    }
}
