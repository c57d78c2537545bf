// Stand-in runtime (not Paper API): the entity base (position, passengers, health, potion effects, scheduler). Entities
// other than players are dynamic proxies carrying the Paper interfaces of their type (Creeper, Horse as Tameable + Vehicle,
// WindCharge, ...), so the listeners' instanceof tests see them as Paper's would.
package net.lorletix.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class StandinEntity implements LivingEntity {
    final StandinServer server;
    private final UUID uuid;
    private final EntityType type;
    Location location;
    Entity self = this;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private double health = 20;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean collidable = true;
    private boolean gliding;
    private EntityScheduler scheduler;
    /** What the proxies' type-specific getters return: Projectile.getShooter, TNTPrimed.getSource, Item.getItemStack. */
    public ProjectileSource shooter;
    public Entity source;
    public ItemStack itemStack;

    StandinEntity(StandinServer server, UUID uuid, EntityType type, Location location) {
        this.server = server; this.uuid = uuid; this.type = type; this.location = location;
        // MAX_HEALTH is the only attribute, fixed at 20 for every type; any other attribute gives
        // null here, while Paper gives each living entity its type's attributes.
        attributes.put(Attribute.MAX_HEALTH, () -> 20.0);
    }

    /** The stand-in behind an entity (a player or a spawned proxy). */
    public static StandinEntity of(Entity entity) {
        return entity instanceof StandinEntity e ? e : (StandinEntity) ((Handler) Proxy.getInvocationHandler(entity)).delegate;
    }

    static Entity create(StandinServer server, EntityType type, Location location) {
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("Players join through StandinServer.join");
        StandinEntity delegate = new StandinEntity(server, UUID.randomUUID(), type, location);
        List<Class<?>> types = interfacesFor(type);
        Entity proxy = (Entity) Proxy.newProxyInstance(StandinEntity.class.getClassLoader(), types.toArray(new Class<?>[0]), new Handler(delegate));
        delegate.self = proxy;
        return proxy;
    }

    private static List<Class<?>> interfacesFor(EntityType type) {
        String n = type.name();
        List<Class<?>> list = new ArrayList<>();
        switch (n) {
            case "ITEM" -> list.add(Item.class);
            case "ITEM_FRAME" -> list.add(ItemFrame.class);
            case "PAINTING" -> list.add(Painting.class);
            case "LIGHTNING_BOLT" -> list.add(LightningStrike.class);
            case "TNT" -> list.add(TNTPrimed.class);
            case "MINECART" -> list.add(Minecart.class);
            case "ARROW" -> list.add(Projectile.class);
            case "SPLASH_POTION" -> list.add(ThrownPotion.class);
            case "WIND_CHARGE" -> list.add(WindCharge.class);
            case "CREEPER" -> list.add(Creeper.class);
            case "ENDERMAN" -> list.add(Enderman.class);
            case "SNOW_GOLEM" -> list.add(Snowman.class);
            case "ARMOR_STAND" -> list.add(ArmorStand.class);
            case "HORSE" -> list.addAll(List.of(Tameable.class, Vehicle.class));
            case "PIG" -> list.addAll(List.of(Animals.class, Vehicle.class));
            // Types not listed become a bare Monster, so a COW, say, passes instanceof Monster and
            // fails instanceof Cow here, unlike Paper.
            default -> list.add(Monster.class);
        }
        return list;
    }

    /** Routes a proxy's calls to the delegate, and the type-specific getters to its public fields. */
    private record Handler(StandinEntity delegate) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "equals": if (method.getParameterCount() == 1 && method.getDeclaringClass() == Object.class) return proxy == args[0]; break;
                case "hashCode": if (method.getParameterCount() == 0) return System.identityHashCode(delegate); break;
                case "toString": if (method.getParameterCount() == 0) return delegate.toString(); break;
                default: break;
            }
            if (method.getDeclaringClass().isAssignableFrom(StandinEntity.class)) {
                try {
                    return method.invoke(delegate, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            switch (method.getName()) {
                case "getShooter": return delegate.shooter;
                case "getSource": return delegate.source;
                case "getItemStack": return delegate.itemStack;
                default: break;
            }
            // Any other method of the proxied interfaces, such as Creeper.setPowered, throws here,
            // where Paper implements it.
            throw new UnsupportedOperationException("The stand-in entity has no " + method);
        }
    }

    void fire(Event event) { server.getPluginManager().callEvent(event); }

    /** Spawned entities stay in the game; a player stops being valid on quitting (its tasks retire). */
    boolean isValid() { return true; }

    // Entity
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public double getX() { return location.getX(); }
    @Override public double getY() { return location.getY(); }
    @Override public double getZ() { return location.getZ(); }
    /** Moves the entity there (for players: with the teleport event, see StandinPlayer). */
    public void setLocation(Location location) { this.location = location.clone(); }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        // Moves at once and returns an already completed future, where Paper's future may complete
        // later, after the target chunk is loaded.
        setLocation(target);
        return CompletableFuture.completedFuture(true);
    }

    @Override public synchronized EntityScheduler getScheduler() { return scheduler == null ? scheduler = server.scheduler().forEntity(this) : scheduler; }
    @Override public List<Entity> getPassengers() { return List.copyOf(passengers); }

    /** Seats this entity on a vehicle (Paper's Entity.addPassenger, from the vehicle's side). */
    public void mount(Entity vehicle) {
        // Neither mount nor leaveVehicle fires a mount or dismount event, whereas Paper fires both
        // and lets listeners cancel them.
        leaveVehicle();
        this.vehicle = vehicle;
        of(vehicle).passengers.add(self);
    }

    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        of(vehicle).passengers.remove(self);
        vehicle = null;
        return true;
    }

    // CommandSender / Permissible: an entity is no operator and has the default permissions of a non-op
    @Override
    public String getName() {
        StringBuilder out = new StringBuilder();
        // Always the type name in title case (SNOW_GOLEM gives "Snow Golem"), where Paper's name
        // also reflects a custom name.
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) out.append(out.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return out.toString();
    }

    @Override public boolean isOp() { return false; }
    @Override public boolean isPermissionSet(String name) { return server.permissions(this, Map.of()).containsKey(name.toLowerCase(Locale.ROOT)); }
    @Override public boolean hasPermission(String name) { return server.hasPermission(this, Map.of(), name); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return server.effectivePermissions(this, Map.of()); }

    // LivingEntity
    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double value) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (value < 0 || value > max) throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + max);
        health = value;
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    /** Paper's rule: a stronger level replaces, an equal level only lengthens; ambient/particles/icon follow the newer. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffectType t = effect.getType();
        PotionEffect old;
        synchronized (effects) { old = effects.get(t); }
        EntityPotionEffectEvent event = new EntityPotionEffectEvent((LivingEntity) self, effect,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED);
        fire(event);
        if (event.isCancelled()) return false;
        synchronized (effects) {
            if (old == null) { effects.put(t, effect); return true; }
            int amp = old.getAmplifier(), dur = old.getDuration();
            boolean amb = old.isAmbient(), particles = old.hasParticles(), icon = old.hasIcon(), changed = false;
            if (effect.getAmplifier() > amp) { amp = effect.getAmplifier(); dur = effect.getDuration(); changed = true; }
            else if (effect.getAmplifier() == amp && !old.isInfinite() && (effect.isInfinite() || effect.getDuration() > dur)) { dur = effect.getDuration(); changed = true; }
            if (!effect.isAmbient() && amb || changed) { amb = effect.isAmbient(); changed = true; }
            if (effect.hasParticles() != particles) { particles = effect.hasParticles(); changed = true; }
            if (effect.hasIcon() != icon) { icon = effect.hasIcon(); changed = true; }
            if (changed) effects.put(t, new PotionEffect(t, dur, amp, amb, particles, icon));
        }
        return true;
    }

    @Override public PotionEffect getPotionEffect(PotionEffectType type) { synchronized (effects) { return effects.get(type); } }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        PotionEffect old = getPotionEffect(type);
        if (old == null) return;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent((LivingEntity) self, null, EntityPotionEffectEvent.Action.REMOVED);
        fire(event);
        if (!event.isCancelled()) synchronized (effects) { effects.remove(type); }
    }

    /** Counts the effects down by one tick; spent ones end. */
    void tickEffects() {
        synchronized (effects) {
            effects.replaceAll((t, e) -> e.isInfinite() ? e : e.withDuration(e.getDuration() - 1));
            effects.values().removeIf(e -> !e.isInfinite() && e.getDuration() <= 0);
        }
    }

    @Override public boolean isCollidable() { return collidable; }
    @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
    @Override public boolean isGliding() { return gliding; }
    @Override public void setGliding(boolean gliding) { this.gliding = gliding; }

    @Override public String toString() { return getClass().getSimpleName() + "{" + type + "," + uuid + "," + location + "}"; }
}
