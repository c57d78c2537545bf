package net.lorletix.regions.session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.api.event.RegionEnterEvent;
import net.lorletix.regions.api.event.RegionExitEvent;
import net.lorletix.regions.flag.EffectSpec;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.SoundSpec;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.listener.MovementListener;
import net.lorletix.regions.region.ApplicableRegionSet;
import net.lorletix.regions.region.Region;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WeatherType;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Owns every {@link PlayerSession} and turns the movement + tick streams into region
 * decisions. This is the core of the runtime: it crosses boundaries, fires events,
 * plays greetings/farewells, applies and restores per-player behaviour.
 */
public final class SessionManager {

    private final RegionsCore core;
    private final Map<UUID, PlayerSession> sessions = new ConcurrentHashMap<>();

    private long cacheTtl = 500L;
    private boolean cacheEnabled = true;
    private boolean autoBypass = true;
    private boolean opBypass = true;
    private boolean bypassIgnoresEffects = false;
    private boolean restoreOnExit = true;
    // Effect-interval ticks not yet counted as a whole second of region time.
    private long pendingStatTicks;

    public SessionManager(RegionsCore core) {
        this.core = core;
    }

    public void configure(boolean cacheEnabled, long cacheTtlMs, boolean autoBypass, boolean opBypass,
                          boolean bypassIgnoresEffects, boolean restoreOnExit) {
        this.cacheEnabled = cacheEnabled;
        this.cacheTtl = cacheTtlMs;
        this.autoBypass = autoBypass;
        this.opBypass = opBypass;
        this.bypassIgnoresEffects = bypassIgnoresEffects;
        this.restoreOnExit = restoreOnExit;
    }

    // session lifecycle

    public PlayerSession of(Player player) {
        // The automatic bypass default is decided once, when the session is created. Later
        // permission changes do not alter it.
        return sessions.computeIfAbsent(player.getUniqueId(), id -> {
            PlayerSession s = new PlayerSession(id);
            s.bypassDefault(autoBypassFor(player));
            return s;
        });
    }

    public PlayerSession peek(UUID id) {
        return sessions.get(id);
    }

    public int count() {
        return sessions.size();
    }

    /**
     * Restore runs before the session is removed, because restore finds the session by the
     * player's id.
     */
    public void forget(Player player) {
        restore(player);
        sessions.remove(player.getUniqueId());
        core.selections().forget(player.getUniqueId());
        core.preview().forget(player.getUniqueId());
        core.messages().forget(player.getUniqueId());
    }

    private boolean autoBypassFor(Player player) {
        if (!autoBypass) return false;
        if (opBypass && player.isOp()) return true;
        return player.hasPermission(Permissions.BYPASS);
    }

    /**
     * Live bypass check: a player bypasses if their session flag is on and they are op (when op
     * bypass is enabled) or hold a bypass permission.
     */
    public boolean bypass(Player player) {
        if (player == null) return false;
        PlayerSession s = of(player);
        // The session flag alone never grants bypass. Op status or a permission is still checked
        // live.
        if (!s.bypass()) return false;
        if (opBypass && player.isOp()) return true;
        return player.hasPermission(Permissions.BYPASS)
                || player.hasPermission(Permissions.bypassIn(player.getWorld().getName()));
    }

    public boolean toggleBypass(Player player) {
        PlayerSession s = of(player);
        s.bypass(!s.bypass());
        return s.bypass();
    }

    // region lookup

    /** The regions applying at the player's position, using the cache when enabled. */
    public ApplicableRegionSet query(Player player) {
        // locToBlock floors the coordinate, so -0.5 maps to block -1.
        int x = Location.locToBlock(player.getX());
        int y = Location.locToBlock(player.getY());
        int z = Location.locToBlock(player.getZ());
        String world = player.getWorld().getName();
        PlayerSession s = of(player);
        // A hit also requires the same world and block within the TTL. Any other position queries
        // the container and refreshes the cache.
        if (cacheEnabled && s.cacheMatches(world, x, y, z, cacheTtl)) {
            core.container().countCacheHit();
            return s.cached();
        }
        ApplicableRegionSet result = core.container().query(player.getWorld(), x, y, z);
        if (cacheEnabled) {
            s.cache(world, x, y, z, result);
        }
        return result;
    }

    /** The regions applying at an arbitrary location, for flag queries (bypasses the cache). */
    public ApplicableRegionSet queryAt(Location location) {
        return core.container().query(location);
    }

    public void invalidateAll() {
        for (PlayerSession s : sessions.values()) {
            s.invalidate();
        }
    }

    // transitions

