// Stand-in for Paper's org.bukkit.Material (enum): the materials ShadowRegions' code, resources and tests name, plus a
// few of each name family its listeners match (not all of Paper's), with matchMaterial and isItem as Paper defines them.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR, STONE, STONE_BRICKS, DIRT, GRASS_BLOCK, MYCELIUM, FARMLAND, BEDROCK, OBSIDIAN, NETHERRACK, END_STONE, DRIPSTONE_BLOCK, POINTED_DRIPSTONE,
    SCULK, SCULK_CATALYST, SCULK_VEIN, ICE, PACKED_ICE, BLUE_ICE, FROSTED_ICE, SNOW, SNOW_BLOCK, WATER, LAVA, FIRE, SOUL_FIRE, OAK_LOG, OAK_PLANKS,
    OAK_LEAVES, OAK_SAPLING, POPPY, VINE, KELP, KELP_PLANT, WHEAT, CAVE_VINES, CAVE_VINES_PLANT, WEEPING_VINES, TWISTING_VINES, BROWN_MUSHROOM,
    RED_MUSHROOM, BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK, BIG_DRIPLEAF, BUDDING_AMETHYST, AMETHYST_CLUSTER, SMALL_AMETHYST_BUD, MEDIUM_AMETHYST_BUD,
    LARGE_AMETHYST_BUD, TUBE_CORAL_BLOCK, DEAD_TUBE_CORAL_BLOCK, COPPER_BLOCK, EXPOSED_COPPER, WEATHERED_COPPER, OXIDIZED_COPPER, WAXED_COPPER_BLOCK,
    COPPER_CHEST, EXPOSED_COPPER_CHEST, GOLD_BLOCK, EMERALD_BLOCK, GLASS, IRON_BARS, LIME_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE, LIME_CONCRETE, LIGHT_GRAY_CONCRETE, RED_CONCRETE, ORANGE_DYE, LIGHT_BLUE_DYE, LIME_DYE, GRAY_DYE, RED_DYE, WHITE_BANNER,
    RED_BED, SHULKER_BOX, RED_SHULKER_BOX, OAK_DOOR, IRON_DOOR, OAK_TRAPDOOR, OAK_FENCE_GATE, OAK_BUTTON, STONE_PRESSURE_PLATE, OAK_SIGN,
    OAK_WALL_SIGN, OAK_HANGING_SIGN, OAK_SHELF, CHISELED_BOOKSHELF, CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, HOPPER, DISPENSER, DROPPER, FURNACE,
    BLAST_FURNACE, SMOKER, CRAFTER, CRAFTING_TABLE, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL, BEACON, BELL, BREWING_STAND, CAULDRON, COMPOSTER,
    ENCHANTING_TABLE, GRINDSTONE, LECTERN, LOOM, SMITHING_TABLE, STONECUTTER, CARTOGRAPHY_TABLE, FLOWER_POT, DECORATED_POT, JUKEBOX, NOTE_BLOCK,
    RESPAWN_ANCHOR, SPAWNER, VAULT, CAKE, CANDLE, CANDLE_CAKE, TURTLE_EGG, LEVER, REPEATER, COMPARATOR, DAYLIGHT_DETECTOR, REDSTONE_TORCH, TARGET,
    TNT, IRON_CHAIN, END_ROD, END_PORTAL_FRAME, STRUCTURE_BLOCK, STRUCTURE_VOID, BARRIER, WOODEN_AXE, IRON_SWORD, DIAMOND_SWORD, LEATHER_HELMET,
    GOLDEN_HELMET, SHIELD, ARROW, FLINT_AND_STEEL, WATER_BUCKET, ENDER_PEARL, STICK, FEATHER, PAPER, BOOK, WRITABLE_BOOK, KNOWLEDGE_BOOK, NAME_TAG,
    COMPASS, CLOCK, FILLED_MAP, GOLD_INGOT, GOLD_NUGGET, DIAMOND, EMERALD, GLOWSTONE_DUST, NETHER_STAR, HEART_OF_THE_SEA, BREAD, ITEM_FRAME, MINECART,
    PLAYER_HEAD, CREEPER_HEAD;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** False for the block-only materials that have no item form (liquids, fire, crops, wall variants, plants' stems). */
    public boolean isItem() {
        // Paper reads this from per-material data; here it comes from name patterns and the listed
        // constants, so a block-only constant added to this enum needs to fit one of them.
        String n = name();
        if (n.contains("WALL_") || n.endsWith("_PLANT")) return false;
        switch (this) {
            case WATER, LAVA, FIRE, SOUL_FIRE, FROSTED_ICE, CAVE_VINES, CANDLE_CAKE -> { return false; }
            default -> { return true; }
        }
    }

    /** Case-insensitive name lookup; accepts a "minecraft:" prefix and spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null in this stub; Paper rejects it with IllegalArgumentException.
        if (name == null) return null;
        String filtered = name;
        if (filtered.startsWith(NamespacedKey.MINECRAFT + ":")) filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
