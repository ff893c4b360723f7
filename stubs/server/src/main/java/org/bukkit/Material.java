// Stand-in for the Bukkit API: a small set of materials.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, COBBLESTONE, OAK_PLANKS, OAK_LOG, SAND, GRAVEL, GLASS, CHEST, CRAFTING_TABLE,
    WATER(0), LAVA(0), COAL, DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, LEATHER, STICK, PAPER, BOOK, APPLE, BREAD,
    EXPERIENCE_BOTTLE, PLAYER_HEAD, BARRIER, ENCHANTED_BOOK(1), BOW(1), FISHING_ROD(1),
    WOODEN_AXE(1), STONE_AXE(1), IRON_AXE(1), GOLDEN_AXE(1), DIAMOND_AXE(1), NETHERITE_AXE(1),
    WOODEN_PICKAXE(1), STONE_PICKAXE(1), IRON_PICKAXE(1), GOLDEN_PICKAXE(1), DIAMOND_PICKAXE(1), NETHERITE_PICKAXE(1),
    IRON_SHOVEL(1), DIAMOND_SHOVEL(1), IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1),
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1), LEATHER_HORSE_ARMOR(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1);

    private final int maxStack;

    Material() { this(64); }
    Material(int maxStack) { this.maxStack = maxStack; }

    /** 0 for materials that are not items (e.g. WATER). */
    public int getMaxStackSize() { return maxStack == 0 ? 64 : maxStack; }
    public boolean isItem() { return maxStack != 0; }
    /**
     * Only AIR counts here, while Bukkit's isAir also accepts CAVE_AIR and VOID_AIR, which this
     * enum lacks.
     */
    public boolean isAir() { return this == AIR; }

    /** Modern materials have no numeric id. */
    @Deprecated
    public int getId() { throw new IllegalArgumentException("Cannot get ID of Modern Material"); }

    public static Material getMaterial(String name) {
        try { return name == null ? null : valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }

    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(n);
    }
}