    /**
     * Handles a possible region crossing between two positions. Applies entry/exit
     * denial, then fires the enter/exit events and plays greeting/farewell for any
     * regions gained or lost. Returns whether the movement should proceed.
     */
    public boolean handleTransition(Player player, Location from, Location to, boolean teleport) {
        // Only the destination world is checked. A move out of a disabled world into an enabled
        // one is evaluated normally.
        if (!core.worldEnabled(to.getWorld())) {
            return true; // the region system is disabled in this world
        }
        ApplicableRegionSet fromSet = core.container().query(from);
        ApplicableRegionSet toSet = core.container().query(to);
        boolean bypass = bypass(player);

        if (!bypass) {
            // Entry boundary.
            State entryTo = toSet.queryState(player, Flags.ENTRY);
            State entryFrom = fromSet.queryState(player, Flags.ENTRY);
            // Entry is refused only when moving from a non-denied set into a denied one. A player
            // already inside a denied region can still move within it.
            if (entryTo == State.DENY && entryFrom != State.DENY) {
                String custom = toSet.queryString(player, Flags.ENTRY_DENY_MESSAGE);
                if (custom != null) {
                    core.messages().send(player, "protection.denied-custom", "message",
                            core.messages().regionText(player, custom, "player", player.getName()));
                } else {
                    core.messages().send(player, "protection.denied-entry");
                }
                return false;
            }
            // Exit boundary.
            State exitFrom = fromSet.queryState(player, Flags.EXIT);
            State exitTo = toSet.queryState(player, Flags.EXIT);
            // The teleport override counts only when the caller marks this move as a teleport
            // crossing.
            boolean tpOverride = teleport && fromSet.queryState(player, Flags.EXIT_VIA_TELEPORT) == State.ALLOW;
            if (exitFrom == State.DENY && exitTo != State.DENY && !tpOverride
                    && !fromSet.queryBool(player, Flags.EXIT_OVERRIDE)) {
                String custom = fromSet.queryString(player, Flags.EXIT_DENY_MESSAGE);
                if (custom != null) {
                    core.messages().send(player, "protection.denied-custom", "message",
                            core.messages().regionText(player, custom, "player", player.getName()));
                } else {
                    core.messages().send(player, "protection.denied-exit");
                }
                return false;
            }
        }

        // Bypassing players skip both boundary checks but still get events, messages and effects.
        return applyTransition(player, fromSet, toSet, from, to);
    }

    /**
     * Apply the enter/exit diff and greeting/farewell for a fully-evaluated set
     * transition. Does not re-check boundaries; assumes the move is allowed.
     */
    public boolean applyTransition(Player player, ApplicableRegionSet fromSet, ApplicableRegionSet toSet,
                                   Location from, Location to) {
        return applyTransition(player, fromSet, toSet, from, to, false);
    }

    /**
     * As {@link #applyTransition(Player, ApplicableRegionSet, ApplicableRegionSet, Location, Location)}
     * but when {@code suppressTeleport} is set the {@code on-entry}/{@code on-exit} teleport flag is
     * not executed.
     */
    public boolean applyTransition(Player player, ApplicableRegionSet fromSet, ApplicableRegionSet toSet,
                                   Location from, Location to, boolean suppressTeleport) {
        List<Region> exited = new ArrayList<>();
        List<Region> entered = new ArrayList<>();
        for (Region r : fromSet.regions()) {
            if (!toSet.regions().contains(r)) exited.add(r);
        }
        for (Region r : toSet.regions()) {
            if (!fromSet.regions().contains(r)) entered.add(r);
        }

        // Fire cancellable events first; a cancelled exit/enter aborts the move.
        for (Region r : exited) {
            RegionExitEvent ev = new RegionExitEvent(player, r, from, to);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) {
                return false;
            }
        }
        for (Region r : entered) {
            RegionEnterEvent ev = new RegionEnterEvent(player, r, from, to);
            Bukkit.getPluginManager().callEvent(ev);
            if (ev.isCancelled()) {
                return false;
            }
        }

        if (!exited.isEmpty()) {
            // Farewells come only from regions fully left, evaluated against where the player
            // ends up (toSet).
            List<Region> remaining = toSet.regions();
            announce(player, exited, remaining, Flags.FAREWELL, Flags.FAREWELL_TITLE, Flags.FAREWELL_ACTIONBAR);
            // Commands come only from regions that Crossing.newlyCrossed keeps against the set the player
            // ends up in, the same rule farewells use.
            runCommands(player, crossed(exited, remaining, Flags.EXIT_COMMAND)
                    .queryList(player, Flags.EXIT_COMMAND));
            notifyStaff(player, exited, remaining, false);
        }
        if (!entered.isEmpty()) {
            // Mirror of farewell: a greeting comes only from a region newly entered, evaluated
            // against where the player was before (fromSet).
            List<Region> prior = fromSet.regions();
            announce(player, entered, prior, Flags.GREETING, Flags.GREETING_TITLE, Flags.GREETING_ACTIONBAR);
            runCommands(player, crossed(entered, prior, Flags.ENTER_COMMAND)
                    .queryList(player, Flags.ENTER_COMMAND));
            notifyStaff(player, entered, prior, true);
            if (core.stats().enabled()) {
                for (Region r : entered) {
                    core.stats().onEnter(r, player);
                }
            }
        }

