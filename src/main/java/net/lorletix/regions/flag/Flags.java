/*
 * Declares each built-in region flag as a constant and registers it with FlagRegistry while the
 * class initializes, in the order the fields are written. A private helper builds each constant:
 * it fixes the FlagType and passes the name, category, default and description to the Flag
 * constructor. alias then attaches extra names and has the registry index them, and some flags are
 * also marked with dangerous(). registerAll only forces the class to load so these initializers
 * run, and count reads the registry size. adaptValue is separate from registration: it rewrites
 * command lists written under the old command names so that each command carries an executor
 * prefix.
 */
package net.lorletix.regions.flag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every built-in flag, registered when this class is loaded.
 *
 * <p>Old names still answer through aliases: {@code ravager-grief} opens the flag
 * {@code ravager-ravage}, {@code godmode} opens {@code invincible}, {@code command-on-entry} opens
 * {@code enter-command}.</p>
 */
public final class Flags {

    /**
     * The class holds only constants and static helpers, and the private constructor means code
     * outside it cannot create an instance.
     */
    private Flags() {
    }

    /**
     * Static field initializers run from top to bottom, so flags reach FlagRegistry in the order
     * written here, with BUILD first. This one passes null as its default, while many switches
     * further down pass State.ALLOW.
     */
    public static final Flag BUILD = state("build", FlagCategory.PROTECTION, null,
            "Master switch: breaking, placing, interacting");
    /**
     * BLOCK_BREAK and BLOCK_PLACE are registered as flags of their own beside BUILD; this class
     * does not decide how they combine with it.
     */
    public static final Flag BLOCK_BREAK = state("block-break", FlagCategory.PROTECTION, null, "Breaking blocks");
    public static final Flag BLOCK_PLACE = state("block-place", FlagCategory.PROTECTION, null, "Placing blocks");
    public static final Flag INTERACT = state("interact", FlagCategory.PROTECTION, null, "Right clicking any block");
    public static final Flag USE = state("use", FlagCategory.PROTECTION, null,
            "Doors, trapdoors, buttons, levers, pressure plates, gates");
    public static final Flag CHEST_ACCESS = state("chest-access", FlagCategory.PROTECTION, null,
            "Opening containers: chests, barrels, hoppers, furnaces");
    public static final Flag ENDERCHEST_ACCESS = state("enderchest-access", FlagCategory.PROTECTION, null,
            "Opening the ender chest");
    public static final Flag USE_ANVIL = state("use-anvil", FlagCategory.PROTECTION, null, "Using the anvil");
    public static final Flag USE_DRIPLEAF = state("use-dripleaf", FlagCategory.PROTECTION, null,
            "Walking on big dripleaf");
    /**
     * alias wraps the value that state returns, so the flag is first registered under
     * item-frame-rotate and only then given its extra name.
     */
    public static final Flag ITEM_FRAME_ROTATE = alias(state("item-frame-rotate", FlagCategory.PROTECTION, null,
            "Rotating what an item frame holds"), "item-frame-rotation");
    /**
     * The registered name is the string entity-item-frame-destroy, which differs from the
     * constant's name; the same holds for PAINTING_DESTROY, ARMOR_STAND and CHORUS_TELEPORT.
     */
    public static final Flag ITEM_FRAME_DESTROY = state("entity-item-frame-destroy", FlagCategory.PROTECTION,
            null, "Destroying item frames");
    public static final Flag PAINTING_DESTROY = state("entity-painting-destroy", FlagCategory.PROTECTION,
            null, "Destroying paintings");
    public static final Flag ARMOR_STAND = state("armor-stand-manipulate", FlagCategory.PROTECTION, null,
            "Changing armor stands");
    public static final Flag VEHICLE_PLACE = state("vehicle-place", FlagCategory.PROTECTION, null,
            "Placing boats and minecarts");
    public static final Flag VEHICLE_DESTROY = state("vehicle-destroy", FlagCategory.PROTECTION, null,
            "Destroying boats and minecarts");
    public static final Flag RIDE = state("ride", FlagCategory.PROTECTION, null,
            "Getting on vehicles and mounts");
    public static final Flag TRAMPLE = alias(state("trample", FlagCategory.PROTECTION, null,
            "Trampling farmland and turtle eggs, players and mobs"), "block-trampling");
    /**
     * PISTONS and BLOCK_DROP pass State.ALLOW, unlike the protection switches above them, which
     * pass null.
     */
    public static final Flag PISTONS = state("pistons", FlagCategory.PROTECTION, State.ALLOW, "Pistons work");
    /**
     * The only flag in this class whose default is State.DENY.
     */
    public static final Flag PASSTHROUGH = state("passthrough", FlagCategory.PROTECTION, State.DENY,
            "allow = the region protects nothing, it only carries the other flags");
    public static final Flag BLOCK_DROP = state("block-drop", FlagCategory.PROTECTION, State.ALLOW,
            "Broken blocks drop items");
    public static final Flag WIND_CHARGE_BURST = state("wind-charge-burst", FlagCategory.PROTECTION, null,
            "Players' wind charges work doors, buttons and levers");
    /**
     * list sets the STRING_LIST type and takes no default parameter, so this flag and every other
     * list flag start with a null default.
     */
    public static final Flag NONPLAYER_PROTECTION_DOMAINS = list("nonplayer-protection-domains",
            FlagCategory.PROTECTION, "Pistons, liquids, dispensers, fire and trees from outside stay out; "
                    + "regions sharing a name trust each other");
    public static final Flag WORLDEDIT = state("worldedit", FlagCategory.PROTECTION, null,
            "deny = WorldEdit cannot be used here (needs WorldEdit installed)");
    /**
     * Combat flags default to State.ALLOW except INVINCIBLE, KEEP_INVENTORY and KEEP_EXP, which
     * pass null.
     */
    public static final Flag PVP = state("pvp", FlagCategory.COMBAT, State.ALLOW, "Damage between players");
    public static final Flag MOB_DAMAGE = state("mob-damage", FlagCategory.COMBAT, State.ALLOW, "Mobs can hurt players");
    public static final Flag DAMAGE_ANIMALS = state("damage-animals", FlagCategory.COMBAT, State.ALLOW,
            "Players can hurt animals");
    public static final Flag MOB_TARGET = state("mob-target", FlagCategory.COMBAT, State.ALLOW, "Mobs target players");
    public static final Flag INVINCIBLE = alias(state("invincible", FlagCategory.COMBAT, null,
            "The player takes no damage at all"), "godmode");
    public static final Flag FALL_DAMAGE = state("fall-damage", FlagCategory.COMBAT, State.ALLOW, "Fall damage");
    public static final Flag FIRE_DAMAGE = state("fire-damage", FlagCategory.COMBAT, State.ALLOW,
            "Fire and lava damage");
    public static final Flag DROWNING_DAMAGE = state("drowning-damage", FlagCategory.COMBAT, State.ALLOW,
            "Drowning damage");
    public static final Flag LIGHTNING_DAMAGE = state("lightning-damage", FlagCategory.COMBAT, State.ALLOW,
            "Lightning damage");
    public static final Flag VOID_DAMAGE = state("void-damage", FlagCategory.COMBAT, State.ALLOW, "Void damage");
    public static final Flag EXPLOSION_DAMAGE = state("explosion-damage", FlagCategory.COMBAT, State.ALLOW,
            "Explosion damage to players");
    public static final Flag KEEP_INVENTORY = state("keep-inventory", FlagCategory.COMBAT, null,
            "The inventory is kept on death");
    public static final Flag KEEP_EXP = state("keep-exp", FlagCategory.COMBAT, null, "Experience is kept on death");
    public static final Flag EXP_DROPS = state("exp-drops", FlagCategory.COMBAT, State.ALLOW,
            "Experience orbs are dropped");
    public static final Flag FIREWORK_DAMAGE = state("firework-damage", FlagCategory.COMBAT, State.ALLOW,
            "Fireworks hurt players, animals and mobs");
    /**
     * Every MOBS flag defaults to State.ALLOW except the two entity sets that follow, which get no
     * default at all.
     */
    public static final Flag MOB_SPAWNING = state("mob-spawning", FlagCategory.MOBS, State.ALLOW,
            "Natural spawning of any mob");
    /**
     * entities builds an ENTITY_SET flag with a null default; DENY_SPAWN and ALLOW_SPAWN are the
     * only two flags of that type.
     */
    public static final Flag DENY_SPAWN = entities("deny-spawn", FlagCategory.MOBS, "Entities that cannot spawn");
    public static final Flag ALLOW_SPAWN = entities("allow-spawn", FlagCategory.MOBS,
            "Entities always allowed, even with mob-spawning deny");
    public static final Flag MOB_GRIEFING = state("mob-griefing", FlagCategory.MOBS, State.ALLOW,
            "Mobs that change blocks: endermen, ravagers, sheep");
    public static final Flag CREEPER_EXPLOSION = state("creeper-explosion", FlagCategory.MOBS, State.ALLOW,
            "Creeper explosions");
    public static final Flag WITHER_DAMAGE = state("wither-damage", FlagCategory.MOBS, State.ALLOW,
            "Block damage from the wither");
    public static final Flag ENDERDRAGON_BLOCK_DAMAGE = state("enderdragon-block-damage", FlagCategory.MOBS,
            State.ALLOW, "Blocks broken by the ender dragon");
    public static final Flag GHAST_FIREBALL = state("ghast-fireball", FlagCategory.MOBS, State.ALLOW,
            "Fireball explosions");
    public static final Flag OTHER_EXPLOSION = state("other-explosion", FlagCategory.MOBS, State.ALLOW,
            "Any other entity explosion");
    public static final Flag TNT = state("tnt", FlagCategory.MOBS, State.ALLOW,
            "TNT explosions, and beds in the Nether");
    public static final Flag RAVAGER_RAVAGE = alias(state("ravager-ravage", FlagCategory.MOBS, State.ALLOW,
            "The ravager destroys crops"), "ravager-grief");
    public static final Flag SNOWMAN_TRAILS = state("snowman-trails", FlagCategory.MOBS, State.ALLOW,
            "The snow golem leaves a trail");
    public static final Flag ENDERMAN_GRIEF = state("enderman-grief", FlagCategory.MOBS, State.ALLOW,
            "Endermen pick up and place blocks");
    public static final Flag BREEZE_CHARGE_EXPLOSION = state("breeze-charge-explosion", FlagCategory.MOBS,
            State.ALLOW, "Breeze wind charges work doors, buttons and levers");
    /**
     * Every ENVIRONMENT flag, from here down to LAVA_FLOW, is a state flag that defaults to
     * State.ALLOW.
     */
    public static final Flag FIRE_SPREAD = state("fire-spread", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Fire spreading and burning");
    public static final Flag LAVA_FIRE = state("lava-fire", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Lava sets nearby blocks on fire");
    public static final Flag LIGHTER = state("lighter", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Lighting fires with flint and steel or a fire charge");
    public static final Flag LIGHTNING = state("lightning", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Lightning strikes inside the region");
    public static final Flag ICE_FORM = state("ice-form", FlagCategory.ENVIRONMENT, State.ALLOW, "Ice forming");
    public static final Flag ICE_MELT = state("ice-melt", FlagCategory.ENVIRONMENT, State.ALLOW, "Ice melting");
    public static final Flag SNOW_FALL = state("snow-fall", FlagCategory.ENVIRONMENT, State.ALLOW, "Snow piling up");
    public static final Flag SNOW_MELT = state("snow-melt", FlagCategory.ENVIRONMENT, State.ALLOW, "Snow melting");
    public static final Flag FROSTED_ICE_FORM = alias(state("frosted-ice-form", FlagCategory.ENVIRONMENT,
            State.ALLOW, "Frosted ice from Frost Walker"), "frostwalker");
    public static final Flag FROSTED_ICE_MELT = state("frosted-ice-melt", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Frosted ice melting");
    public static final Flag MUSHROOM_GROWTH = state("mushroom-growth", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Mushroom growth");
    public static final Flag LEAF_DECAY = state("leaf-decay", FlagCategory.ENVIRONMENT, State.ALLOW, "Leaf decay");
    public static final Flag GRASS_GROWTH = state("grass-growth", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Grass spreading");
    public static final Flag MYCELIUM_SPREAD = state("mycelium-spread", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Mycelium spreading");
    public static final Flag VINE_GROWTH = state("vine-growth", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Vines and kelp growing");
    public static final Flag CROP_GROWTH = state("crop-growth", FlagCategory.ENVIRONMENT, State.ALLOW, "Crop growth");
    public static final Flag SOIL_DRY = state("soil-dry", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Farmland drying out");
    public static final Flag MOISTURE_CHANGE = state("moisture-change", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Farmland moisture changes, up or down");
    public static final Flag CORAL_FADE = state("coral-fade", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Coral fading");
    public static final Flag COPPER_FADE = state("copper-fade", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Copper oxidises");
    public static final Flag SCULK_SPREAD = alias(state("sculk-spread", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Sculk spreading"), "sculk-growth");
    public static final Flag ROCK_GROWTH = state("rock-growth", FlagCategory.ENVIRONMENT, State.ALLOW,
            "Amethyst and pointed dripstone grow");
    public static final Flag WATER_FLOW = state("water-flow", FlagCategory.ENVIRONMENT, State.ALLOW, "Water flowing");
    public static final Flag LAVA_FLOW = state("lava-flow", FlagCategory.ENVIRONMENT, State.ALLOW, "Lava flowing");
    public static final Flag ENTRY = state("entry", FlagCategory.MOVEMENT, State.ALLOW,
            "Players can enter the region");
    public static final Flag EXIT = state("exit", FlagCategory.MOVEMENT, State.ALLOW,
            "Players can leave the region");
    /**
     * bool takes a Boolean default. EXIT_OVERRIDE starts at Boolean.FALSE, as do
     * DISABLE_COLLISION, NOTIFY_ENTER, NOTIFY_EXIT and BUYABLE.
     */
    public static final Flag EXIT_OVERRIDE = bool("exit-override", FlagCategory.MOVEMENT, Boolean.FALSE,
            "Leaving ignores exit when the next region allows it");
    public static final Flag EXIT_VIA_TELEPORT = state("exit-via-teleport", FlagCategory.MOVEMENT, State.ALLOW,
            "Players can leave by teleporting");
    public static final Flag ENDERPEARL = state("enderpearl", FlagCategory.MOVEMENT, State.ALLOW,
            "Using ender pearls");
    public static final Flag CHORUS_TELEPORT = state("chorus-fruit-teleport", FlagCategory.MOVEMENT, State.ALLOW,
            "Teleporting with chorus fruit");
    /**
     * location flags carry no default. Each of the five declared in this class is also marked with
     * dangerous() on the Flag returned by the helper.
     */
    public static final Flag TELEPORT = location("teleport", FlagCategory.MOVEMENT,
            "Where /rg tp takes you for this region").dangerous();
    /**
     * dangerous() is chained after alias and acts on the same object that was registered as spawn,
     * so respawn-location is already indexed before the mark is set.
     */
    public static final Flag SPAWN_LOCATION = alias(location("spawn", FlagCategory.MOVEMENT,
            "Respawn point for whoever dies in the region"), "respawn-location").dangerous();
    public static final Flag TELEPORT_ON_ENTRY = location("teleport-on-entry", FlagCategory.MOVEMENT,
            "Whoever enters the region is taken here").dangerous();
    public static final Flag TELEPORT_ON_EXIT = location("teleport-on-exit", FlagCategory.MOVEMENT,
            "Whoever leaves the region is taken here").dangerous();
    public static final Flag JOIN_LOCATION = location("join-location", FlagCategory.MOVEMENT,
            "Whoever logs in standing in the region is taken here").dangerous();
    public static final Flag FLY = state("fly", FlagCategory.MOVEMENT, null,
            "Flying allowed or denied inside the region");
    public static final Flag GLIDE = state("glide", FlagCategory.MOVEMENT, null,
            "deny = no gliding with an elytra here");
    /**
     * The 0.0 to 1.0 range appears only in the description text; this class passes no bounds to
     * the Flag, and the default is null.
     */
    public static final Flag FLY_SPEED = dbl("fly-speed", FlagCategory.MOVEMENT, null,
            "Forced flying speed, from 0.0 to 1.0");
    public static final Flag WALK_SPEED = dbl("walk-speed", FlagCategory.MOVEMENT, null,
            "Forced walking speed, from 0.0 to 1.0");
    public static final Flag SLEEP = state("sleep", FlagCategory.MOVEMENT, State.ALLOW, "Players can sleep");
    public static final Flag RESPAWN_ANCHORS = state("respawn-anchors", FlagCategory.MOVEMENT, State.ALLOW,
            "Respawn anchors can be used");
    /**
     * enumFlag is the only helper that passes a values list. List.of yields an unmodifiable list,
     * here holding four upper-case names, and GAME_MODE is also marked dangerous.
     */
    public static final Flag GAME_MODE = enumFlag("game-mode", FlagCategory.PLAYER,
            List.of("SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR"),
            "Game mode forced inside the region").dangerous();
    public static final Flag HEALTH_REGEN = alias(state("health-regen", FlagCategory.PLAYER, State.ALLOW,
            "Natural health regeneration"), "natural-health-regen");
    public static final Flag HUNGER_DRAIN = alias(state("hunger-drain", FlagCategory.PLAYER, State.ALLOW,
            "Natural hunger drain"), "natural-hunger-drain");
    /**
     * HEAL_AMOUNT has no default, while the delay, minimum and maximum below do (1, 0.0 and 20.0),
     * so every heal setting except the amount starts with a value.
     */
    public static final Flag HEAL_AMOUNT = dbl("heal-amount", FlagCategory.PLAYER, null,
            "Health healed at every interval, negative to deal damage");
    public static final Flag HEAL_DELAY = integer("heal-delay", FlagCategory.PLAYER, 1,
            "Seconds between one heal and the next");
    /**
     * Written as 0.0 rather than 0 because dbl takes a Double, and an int literal cannot box to
     * Double, so 0 would not compile.
     */
    public static final Flag HEAL_MIN_HEALTH = dbl("heal-min-health", FlagCategory.PLAYER, 0.0,
            "Does not heal below this value");
    public static final Flag HEAL_MAX_HEALTH = dbl("heal-max-health", FlagCategory.PLAYER, 20.0,
            "Does not heal above this value");
    /**
     * FEED_AMOUNT follows the heal pattern: no default, while its delay, minimum and maximum
     * default to 1, 0 and 20 as Integers.
     */
    public static final Flag FEED_AMOUNT = integer("feed-amount", FlagCategory.PLAYER, null,
            "Hunger points restored at every interval");
    public static final Flag FEED_DELAY = integer("feed-delay", FlagCategory.PLAYER, 1,
            "Seconds between one meal and the next");
    public static final Flag FEED_MIN_HUNGER = integer("feed-min-hunger", FlagCategory.PLAYER, 0,
            "Does not feed below this value");
    public static final Flag FEED_MAX_HUNGER = integer("feed-max-hunger", FlagCategory.PLAYER, 20,
            "Does not feed above this value");
    /**
     * A plain STRING_LIST; the NAME:level entries shown in the description are not parsed in this
     * class.
     */
    public static final Flag POTION_EFFECTS = alias(list("potion-effects", FlagCategory.PLAYER,
            "Effects applied while inside, for example SPEED:1,NIGHT_VISION:0"), "give-effects");
    public static final Flag BLOCKED_EFFECTS = list("blocked-effects", FlagCategory.PLAYER,
            "Effects that do not take hold here, for example SPEED,INVISIBILITY: they come back on leaving");
    public static final Flag ITEM_DROP = state("item-drop", FlagCategory.PLAYER, State.ALLOW,
            "Players can drop items");
    public static final Flag ITEM_PICKUP = state("item-pickup", FlagCategory.PLAYER, State.ALLOW,
            "Players can pick up items");
    public static final Flag ITEM_DURABILITY = state("item-durability", FlagCategory.PLAYER, State.ALLOW,
            "Tools wear out");
    public static final Flag POTION_SPLASH = state("potion-splash", FlagCategory.PLAYER, State.ALLOW,
            "Thrown potions take effect");
    public static final Flag PLAY_SOUNDS = list("play-sounds", FlagCategory.PLAYER,
            "Sounds repeated while inside: sound, every how many ticks, volume, pitch");
    public static final Flag DISABLE_COLLISION = bool("disable-collision", FlagCategory.PLAYER,
            Boolean.FALSE, "true = whoever is inside neither bumps into nor gets pushed by other entities");
    public static final Flag BLOCKED_CMDS = list("blocked-cmds", FlagCategory.CHAT,
            "Commands forbidden in here, for example /home,/spawn,/tpa");
    public static final Flag ALLOWED_CMDS = list("allowed-cmds", FlagCategory.CHAT,
            "When set, only these commands can be used in here, for example /msg,/spawn");
    public static final Flag CHAT_SEND = alias(state("chat-send", FlagCategory.CHAT, State.ALLOW,
            "Players can write in chat from inside the region"), "send-chat");
    public static final Flag CHAT_RECEIVE = alias(state("chat-receive", FlagCategory.CHAT, State.ALLOW,
            "Players read the chat from inside the region"), "receive-chat");
    public static final Flag CHAT_PREFIX = string("chat-prefix", FlagCategory.CHAT,
            "Text put before the chat messages of whoever is inside");
    public static final Flag CHAT_SUFFIX = string("chat-suffix", FlagCategory.CHAT,
            "Text put after the chat messages of whoever is inside");
    public static final Flag GREETING = string("greeting", FlagCategory.MESSAGES, "Chat message on entry");
    public static final Flag FAREWELL = string("farewell", FlagCategory.MESSAGES, "Chat message on exit");
    public static final Flag GREETING_TITLE = string("greeting-title", FlagCategory.MESSAGES,
            "Title on entry, written as title|subtitle");
    public static final Flag FAREWELL_TITLE = string("farewell-title", FlagCategory.MESSAGES,
            "Title on exit, written as title|subtitle");
    public static final Flag GREETING_ACTIONBAR = string("greeting-actionbar", FlagCategory.MESSAGES,
            "Action bar on entry");
    public static final Flag FAREWELL_ACTIONBAR = string("farewell-actionbar", FlagCategory.MESSAGES,
            "Action bar on exit");
    public static final Flag DENY_MESSAGE = string("deny-message", FlagCategory.MESSAGES,
            "Message when an action is blocked here");
    public static final Flag ENTRY_DENY_MESSAGE = string("entry-deny-message", FlagCategory.MESSAGES,
            "Message when entry is refused");
    public static final Flag EXIT_DENY_MESSAGE = string("exit-deny-message", FlagCategory.MESSAGES,
            "Message when leaving is refused");
    public static final Flag NOTIFY_ENTER = bool("notify-enter", FlagCategory.MESSAGES, Boolean.FALSE,
            "Tells whoever has shadowregions.notify when somebody enters");
    public static final Flag NOTIFY_EXIT = alias(bool("notify-exit", FlagCategory.MESSAGES, Boolean.FALSE,
            "Tells whoever has shadowregions.notify when somebody leaves"), "notify-leave");
    public static final Flag TELEPORT_MESSAGE = string("teleport-message", FlagCategory.MESSAGES,
            "Message to whoever arrives here with /rg tp");
    /**
     * Registered as enter-command with two old names indexed. adaptValue gives commands written
     * under those old names their executor prefix, while values written under enter-command itself
     * pass through unchanged.
     */
    public static final Flag ENTER_COMMAND = alias(list("enter-command", FlagCategory.MESSAGES,
            "Commands run on entry, prefixed with console: or player:"),
            "command-on-entry", "console-command-on-entry").dangerous();
    /**
     * Mirrors ENTER_COMMAND for leaving: adaptValue maps command-on-exit to the player: prefix and
     * console-command-on-exit to the console: prefix.
     */
    public static final Flag EXIT_COMMAND = alias(list("exit-command", FlagCategory.MESSAGES,
            "Commands run on exit, prefixed with console: or player:"),
            "command-on-exit", "console-command-on-exit").dangerous();
    /**
     * A STRING flag with no values list, so day, night and numbers are all held as free text here.
     */
    public static final Flag TIME_LOCK = string("time-lock", FlagCategory.WORLD,
            "Time of day seen by those inside: day, night or a number");
    /**
     * The second and last user of enumFlag; its allowed values are the three upper-case names
     * listed.
     */
    public static final Flag WEATHER_LOCK = enumFlag("weather-lock", FlagCategory.WORLD,
            List.of("CLEAR", "RAIN", "THUNDER"), "Weather seen by those inside");
    /**
     * materials builds a MATERIAL_SET with a null default. This flag, the five block sets after it
     * and BLOCKED_ITEMS are the seven flags of that type.
     */
    public static final Flag BLOCKED_BLOCKS = materials("blocked-blocks", FlagCategory.WORLD,
            "Blocks that cannot be placed or broken here");
    public static final Flag ALLOWED_BLOCKS = materials("allowed-blocks", FlagCategory.WORLD,
            "When set, only these blocks can be touched");
    public static final Flag ALLOW_BLOCK_PLACE = materials("allow-block-place", FlagCategory.WORLD,
            "Blocks that can be placed even where building is denied");
    public static final Flag DENY_BLOCK_PLACE = materials("deny-block-place", FlagCategory.WORLD,
            "Blocks that cannot be placed even where building is allowed");
    public static final Flag ALLOW_BLOCK_BREAK = materials("allow-block-break", FlagCategory.WORLD,
            "Blocks that can be broken even where building is denied");
    public static final Flag DENY_BLOCK_BREAK = materials("deny-block-break", FlagCategory.WORLD,
            "Blocks that cannot be broken even where building is allowed");
    /**
     * The alias permit-completely is indexed for this flag even though it shares no words with
     * blocked-items.
     */
    public static final Flag BLOCKED_ITEMS = alias(materials("blocked-items", FlagCategory.WORLD,
            "Items that cannot be used here"), "permit-completely");
    public static final Flag NETHER_PORTALS = state("nether-portals", FlagCategory.WORLD, State.ALLOW,
            "Nether portals can be lit or generated");
    /**
     * The only state flag marked dangerous().
     */
    public static final Flag CHUNK_UNLOAD = state("chunk-unload", FlagCategory.WORLD, State.ALLOW,
            "deny = the region's chunks always stay loaded").dangerous();
    public static final Flag ALLOW_SHOP = state("allow-shop", FlagCategory.WORLD, State.ALLOW,
            "Shop plugins can work here");
    /**
     * A Double with no default, unlike BUYABLE below, which starts at Boolean.FALSE.
     */
    public static final Flag PRICE = dbl("price", FlagCategory.WORLD, null,
            "Price of the region when it is for sale");
    public static final Flag BUYABLE = bool("buyable", FlagCategory.WORLD, Boolean.FALSE,
            "The region can be bought with /rg buy");
    public static final Flag RENT_PRICE = dbl("rent-price", FlagCategory.WORLD, null,
            "Rent for each period");
    /**
     * Kept as free text such as 7d; this class does not parse the period.
     */
    public static final Flag RENT_PERIOD = string("rent-period", FlagCategory.WORLD,
            "Length of one rent period, for example 7d");
    /**
     * The only bool flag in this class that starts at Boolean.TRUE.
     */
    public static final Flag RENT_AUTO_RENEW = bool("rent-auto-renew", FlagCategory.WORLD, Boolean.TRUE,
            "Renews by itself if the tenant has the money");

    // Registration helpers

    private static Flag state(String name, FlagCategory category, State def, String description) {
        // Each helper builds one Flag with a fixed FlagType and returns whatever
        // FlagRegistry.register returns, so each constant holds the registry's result. The last
        // constructor argument is the values list, which is null for every helper except enumFlag.
        return FlagRegistry.register(new Flag(name, FlagType.STATE, category, def, description, null));
    }

    private static Flag bool(String name, FlagCategory category, Boolean def, String description) {
        // The parameter is a Boolean, so callers pass Boolean.FALSE or Boolean.TRUE, and the
        // object is forwarded to the constructor as it is.
        return FlagRegistry.register(new Flag(name, FlagType.BOOL, category, def, description, null));
    }

    private static Flag integer(String name, FlagCategory category, Integer def, String description) {
        return FlagRegistry.register(new Flag(name, FlagType.INT, category, def, description, null));
    }

    private static Flag dbl(String name, FlagCategory category, Double def, String description) {
        return FlagRegistry.register(new Flag(name, FlagType.DOUBLE, category, def, description, null));
    }

    private static Flag string(String name, FlagCategory category, String description) {
        // The string, list, material, entity and location helpers take no default parameter and
        // always pass null in its place.
        return FlagRegistry.register(new Flag(name, FlagType.STRING, category, null, description, null));
    }

    private static Flag list(String name, FlagCategory category, String description) {
        return FlagRegistry.register(new Flag(name, FlagType.STRING_LIST, category, null, description, null));
    }

    private static Flag enumFlag(String name, FlagCategory category, List<String> values, String description) {
        // The only helper that forwards a values list, handing the caller's list to the Flag
        // constructor.
        return FlagRegistry.register(new Flag(name, FlagType.ENUM, category, null, description, values));
    }

    private static Flag materials(String name, FlagCategory category, String description) {
        return FlagRegistry.register(new Flag(name, FlagType.MATERIAL_SET, category, null, description, null));
    }

    private static Flag entities(String name, FlagCategory category, String description) {
        return FlagRegistry.register(new Flag(name, FlagType.ENTITY_SET, category, null, description, null));
    }

    private static Flag location(String name, FlagCategory category, String description) {
        return FlagRegistry.register(new Flag(name, FlagType.LOCATION, category, null, description, null));
    }

    /**
     * Varargs lets one call attach several names; ENTER_COMMAND and EXIT_COMMAND each attach two.
     */
    private static Flag alias(Flag flag, String... names) {
        // Names are attached first because indexAliases receives only the flag, so it can index
        // only names already on it.
        flag.alias(names);
        FlagRegistry.indexAliases(flag);
        // Returns the same Flag, so alias can wrap a helper call and still be chained with
        // dangerous().
        return flag;
    }

    /** Loads this class, so that every flag built by it exists in the registry. */
    public static void registerAll() {
        // the static field initializers do everything
    }

    /** The number of registered flags. */
    public static int count() {
        // Calling a static method of this class also triggers its initialization, so the flags
        // declared here are registered before the size is read. The figure is whatever
        // FlagRegistry holds, not a count taken in this class.
        return FlagRegistry.size();
    }

    /**
     * Translates a flag's written value into this plugin's sense. Only the old command aliases are
     * touched; every other value is returned as written.
     *
     * @param writtenName the name the flag was written with
     * @param raw         what the operator wrote
     * @return the value, possibly adapted
     */
    public static String adaptValue(String writtenName, String raw) {
        // If either argument is null, raw comes back unchanged, so a null value stays null and a
        // value with no name is left as written.
        if (writtenName == null || raw == null) {
            return raw;
        }
        // The trimmed copy is used for the checks and for prefixing; the early returns and the
        // default case give back the untouched raw instead.
        String value = raw.trim();
        // These clearing words are matched case-insensitively after trimming and returned as raw,
        // so writing none under command-on-entry never becomes player:none. A blank value also
        // returns here.
        if (value.isEmpty() || value.equalsIgnoreCase("none") || value.equalsIgnoreCase("unset")
                || value.equalsIgnoreCase("default") || value.equalsIgnoreCase("null")) {
            return raw;
        }
        // For example, " Console_Command_On_Entry" becomes console-command-on-entry, so
        // surrounding spaces, case and underscores in the written name do not affect the match.
        String name = writtenName.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // Only four names are rewritten; enter-command and exit-command themselves fall through to
        // default, as does every other flag.
        return switch (name) {
            // Commands written under an old alias get the executor that alias implies
            case "command-on-entry", "command-on-exit" -> prefixEach(value, "player:");
            // Gets console: instead. The result is a rebuilt string, so any spaces around the
            // commas are dropped.
            case "console-command-on-entry", "console-command-on-exit" -> prefixEach(value, "console:");
            // Returns raw rather than the trimmed value, so surrounding whitespace survives for
            // every other flag.
            default -> raw;
        };
    }

    /**
     * Splits on commas, trims each command, drops empty pieces and joins the rest with bare
     * commas, keeping their order and any duplicates. Example with executor console:: "say
     * hi,,PLAYER:spawn" gives "console:say hi,PLAYER:spawn". If every piece is empty, the result
     * is an empty string.
     */
    private static String prefixEach(String raw, String executor) {
        List<String> out = new ArrayList<>();
        // Quoting is not handled, so a comma inside a command also splits it into two commands.
        for (String part : raw.split(",")) {
            String command = part.trim();
            if (command.isEmpty()) {
                continue;
            }
            String lower = command.toLowerCase(Locale.ROOT);
            // The prefix check runs on a lowered copy, but the command keeps its written case, so
            // an existing PLAYER: prefix is neither doubled nor rewritten. A command that already
            // names an executor keeps that executor, even under the other alias.
            out.add(lower.startsWith("console:") || lower.startsWith("player:") ? command : executor + command);
        }
        return String.join(",", out);
    }
}
