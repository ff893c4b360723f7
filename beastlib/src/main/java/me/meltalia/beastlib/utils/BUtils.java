/*
 * Shared plugin helpers, generic over a plugin that is both a JavaPlugin and a BeastLibAPI. They
 * turn "&#rrggbb" and '&' colour codes into chat colours, and turn serialized hex colours back
 * into that "&#" form. They also check parsed text, materials and item types, and repair, count
 * and give items. Version checks through MinecraftVersion choose between modern Bukkit calls and
 * older fallbacks. Instance methods use the plugin for logging, plugin messaging and the message
 * prefix. The debug level is static and shared by all instances, and subclasses decide how
 * sendMessage delivers text.
 */
package me.meltalia.beastlib.utils;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.meltalia.beastlib.api.BeastLibAPI;
import me.meltalia.beastlib.lib.nbtapi.utils.MinecraftVersion;
import me.meltalia.beastlib.lib.xmaterials.XMaterial;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("rawtypes")
public abstract class BUtils<T extends JavaPlugin & BeastLibAPI> {


    @SuppressWarnings("FieldMayBeFinal")
    private T pl;
    private String prefix;
    /**
     * Static, so one threshold applies to every BUtils instance; debug and printStacktrace compare
     * message levels against it.
     */
    private static DebugLevel debugLevel = DebugLevel.LOWEST;

    /**
     * Filled once in the static block; isLeather only reads it.
     */
    private static HashSet<Material> leather;