        PlayerSession session = of(player);
        // A copy is stored, so the session's list is its own and not the set's list.
        session.currentRegions(new ArrayList<>(toSet.regions()));

        // React to a membership change immediately so effects engage as the player crosses a
        // boundary rather than waiting for the next effect tick. Re-applying on exit as well
        // releases effects when leaving.
        boolean changed = !exited.isEmpty() || !entered.isEmpty();
        // Effects are reapplied here only when membership changed. Moves within the same regions
        // wait for the periodic tick.
        if (changed) {
            applyEffects(player, toSet);
        }

        // on-entry / on-exit flag: send the player to a region's configured destination once a
        // crossing is complete.
        if (!suppressTeleport) {
            flagTeleport(player, exited, entered, fromSet.regions(), toSet.regions());
        }
        return true;
    }

    /**
     * Resolve and execute the on-entry / on-exit teleport flags for one crossing: the entry
     * destination wins over a simultaneous exit one. The teleport is scheduled on the player's
     * entity thread and runs asynchronously. Bypassing players are exempt only when bypass
     * ignores effects.
     */
    private void flagTeleport(Player player, List<Region> exited, List<Region> entered,
                              List<Region> from, List<Region> to) {
        // Returns at once unless some region uses either teleport flag.
        if (!core.usage().anyUsed(Flags.TELEPORT_ON_ENTRY, Flags.TELEPORT_ON_EXIT)) {
            return;
        }
        if (bypassIgnoresEffects && bypass(player)) {
            return;
        }
        String raw = null;
        // An entry destination is looked up first. The exit destination is used only when no entry
        // destination resolved.
        if (!entered.isEmpty()) {
            raw = crossed(entered, from, Flags.TELEPORT_ON_ENTRY).queryString(player, Flags.TELEPORT_ON_ENTRY);
        }
        if (raw == null && !exited.isEmpty()) {
            raw = crossed(exited, to, Flags.TELEPORT_ON_EXIT).queryString(player, Flags.TELEPORT_ON_EXIT);
        }
        Location dest = MovementListener.parseLocation(raw);
        if (dest == null) {
            return;
        }
        // The session gate is consulted only after a destination parsed.
        if (!of(player).flagTeleportAllowed()) {
            return;
        }
        // Run on the player's entity thread a tick later, then teleport asynchronously.
        core.scheduler().entityLater(player, () -> player.teleportAsync(dest), 1L);
    }

    /**
     * A temporary set wrapping only {@code regions} (for the single-region message/command flags),
     * inheriting the live container's group + build-mode config.
     */
    private ApplicableRegionSet only(List<Region> regions) {
        return new ApplicableRegionSet(regions, null, core.groups(), core.container().denyBuildForNonMembers());
    }

    /** A set of the crossed regions that {@link Crossing#newlyCrossed} keeps for {@code flag} against {@code against}. */
    private ApplicableRegionSet crossed(List<Region> crossed, List<Region> against, Flag flag) {
        return only(Crossing.newlyCrossed(crossed, against, flag));
    }

    /** Chat, action-bar and title notifications for crossing players. {@code among} suppresses others. */
    private void announce(Player player, List<Region> regions, List<Region> among,
                          Flag chatFlag, Flag titleFlag, Flag barFlag) {
        String chat = crossed(regions, among, chatFlag).queryString(player, chatFlag);
        if (chat != null && !chat.isBlank()) {
            player.sendMessage(resolve(player, chat));
        }
        String title = crossed(regions, among, titleFlag).queryString(player, titleFlag);
        if (title != null && !title.isBlank()) {
            // The limit of 2 splits only on the first bar. "A|B|C" gives the title "A" and the
            // subtitle "B|C".
            String[] parts = title.split("\\|", 2);
            player.showTitle(Title.title(
                    core.messages().parseUserText(parts[0], "player", player.getName()),
                    parts.length > 1 ? core.messages().parseUserText(parts[1], "player", player.getName())
                            : Component.empty()));
        }
        String bar = crossed(regions, among, barFlag).queryString(player, barFlag);
        if (bar != null && !bar.isBlank()) {
            player.sendActionBar(resolve(player, bar));
        }
    }

    /** A greeting/farewell value: {@code lang:<key>}, or inline user text. */
    private Component resolve(Player player, String value) {
        if (value.startsWith("lang:")) {
            return core.messages().render(player, value.substring("lang:".length()),
                    "player", player.getName());
        }
        return core.messages().parseUserText(value, "player", player.getName());
    }

    /**
     * Run each configured crossing command for {@code player}. A {@code console:} prefix (or no
     * prefix) runs it as the server console, a {@code player:} prefix runs it as the player. The
     * {@code <player>} / {@code %player%} / {@code %username%} placeholders resolve to the
     * player's name.
     *
     * <p>Executed via the scheduler: dispatched on the global thread, a player command then on the
     * player's entity thread. Console commands only run when enabled. Bounded to eight commands
     * per invocation.</p>
     */
    private void runCommands(Player player, List<String> commands) {
        int budget = 8;
        for (String raw : commands) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            // Blank entries are skipped before the budget is spent. Eight non-blank commands run,
            // and the ninth stops the loop.
            if (--budget < 0) {
                break;
            }
            String cmd = raw.replace("<player>", player.getName())
                    .replace("%player%", player.getName())
                    .replace("%username%", player.getName());
            boolean asConsole = true;
            // Prefixes match without regard to case. With no prefix, the command runs as the
            // console.
            if (cmd.toLowerCase(Locale.ROOT).startsWith("console:")) {
                cmd = cmd.substring("console:".length()).trim();
            } else if (cmd.toLowerCase(Locale.ROOT).startsWith("player:")) {
                cmd = cmd.substring("player:".length()).trim();
                asConsole = false;
            }
            // The slash is stripped after the prefix, so "player:/spawn" runs "spawn".
            if (cmd.startsWith("/")) {
                cmd = cmd.substring(1);
            }
            if (cmd.isBlank()) {
                continue;
            }
            final String finalCmd = cmd;
            final boolean console = asConsole;
            core.scheduler().global(() -> {
                try {
                    if (console) {
                        // The console switch is read when the task runs, not when the command was
                        // queued.
                        if (!core.consoleCommands()) {
                            return;
                        }
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    } else {
                        core.scheduler().onEntityThread(player, () -> {
                            try {
                                player.performCommand(finalCmd);
                            } catch (Exception ex) {
                                core.errors().report(ex, "region command: " + finalCmd);
                            }
                        });
                    }
                } catch (Exception ex) {
                    core.errors().report(ex, "region command: " + finalCmd);
                }
            });
        }
    }

    /** Tell players with shadowregions.notify when a player crosses a boundary of a notify-flagged region. */
    private void notifyStaff(Player player, List<Region> regions, List<Region> among, boolean entering) {
        Flag flag = entering ? Flags.NOTIFY_ENTER : Flags.NOTIFY_EXIT;
        List<Region> gained = Crossing.newlyCrossed(regions, among, flag);
        if (gained.isEmpty()) {
            return;
        }
        ApplicableRegionSet set = only(gained);
        // The notify flag is read from the newly crossed regions alone, not from the full set.
        if (!set.queryBool(player, flag)) {
            return;
        }
        // Only the first newly crossed region is named in the staff message, even when several
        // were crossed.
        String region = gained.get(0).id();
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission(Permissions.NOTIFY)) {
                core.messages().send(staff, entering ? "protection.notify-enter" : "protection.notify-exit",
                        "player", player.getName(), "region", region);
            }
        }
    }

    // effects

    /**
     * Apply the per-player region behaviours for the regions currently applying. Runs
     * on a periodic tick and whenever the region set changes on a boundary crossing. The
     * original state is remembered before being changed, so leaving a region can restore it.
     */
    public void applyEffects(Player player, ApplicableRegionSet set) {
        PlayerSession session = of(player);
        // Chat flags by state, so they also clear when the player moves outside every region.
        session.chat(set.queryState(player, Flags.CHAT_SEND) == State.DENY,
                set.queryState(player, Flags.CHAT_RECEIVE) == State.DENY);

        // Chat prefix/suffix flags: per-player name decoration. Skip the flag queries unless a
        // region actually uses them or a decoration is currently set.
        if (core.usage().anyUsed(Flags.CHAT_PREFIX, Flags.CHAT_SUFFIX)
                || session.chatPrefix() != null || session.chatSuffix() != null) {
            String prefix = set.queryString(player, Flags.CHAT_PREFIX);
            String suffix = set.queryString(player, Flags.CHAT_SUFFIX);
            session.chatDecoration(
                    prefix == null || prefix.isBlank() ? null : resolve(player, prefix),
                    suffix == null || suffix.isBlank() ? null : resolve(player, suffix));
        }

        // Deny-glide: land a player gliding into a no-glide region. Runs before the bypass gate so
        // bypass-ignores-effects cannot stop the land.
        boolean bypass = bypass(player);
        if (player.isGliding() && !bypass
                && set.queryState(player, Flags.GLIDE) == State.DENY) {
            player.setGliding(false);
        }

        // Blocked effects run before the exemption return, so a bypassing player still gets
        // suspended effects back.
        applyBlockedEffects(player, set, session, bypass);

        // Flags that force player state can be exempted for bypassing staff.
        if (bypassIgnoresEffects && bypass) {
            return;
        }

        applyCollision(player, set, session);
        applySounds(player, set, session);

        // game-mode: each property restores independently.
        String gm = set.queryString(player, Flags.GAME_MODE);
        if (gm != null) {
            try {
                GameMode mode = GameMode.valueOf(gm.toUpperCase(Locale.ROOT));
                if (player.getGameMode() != mode) {
                    // The original mode is remembered only when a change is actually made.
                    session.rememberGameMode(player.getGameMode());
                    player.setGameMode(mode);
                }
            } catch (IllegalArgumentException ignored) {
                // unknown game mode, safely ignored
            }
        } else if (session.gameModeApplied() && restoreOnExit) {
            GameMode original = session.originalGameMode();
            session.clearGameMode();
            if (original != null && player.getGameMode() != original) player.setGameMode(original);
        }

        // fly: when flight is taken away also stop the player flying, and restore it to what it
        // was before we touched it.
        State fly = set.queryState(player, Flags.FLY);
        if (fly != null) {
            session.rememberFlight(player.getAllowFlight());
            boolean canFly = fly == State.ALLOW;
            if (player.getAllowFlight() != canFly) {
                player.setAllowFlight(canFly);
                // Flying is stopped only when flight is being taken away and the player is in the
                // air.
                if (!canFly && player.isFlying()) player.setFlying(false);
            }
        } else if (session.flightApplied() && restoreOnExit) {
            Boolean original = session.originalAllowFlight();
            session.clearFlight();
            if (original != null && player.getAllowFlight() != original) {
                player.setAllowFlight(original);
                if (!original && player.isFlying()) player.setFlying(false);
            }
        }

        Double flySpeed = set.queryDouble(player, Flags.FLY_SPEED);
        if (flySpeed != null) {
            session.rememberFlySpeed(player.getFlySpeed());
            // Clamped to the -1..1 speed range. For example, 2.5 becomes 1.0 and -3 becomes -1.0.
            float target = clampSpeed(flySpeed);
            if (player.getFlySpeed() != target) player.setFlySpeed(target);
        } else if (session.flySpeedApplied() && restoreOnExit) {
            Float original = session.originalFlySpeed();
            session.clearFlySpeed();
            if (original != null) player.setFlySpeed(original);
        }

        Double walkSpeed = set.queryDouble(player, Flags.WALK_SPEED);
        if (walkSpeed != null) {
            session.rememberWalkSpeed(player.getWalkSpeed());
            float target = clampSpeed(walkSpeed);
            if (player.getWalkSpeed() != target) player.setWalkSpeed(target);
        } else if (session.walkSpeedApplied() && restoreOnExit) {
            Float original = session.originalWalkSpeed();
            session.clearWalkSpeed();
            if (original != null) player.setWalkSpeed(original);
        }

        // time-lock / weather-lock are per-player (setPlayerTime / setPlayerWeather), reverted
        // to the world's own cycle as soon as the player leaves the region.
        String timeLock = set.queryString(player, Flags.TIME_LOCK);
        // A value that fails to parse counts as no lock, so an earlier lock is reset.
        Long lockedTime = timeLock == null ? null : parseTime(timeLock);
        if (lockedTime != null) {
            // With relative set to false, the player's clock stays at this value rather than
            // advancing with the world.
            player.setPlayerTime(lockedTime, false);
            session.timeApplied(true);
        } else if (session.timeApplied()) {
            session.timeApplied(false);
            player.resetPlayerTime();
        }

        WeatherType weatherLock = weatherOf(set.queryString(player, Flags.WEATHER_LOCK));
        if (weatherLock != null) {
            player.setPlayerWeather(weatherLock);
            session.weatherApplied(true);
        } else if (session.weatherApplied()) {
            session.weatherApplied(false);
            player.resetPlayerWeather();
        }
    }

    private static WeatherType weatherOf(String value) {
        if (value == null) return null;
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "CLEAR" -> WeatherType.CLEAR;
            // WeatherType has only CLEAR and DOWNFALL, so rain and thunder both map to DOWNFALL.
            case "RAIN", "THUNDER" -> WeatherType.DOWNFALL;
            default -> null;
        };
    }

    private static float clampSpeed(double requested) {
        return (float) Math.max(-1.0, Math.min(1.0, requested));
    }

    /**
     * Suspends configured potion effects while the player is inside. The original effect is kept
     * so it can be returned with its remaining duration once no applying region blocks it.
     */
    private void applyBlockedEffects(Player player, ApplicableRegionSet set, PlayerSession session, boolean bypass) {
        // Skips the work unless the flag is in use or effects are still held from before.
        if (!core.usage().used(Flags.BLOCKED_EFFECTS) && session.suspended().isEmpty()) {
            return;
        }
        // A bypassing player has nothing denied, so every suspended effect is returned below.
        Set<PotionEffectType> denied = bypass ? Set.of() : blockedEffects(player, set);

        for (PotionEffectType type : denied) {
            PotionEffect current = player.getPotionEffect(type);
            if (current == null) continue;
            // putIfAbsent keeps the first removed effect and its removal time. A later tick
            // therefore cannot reset the suspension clock.
            session.suspended().putIfAbsent(type, new PlayerSession.Suspended(current, System.currentTimeMillis()));
            player.removePotionEffect(type);
        }
        if (session.suspended().isEmpty()) return;

        Iterator<Map.Entry<PotionEffectType, PlayerSession.Suspended>> iterator =
                session.suspended().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PotionEffectType, PlayerSession.Suspended> entry = iterator.next();
            // Types still denied stay suspended. Every other entry is removed and given back.
            if (denied.contains(entry.getKey())) continue;
            iterator.remove();
            giveBack(player, session, entry.getValue());
        }
    }

    /** The potion effect types this set suspends for the player right now. */
    public Set<PotionEffectType> blockedEffects(Player player, ApplicableRegionSet set) {
        List<String> entries = set.queryList(player, Flags.BLOCKED_EFFECTS);
        if (entries.isEmpty()) return Set.of();
        Set<PotionEffectType> denied = new HashSet<>();
        for (String entry : entries) {
            PotionEffectType type = effectType(EffectSpec.parse(entry));
            if (type != null) denied.add(type);
        }
        return denied;
    }

    private static void giveBack(Player player, PlayerSession session, PlayerSession.Suspended suspended) {
        PotionEffect original = suspended.effect();
        int remaining = original.getDuration();
        if (!original.isInfinite()) {
            long wallMs = System.currentTimeMillis() - suspended.removedAt();
            // The restored effect loses the wall time spent suspended (50 ms per tick).
            remaining = (int) Math.max(0L, remaining - (wallMs / 50L));
            // An effect whose time ran out while suspended is dropped instead of being re-added.
            if (remaining <= 0) return;
        }
        // The flag is set only around this one add, and the finally clears it even if the add
        // throws.
        session.givingBack(true);
        try {
            player.addPotionEffect(original.withDuration(remaining));
        } finally {
            session.givingBack(false);
        }
    }

    /** Turns player collision off while a region disables it, restoring the remembered state afterwards. */
    private void applyCollision(Player player, ApplicableRegionSet set, PlayerSession session) {
        if (!core.usage().used(Flags.DISABLE_COLLISION) && session.originalCollidable() == null) {
            return;
        }
        if (set.queryBool(player, Flags.DISABLE_COLLISION)) {
            session.rememberCollidable(player.isCollidable());
            if (player.isCollidable()) {
                player.setCollidable(false);
            }
            return;
        }
        Boolean original = session.originalCollidable();
        if (original == null) {
            return;
        }
        session.clearCollidable();
        if (player.isCollidable() != original) {
            player.setCollidable(original);
        }
    }

    /** Plays configured sounds when their interval has elapsed, and stops those no longer applying. */
    private void applySounds(Player player, ApplicableRegionSet set, PlayerSession session) {
        Map<String, Long> scheduled = session.soundsDue();
        if (!core.usage().used(Flags.PLAY_SOUNDS) && scheduled.isEmpty()) return;

        List<String> entries = set.queryList(player, Flags.PLAY_SOUNDS);
        // Sounds that no longer apply are stopped and forgotten first, so a later re-entry finds
        // no due time and plays at once.
        Iterator<String> active = scheduled.keySet().iterator();
        while (active.hasNext()) {
            String entry = active.next();
            // Entries are matched by their exact raw string, so a differently written but equal
            // entry counts as a different sound.
            if (entries.contains(entry)) continue;
            active.remove();
            SoundSpec spec = SoundSpec.parse(entry);
            if (spec != null) player.stopSound(soundKey(spec.sound()));
        }

        long now = System.currentTimeMillis();
        for (String entry : entries) {
            SoundSpec spec = SoundSpec.parse(entry);
            if (spec == null) continue;
            Long due = scheduled.get(entry);
            if (due != null && due > now) continue;
            player.playSound(player, soundKey(spec.sound()), SoundCategory.MASTER,
                    spec.volume(), spec.pitch());
            // An interval of 0 or less plays the sound once and never again while the entry keeps
            // applying. Removing the entry above lets it play again on the next entry.
            scheduled.put(entry, spec.intervalTicks() <= 0
                    ? Long.MAX_VALUE
                    : now + spec.intervalMillis());
        }
    }

    /** Accepts namespaced keys as written, and Bukkit {@link Sound} constant names mapped to their key. */
    private static String soundKey(String raw) {
        // A dot or a colon marks a namespaced key, which is passed through unchanged.
        if (raw.contains(".") || raw.contains(":")) {
            return raw;
        }
        try {
            Object enumValue = Sound.class.getField(raw.toUpperCase(Locale.ROOT)).get(null);
            if (enumValue instanceof Keyed keyed) {
                return keyed.getKey().toString();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // not a known constant: fall back to the lower-cased name
        }
        // Anything that is not a Sound constant falls back to its lower-cased name.
        return raw.toLowerCase(Locale.ROOT);
    }

    /** A numeric tick value, or a named cycle point; anything else is ignored, never guessed. */
    private static Long parseTime(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            // Named points are fixed tick values. Any other value must be a plain long, or it is
            // rejected.
            case "day" -> 1000L;
            case "noon" -> 6000L;
            case "night" -> 13000L;
            case "midnight" -> 18000L;
            default -> {
                try {
                    yield Long.parseLong(v);
                } catch (NumberFormatException e) {
                    yield null;
                }
            }
        };
    }

    /** Undoes every effect this player holds, to their recorded originals. */
    public void restore(Player player) {
        // Uses get rather than of, so restoring a player without a session does not create one.
        PlayerSession s = sessions.get(player.getUniqueId());
        if (s == null) return;
        // Restore the recorded property, never merely enforce Survival/non-flight generally.
        if (s.gameModeApplied() && s.originalGameMode() != null) {
            player.setGameMode(s.originalGameMode());
            s.clearGameMode();
        }
        if (s.flightApplied() && s.originalAllowFlight() != null) {
            player.setAllowFlight(s.originalAllowFlight());
            s.clearFlight();
        }
        if (s.flySpeedApplied() && s.originalFlySpeed() != null) {
            player.setFlySpeed(s.originalFlySpeed());
            s.clearFlySpeed();
        }
        if (s.walkSpeedApplied() && s.originalWalkSpeed() != null) {
            player.setWalkSpeed(s.originalWalkSpeed());
            s.clearWalkSpeed();
        }
        // Collision is restored whenever an original was recorded. There is no separate applied
        // flag for it.
        if (s.originalCollidable() != null) {
            player.setCollidable(s.originalCollidable());
            s.clearCollidable();
        }
        // Iterates a snapshot of the suspended effects. The map is cleared afterwards, including
        // expired entries that giveBack skipped.
        for (PlayerSession.Suspended suspended : new ArrayList<>(s.suspended().values())) {
            giveBack(player, s, suspended);
        }
        s.suspended().clear();
        for (String entry : s.soundsDue().keySet()) {
            SoundSpec spec = SoundSpec.parse(entry);
            if (spec != null) player.stopSound(soundKey(spec.sound()));
        }
        s.soundsDue().clear();
        s.chatDecoration(null, null);
        if (s.timeApplied()) {
            s.timeApplied(false);
            player.resetPlayerTime();
        }
        if (s.weatherApplied()) {
            s.weatherApplied(false);
            player.resetPlayerWeather();
        }
    }

    public void restoreAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            restore(player);
        }
    }

    // tick flags: heal / feed / effects / stats

    /** Periodic per-player effects from regions. Cheap no-op when no region defines them. */
    public void tick() {
        boolean heal = core.usage().used(Flags.HEAL_AMOUNT);
        boolean feed = core.usage().used(Flags.FEED_AMOUNT);
        boolean effects = core.usage().used(Flags.POTION_EFFECTS);
        // Flags that hold player state need the per-tick applyEffects pass, so they can be
        // reapplied or released.
        boolean held = core.usage().anyUsed(Flags.GAME_MODE, Flags.FLY, Flags.FLY_SPEED)
                || core.usage().anyUsed(Flags.WALK_SPEED, Flags.TIME_LOCK, Flags.WEATHER_LOCK)
                || core.usage().anyUsed(Flags.CHAT_SEND, Flags.CHAT_RECEIVE)
                || core.usage().anyUsed(Flags.CHAT_PREFIX, Flags.CHAT_SUFFIX, Flags.GLIDE)
                || core.usage().anyUsed(Flags.BLOCKED_EFFECTS, Flags.DISABLE_COLLISION, Flags.PLAY_SOUNDS);
        boolean stats = core.stats().enabled();
        if (!heal && !feed && !effects && !held && !stats) {
            return;
        }
        // Seconds are computed once per tick before dispatch, so every player gets the same value
        // and only this thread updates pendingStatTicks.
        long seconds = elapsedSeconds(core.effectsInterval());
        for (Player player : Bukkit.getOnlinePlayers()) {
            core.scheduler().onEntityThread(player, () ->
                    tickPlayer(player, heal, feed, effects, held, stats, seconds));
        }
    }

    /**
     * Convert the repeating effect interval into whole seconds, carrying the sub-second
     * remainder over to the next call.
     */
    long elapsedSeconds(int effectsIntervalTicks) {
        // Carries sub-second ticks between calls. With a 30-tick interval, the first call yields 1
        // second and keeps 10 ticks, and the next yields 2 seconds and keeps 0. An interval of
        // zero or less still counts as 1 tick.
        pendingStatTicks += Math.max(1, effectsIntervalTicks);
        long elapsed = pendingStatTicks / 20L;
        pendingStatTicks %= 20L;
        return elapsed;
    }

    /** One effect tick for a player, run on that player's entity thread. */
    private void tickPlayer(Player p, boolean heal, boolean feed, boolean effects, boolean held,
                            boolean stats, long seconds) {
        // The task runs later on the entity thread, and the player may have gone offline by then.
        if (!p.isOnline()) {
            return; // left between the global dispatch and this entity-thread task
        }
        if (!core.worldEnabled(p.getWorld())) {
            return; // never tick effects in a disabled world
        }
        if (!core.container().isProtected(p.getWorld())) {
            return;
        }
        ApplicableRegionSet set = query(p);
        // Re-apply the per-player region state each tick so it survives external resets.
        if (held) applyEffects(p, set);
        if (set.isEmpty()) {
            return;
        }
        if (stats) {
            for (Region r : set.regions()) {
                // seconds can be 0 on ticks that did not complete a whole second.
                core.stats().addTime(r, seconds);
            }
        }
        if (heal) applyHeal(p, set);
        if (feed) applyFeed(p, set);
        if (effects) applyPotions(p, set);
    }

    private void applyHeal(Player p, ApplicableRegionSet set) {
        Double amount = set.queryDouble(p, Flags.HEAL_AMOUNT);
        if (amount == null || amount == 0.0) return;
        Integer delaySec = set.queryInt(p, Flags.HEAL_DELAY);
        // A missing delay means 1 second and a negative one means 0. For example, a delay of 5
        // gives 5000 ms.
        long delayMs = (delaySec == null ? 1 : Math.max(0, delaySec)) * 1000L;
        if (!of(p).healDue(delayMs)) return; // honour the heal-delay knob
        Double min = set.queryDouble(p, Flags.HEAL_MIN_HEALTH);
        Double max = set.queryDouble(p, Flags.HEAL_MAX_HEALTH);
        // 20.0 is used when the player has no max-health attribute.
        double maxHealth = p.getAttribute(Attribute.MAX_HEALTH) == null
                ? 20.0 : p.getAttribute(Attribute.MAX_HEALTH).getValue();
        double floor = min == null ? 0.0 : min;
        double cap = max == null ? maxHealth : Math.min(max, maxHealth);
        double health = p.getHealth();
        // Healing stops at the cap and damage stops at the floor, without calling healed.
        if (amount > 0 && health >= cap) return;
        if (amount < 0 && health <= floor) return;
        p.setHealth(healed(health, amount, floor, cap, maxHealth));
    }

    /**
     * Clamp a requested health value within the region's resolved bounds and the actual Bukkit
     * attribute bounds. Health 0 is allowed only when 0 is the genuine lower limit; otherwise the
     * smallest valid positive health is used, avoiding accidental death.
     */
    static double healed(double health, double amount, double floor, double cap, double maxHealth) {
        // First clamps to 0..maxHealth. For example, health 19.5 plus 2 with a max of 20 gives 20.
        double next = Math.max(0.0, Math.min(maxHealth, health + amount));
        // Reaching 0 is returned as 0, which can kill, only when the region floor is 0 or below.
        if (next <= 0 && floor <= 0.0) return 0.0;
        // With no positive floor, the lowest living health is 0.1. For example, health 0.5 with
        // amount -0.45 gives 0.1, not 0.05.
        double effectiveFloor = floor <= 0.0 ? 0.1 : floor;
        return Math.max(effectiveFloor, Math.min(cap, next));
    }

    private void applyFeed(Player p, ApplicableRegionSet set) {
        Integer amount = set.queryInt(p, Flags.FEED_AMOUNT);
        if (amount == null || amount == 0) return;
        Integer delaySec = set.queryInt(p, Flags.FEED_DELAY);
        long delayMs = (delaySec == null ? 1 : Math.max(0, delaySec)) * 1000L;
        if (!of(p).feedDue(delayMs)) return; // honour the feed-delay knob
        Integer min = set.queryInt(p, Flags.FEED_MIN_HUNGER);
        Integer max = set.queryInt(p, Flags.FEED_MAX_HUNGER);
        int floor = min == null ? 0 : min;
        // The cap never exceeds 20, even when the region sets a higher maximum.
        int cap = max == null ? 20 : Math.min(20, max);
        int food = p.getFoodLevel();
        if (amount > 0 && food >= cap) return;
        if (amount < 0 && food <= floor) return;
        // Keeps food between floor and cap. For example, food 18 plus 5 with a cap of 20 gives 20.
        p.setFoodLevel(Math.max(floor, Math.min(cap, food + amount)));
    }

    private void applyPotions(Player p, ApplicableRegionSet set) {
        List<String> entries = set.queryList(p, Flags.POTION_EFFECTS);
        if (entries.isEmpty()) return;
        // Lasts at least three intervals, and never under 40 ticks, so the effect cannot lapse
        // between refreshes. An interval of 20 gives 60 ticks and an interval of 5 gives 40.
        int duration = Math.max(40, core.effectsInterval() * 3);
        for (String entry : entries) {
            EffectSpec spec = EffectSpec.parse(entry);
            PotionEffectType type = effectType(spec);
            if (type == null) continue;
            // Refreshed each tick with a duration beyond the tick interval; ambient, without
            // particles or icon.
            p.addPotionEffect(new PotionEffect(type, duration, spec.amplifier(), true, false, false));
        }
    }

    /** Resolve an effect key through Bukkit's effect registry. */
    private static PotionEffectType effectType(EffectSpec spec) {
        if (spec == null) return null;
        NamespacedKey key = NamespacedKey.fromString(spec.key());
        if (key == null) return null;
        try {
            return Registry.EFFECT.get(key);
        } catch (Exception ignored) {
            return null;
        }
    }
}
