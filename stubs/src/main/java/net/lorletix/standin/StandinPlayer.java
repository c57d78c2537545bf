// Stand-in runtime (not Paper API): an online player. Messages are recorded as plain text and printed through
// StandinServer.out; op status and permission nodes live on the server (they outlast a session, like ops.json and a
// permissions plugin); opening a menu prints it.
package net.lorletix.standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class StandinPlayer extends StandinEntity implements Player {
    private final String name;
    private final StandinInventory.Player inventory;
    private final StandinInventory crafting;
    private volatile InventoryView openView;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile boolean sneaking;
    private volatile float flySpeed = 0.1f;
    private volatile float walkSpeed = 0.2f;
    private volatile int food = 20;
    private volatile long playerTime;
    private volatile boolean playerTimeRelative = true;
    private volatile WeatherType playerWeather;
    private volatile Location lastDeath;
    private volatile Locale locale = Locale.US;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private volatile int particles;
    volatile boolean online = true;

    StandinPlayer(StandinServer server, String name, UUID uuid, Location location) {
        super(server, uuid, EntityType.PLAYER, location);
        this.name = name;
        this.inventory = new StandinInventory.Player(this);
        this.crafting = new StandinInventory(this, 5, null);
    }

    /** Carries what a server keeps between sessions (position, inventory, game state) over from the last one. */
    void restore(StandinPlayer last) {
        location = last.getLocation();
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, last.inventory.getItem(i));
        gameMode = last.gameMode; allowFlight = last.allowFlight; flying = last.flying; flySpeed = last.flySpeed; walkSpeed = last.walkSpeed;
        food = last.food; lastDeath = last.lastDeath; locale = last.locale;
        effects.putAll(last.effects);
    }

    @Override boolean isValid() { return online; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Locale locale() { return locale; }
    /** Sets the client locale (stand-in only). */
    public void locale(Locale value) { locale = value; }

    // messages
    /** Every message received, as plain text (action bars, titles and kicks prefixed), oldest first. */
    public List<String> messages() { return messages; }
    /** The sound keys played ("stop " + key for stopped ones), oldest first. */
    public List<String> sounds() { return sounds; }
    /** How many particles were shown to this player. */
    public int particleCount() { return particles; }

    private void receive(String text) {
        messages.add(text);
        StandinServer.out(name, text);
    }

    private static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    /**
     * Nothing is sent to a client in this stub: each message is recorded as plain text, so
     * colours, hover and click parts are lost.
     */
    @Override public void sendMessage(Component message) { receive(plain(message)); }
    @Override public void sendActionBar(Component message) { receive("[actionbar] " + plain(message)); }
    @Override public void showTitle(Title title) { receive("[title] " + plain(title.title()) + " / " + plain(title.subtitle())); }

    @Override
    public void kick(Component message) {
        receive("[kick] " + plain(message));
        server.quit(this);
    }

    @Override public boolean performCommand(String command) { return server.pluginManager().dispatch(this, command); }

    // op and permissions
    @Override public boolean isOp() { return server.isOp(getUniqueId()); }
    /** Sets a permission node for this player (true/false), or unsets it (null). */
    public void permission(String node, Boolean value) { server.setPermission(getUniqueId(), node, value); }
    private Map<String, Boolean> explicit() { return server.explicitPermissions(getUniqueId()); }
    @Override public boolean isPermissionSet(String node) { return server.permissions(this, explicit()).containsKey(node.toLowerCase(Locale.ROOT)); }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, explicit(), node); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return server.effectivePermissions(this, explicit()); }

    // position
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        // Paper loads the target chunks before an asynchronous teleport; here no chunk is loaded,
        // and off the main thread the future completes only when the server runs the queued task.
        if (server.isPrimaryThread()) return CompletableFuture.completedFuture(teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN));
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        server.runOnMain(() -> result.complete(teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN)));
        return result;
    }

    /** Teleports with PlayerTeleportEvent (and PlayerChangedWorldEvent); false when a handler cancelled it. */
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (!online) return false;
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, target.clone(), cause);
        fire(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        if (openView != null) closeInventory();
        World old = from.getWorld();
        setLocation(event.getTo());
        if (old != event.getTo().getWorld()) fire(new PlayerChangedWorldEvent(this));
        return true;
    }

    @Override public Location getLastDeathLocation() { return lastDeath == null ? null : lastDeath.clone(); }
    /** Sets where the player last died (stand-in only). */
    public void setLastDeathLocation(Location location) { lastDeath = location == null ? null : location.clone(); }

    // inventories and menus
    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired here, so a handler cannot cancel the opening, unlike
        // Paper.
        if (openView != null) closeInventory();
        InventoryView view = new StandinInventory.View(top);
        openView = view;
        printMenu();
        return view;
    }

    /** Prints the open menu (title and items by slot), or nothing when none is open. */
    public void printMenu() {
        InventoryView view = openView;
        if (view != null && view.getTopInventory() instanceof StandinInventory top) for (String line : top.describe()) StandinServer.out(name, line);
    }

    @Override public InventoryView getOpenInventory() { InventoryView v = openView; return v != null ? v : new StandinInventory.View(crafting); }

    /** Closes the open menu with InventoryCloseEvent (nothing happens when none is open). */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        StandinServer.out(name, "[menu] closed");
        fire(new InventoryCloseEvent(view));
    }

    // game state
    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * No PlayerGameModeChangeEvent is fired in this stub, unlike Paper, where a handler can cancel
     * the change.
     */
    @Override public void setGameMode(GameMode mode) { if (mode == null) throw new IllegalArgumentException("GameMode cannot be null"); gameMode = mode; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { food = value; }
    @Override public boolean isSneaking() { return sneaking; }
    /** Starts or stops sneaking (stand-in only). */
    public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean flight) { if (!flight) flying = false; allowFlight = flight; }
    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    private static void speed(float value) {
        if (value < -1f) throw new IllegalArgumentException(value + " is too low");
        if (value > 1f) throw new IllegalArgumentException(value + " is too high");
    }

    @Override public float getFlySpeed() { return flySpeed; }
    @Override public void setFlySpeed(float value) { speed(value); flySpeed = value; }
    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float value) { speed(value); walkSpeed = value; }
    @Override public void setPlayerTime(long time, boolean relative) { playerTime = time; playerTimeRelative = relative; }
    @Override public void resetPlayerTime() { setPlayerTime(0, true); }
    /** The time this player sees (Paper's Player.getPlayerTime). */
    public long getPlayerTime() { return playerTimeRelative ? getWorld().getFullTime() + playerTime : playerTime; }
    public boolean isPlayerTimeRelative() { return playerTimeRelative; }
    @Override public void setPlayerWeather(WeatherType type) { playerWeather = type; }
    @Override public void resetPlayerWeather() { playerWeather = null; }
    /** The weather this player sees, null when it follows the world (Paper's Player.getPlayerWeather). */
    public WeatherType getPlayerWeather() { return playerWeather; }

    // effects shown to the player only
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { sounds.add(sound.getKey().toString()); }
    /**
     * Only the sound string is recorded here; the entity, category, volume and pitch are ignored,
     * where Paper plays the sound at that entity for the client.
     */
    @Override public void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch) { sounds.add(sound); }
    @Override public void stopSound(String sound) { sounds.add("stop " + sound); }
    /**
     * Only the count is added here; the particle, position, offsets and data are ignored, and a
     * count of 0 adds nothing although the client shows one particle for it.
     */
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) { particles += count; }

    @Override public String toString() { return "StandinPlayer{name=" + name + "}"; }
}