    static {
        // Leather armour exists only from 1.8.3 on; on older versions the set stays empty, so
        // isLeather returns false for everything.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_8_R3)) {
            leather = new HashSet<>(Arrays.asList(
                    Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE,
                    Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS));
            if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1)) {
                // Horse armour is looked up by name because the constant exists only from 1.14.
                leather.add(Material.matchMaterial("LEATHER_HORSE_ARMOR"));
            }

        } else {
            leather = new HashSet<>();
        }
    }

    public BUtils(T pl) {
        this.pl = pl;
        // The prefix is read once here, so later edits to the messages file do not reach
        // getPrefix.
        this.prefix = pl.getMessages().getString("Prefix");
    }

    public abstract void sendMessage(CommandSender sender, String message);

    public String getPrefix() {
        return prefix;
    }

    @SuppressWarnings("deprecation")
    public static String setHexColors(String s) {
        // Hex chat colours need 1.16, so older versions get the text back without changes.
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_16_R1)) return s;
        Matcher matcher = PATTERN.matcher(s);
        String c;
        while (matcher.find()) {
            c = s.substring(matcher.start(), matcher.end());
            // The "&" is stripped so ChatColor.of gets "#rrggbb"; for example "&#FF0000Hi" becomes
            // the colour for #FF0000 followed by "Hi". The matcher is rebuilt because s has
            // changed.
            s = s.replace(c, "" + ChatColor.of(c.replace("&","")));
            matcher = PATTERN.matcher(s);
        }
        return s;
    }
    public static String setColor(String s) {
        s = setHexColors(s);
        // Hex codes go first, then the remaining '&' codes are translated.
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    public static boolean isInvFull(Player p) {
        // firstEmpty returns -1 only when no slot is empty.
        return p.getInventory().firstEmpty() == -1;
    }

    public static boolean isDouble(String value) {
        // Double.parseDouble accepts "NaN", so it is rejected here before parsing.
        if (value.equalsIgnoreCase("nan")) {
            return false;
        }
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInt(String value) {
        if (value.equalsIgnoreCase("nan")) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;

        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isString(String value) {
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return true;
        }
        return false;
    }

    public static UUID toUUID(String input) {
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException e) {
            // Malformed input gives null instead of an exception.
            return null;
        }
    }

    public static boolean isItem(Material mat) {
        // Before 1.12 Material has no isItem, so the legacy numeric id is checked through the
        // 1.8.3 server Item registry, where a non-null result means an item exists.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_12_R1))
            return mat.isItem();
        try {
            Class<?> itemClass = Class.forName("net.minecraft.server.v1_8_R3.Item");
            Method method = itemClass.getDeclaredMethod("getById", int.class);
            return method.invoke(null, mat.getId()) != null;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Matches "&#" followed by exactly six hex digits, the form setHexColors expects.
     */
    private static final Pattern PATTERN = Pattern.compile("&#[a-fA-F0-9]{6}");

    public static boolean isMaterial(String s) {
        Material m;
        try {
            m = Material.matchMaterial(s);
        } catch (Exception e) {
            m = XMaterial.matchXMaterial(s).get().parseMaterial();
        }
        return m != null;
    }

    public void connect(Player p, String server) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        try {
            // A BungeeCord "Connect" request carries the subchannel followed by the target server
            // name.
            out.writeUTF("Connect");
            out.writeUTF(server);
        } catch (Exception e) {
            e.printStackTrace();
        }
        p.sendPluginMessage(pl, "BungeeCord", out.toByteArray());
    }

    public static boolean isAxe(ItemStack item) {
        //AIR
        if (item == null) {
            return false;
        }
        // A null stack or one with an amount of zero counts as air.
        if (item.getAmount() == 0) {
            return false;
        }
        return item.getType().name().endsWith("_AXE");
    }

    public static void repairItem(ItemStack stack) {
            // getItemMeta hands back a copy, so the edited meta must be set back on the stack for
            // the repair to apply.
            Damageable damageableMeta = (Damageable)stack.getItemMeta();
            damageableMeta.setDamage(0);
            stack.setItemMeta(damageableMeta);
    }

    public static void addItem(Player p,ItemStack itemStack) {
        // The amount is split into full stacks of 64 plus a remainder; for example 150 gives two
        // stacks of 64 and one of 22. Each part is dropped at the player when the inventory has no
        // empty slot.
        int stackAmount = itemStack.getAmount() / 64;
        int stackRemainder = itemStack.getAmount() % 64;
        itemStack.setAmount(64);
        for (int i = 0; i < stackAmount; i++) {
            if (isInvFull(p)) {
                p.getLocation().getWorld().dropItemNaturally(p.getLocation(),itemStack);
            } else {
                p.getInventory().addItem(itemStack.clone());
            }
        }
        itemStack.setAmount(stackRemainder);
        if (isInvFull(p)) {
            p.getLocation().getWorld().dropItemNaturally(p.getLocation(),itemStack);
        } else {
            p.getInventory().addItem(itemStack);
        }
    }
    public void playCustomSound(Player player, String soundId) {
        // Validate soundId
        if (isValidSound(soundId)) {
            // Checking first avoids the exception Sound.valueOf throws on unknown names;
            // Locale.ROOT keeps the upper-casing independent of the server locale.
            player.playSound(player.getLocation(), Sound.valueOf(soundId.toUpperCase(Locale.ROOT)), 1.0f, 1.0f);
        } else {
            // Log invalid soundId
            pl.getLogger().warning("Invalid sound ID: " + soundId);
        }
    }

    private static boolean isValidSound(String soundId) {
        // Valid if it matches one of the Sound enum values, ignoring case
        for (Sound sound : Sound.values()) {
            if (sound.name().equalsIgnoreCase(soundId)) {
                return true;
            }
        }
        return false;
    }

    public static int getTotalAmount(Inventory inventory, ItemStack target) {
        int amount = 0;
        for (final ItemStack item : inventory) {
            if (item == null)
                continue;
            // isSimilar compares everything but the amount, so stacks of any size that match
            // target are summed.
            if (!item.isSimilar(target))
                continue;

            amount += item.getAmount();
        }

        return amount;
    }

    public static String formatNumber(int number) {
        // The English locale fixes the grouping, for example 1234567 becomes "1,234,567".
        return NumberFormat.getInstance(Locale.ENGLISH).format(number);
    }

    public void debug(
            @NotNull DebugLevel debugLevel,
            @NotNull Level level,
            @NotNull String... messages) {

        // The message is dropped when the shared level's priority is above the priority passed in.
        // Otherwise all the lines are logged as one record.
        if (debugLevel().getPriority() > debugLevel.getPriority())
            return;
        pl.getLogger().log(level, String.join(System.lineSeparator(), messages));
    }

    public void printStacktrace(String message, Throwable throwable) {
        // Stack traces are logged only when the shared level's priority is above MEDIUM's.
        if (debugLevel().getPriority() <= DebugLevel.MEDIUM.getPriority())
            return;
        pl.getLogger().log(Level.SEVERE, message, throwable);
    }

    public static DebugLevel debugLevel() {
        return debugLevel;
    }
    public static String convertColorCodesToHex(String coloredString) {
        // Regex pattern to match the color codes
        Pattern pattern = Pattern.compile("\u00a7x(\u00a7[0-9a-fA-F]){6}");
        Matcher matcher = pattern.matcher(coloredString);

        // StringBuffer to store the result
        StringBuffer stringBuffer = new StringBuffer();

        // Loop through the matches and replace them
        while (matcher.find()) {
            String colorPattern = matcher.group();
            // For example "§x§f§f§0§0§0§0" becomes "&#ff0000", the form setHexColors reads back.
            String hexColor = colorPattern.replaceAll("\u00a7x", "&#").replaceAll("\u00a7", "");
            matcher.appendReplacement(stringBuffer, hexColor);
        }

        matcher.appendTail(stringBuffer);

        return stringBuffer.toString();
    }

    public static boolean isLeather(Material m){
        return leather.contains(m);
    }



}
