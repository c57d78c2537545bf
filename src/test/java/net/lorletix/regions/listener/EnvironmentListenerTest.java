/*
 * Fires Bukkit environment events (fire, fluid flow, fading, forming, growth, portals, lightning,
 * snow trails, soil moisture and tree growth) at blocks in the world named world and checks which
 * ones the flags of Alice's home region stop. Each test first calls aliceHome and sets flags
 * through run with rg flag commands. It then builds the blocks the event names with block, state
 * or soil and hands a new event to fire. Most checks read only the cancelled state. The last tree
 * check instead reads the fired event's block list, because a protection domain trims that list
 * rather than cancelling.
 */
package net.lorletix.regions.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.MoistureChangeEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.junit.jupiter.api.Test;

class EnvironmentListenerTest extends ServerTest {

    /**
     * Looks the world up on every call instead of keeping it, so it always reflects the world the
     * server currently holds.
     */
    private StandinWorld world() {
        return server.server().world("world");
    }

    /**
     * The type is set before the block is fetched, so the returned Block already reports the given
     * material when an event is built from it.
     */
    private Block block(Material type, int x, int y, int z) {
        world().setType(x, y, z, type);
        return world().getBlockAt(x, y, z);
    }

    /** A state of the given material, as a new state the event announces. */
    private BlockState state(Material type) {
        // Every call rewrites the one cell at 100, 60, 100, far from home at x 0 to 10, so the
        // state stands for a new state without touching any block the event is about.
        return block(type, 100, 60, 100).getState();
    }

    /**
     * Writes farmland of the given moisture at x, 60, 3 with physics off; soil(3, 0) lands inside
     * home and soil(100, 7) far outside, where only its state is used as the event's new state.
     */
    private Block soil(int x, int moisture) {
        Block block = world().getBlockAt(x, 60, 3);
        block.setBlockData(Bukkit.createBlockData("farmland[moisture=" + moisture + "]"), false);
        return block;
    }

    /**
     * The cast requires the event to implement Cancellable; the result is the cancelled state
     * after fire returns.
     */
    private static boolean cancelled(Event event) {
        return ((Cancellable) fire(event)).isCancelled();
    }

    @Test
    void fireIsJudgedByItsCauseAndTheLighterIsToldWhy() {
        aliceHome();
        // Bob is a non-member; lighter covers player ignitions, while fire-spread covers spreading
        // and burning.
        run("join Bob", "rg flag home lighter deny", "rg flag home fire-spread deny");
        Block grass = block(Material.GRASS_BLOCK, 5, 60, 5);
        // Flint and steel at 5, 60, 5 is inside home, so the lighter flag cancels it and Bob is
        // told the owner's name.
        assertTrue(cancelled(new BlockIgniteEvent(grass, IgniteCause.FLINT_AND_STEEL, online("Bob"))));
        assertSaid(online("Bob").messages(), "You cannot do that here: this area belongs to Alice.");
        // The same block lit by spread from a neighbouring fire is cancelled through fire-spread,
        // as is the burning of the planks above it.
        assertTrue(cancelled(new BlockIgniteEvent(grass, IgniteCause.SPREAD, block(Material.FIRE, 5, 60, 6))));
        assertTrue(cancelled(new BlockBurnEvent(block(Material.OAK_PLANKS, 5, 61, 5), null)));
        // Lava ignition passes with both flags denied; the cast picks the Entity constructor,
        // since a bare null would match both the Entity and the Block overloads.
        assertFalse(cancelled(new BlockIgniteEvent(grass, IgniteCause.LAVA, (org.bukkit.entity.Entity) null)));
        // At 20, 60, 20 the spread is outside home, so no flag applies.
        assertFalse(cancelled(new BlockIgniteEvent(block(Material.GRASS_BLOCK, 20, 60, 20), IgniteCause.SPREAD,
                block(Material.FIRE, 20, 60, 21))));
    }

    @Test
    void fluidsStayOutOfADomainAndFlowWhereTheirFlagAllows() {
        aliceHome();
        // Setting a protection domain makes home refuse changes that reach in from outside, even
        // with no flow flag set.
        run("rg flag home nonplayer-protection-domains farm");
        Block outside = block(Material.WATER, 11, 60, 5);
        Block edge = block(Material.WATER, 10, 60, 5);
        // x=11 is outside and x=10 is home's edge, so this flow across the border is cancelled.
        assertTrue(cancelled(new BlockFromToEvent(outside, edge)));
        // A flow that starts and ends inside home is left alone.
        assertFalse(cancelled(new BlockFromToEvent(edge, block(Material.AIR, 9, 60, 5))));
        run("rg flag home water-flow deny");
        // The target cell keeps the air set in the step before; with water-flow denied the same
        // inside flow is now cancelled.
        assertTrue(cancelled(new BlockFromToEvent(edge, world().getBlockAt(9, 60, 5))));
        // Lava is not governed by water-flow, so its flow inside home still passes.
        assertFalse(cancelled(new BlockFromToEvent(block(Material.LAVA, 8, 60, 5), world().getBlockAt(7, 60, 5))));
    }

    @Test
    void naturalChangesFollowTheirOwnFlag() {
        aliceHome();
        // The LinkedHashMap keeps the flags in insertion order, and each Supplier builds a fresh
        // event with freshly set blocks for each of its two firings.
        Map<String, Supplier<Event>> cases = new LinkedHashMap<>();
        cases.put("ice-melt", () -> new BlockFadeEvent(block(Material.ICE, 1, 60, 1), state(Material.WATER)));
        cases.put("snow-melt", () -> new BlockFadeEvent(block(Material.SNOW, 1, 61, 1), state(Material.AIR)));
        cases.put("ice-form", () -> new BlockFormEvent(block(Material.WATER, 2, 60, 2), state(Material.ICE)));
        cases.put("copper-fade", () -> new BlockFormEvent(block(Material.COPPER_BLOCK, 2, 61, 2),
                state(Material.EXPOSED_COPPER)));
        cases.put("leaf-decay", () -> new LeavesDecayEvent(block(Material.OAK_LEAVES, 3, 60, 3)));
        cases.put("grass-growth", () -> new BlockSpreadEvent(block(Material.DIRT, 4, 60, 4),
                block(Material.GRASS_BLOCK, 4, 60, 5), state(Material.GRASS_BLOCK)));
        cases.put("crop-growth", () -> new BlockGrowEvent(block(Material.WHEAT, 6, 60, 6), state(Material.WHEAT)));
        cases.put("rock-growth", () -> new BlockGrowEvent(block(Material.AIR, 6, 61, 6),
                state(Material.SMALL_AMETHYST_BUD)));
        // The portal's single block at 8, 60, 8 is inside home; the creating entity is null and
        // the reason is FIRE.
        cases.put("nether-portals", () -> new PortalCreateEvent(List.of(block(Material.OBSIDIAN, 8, 60, 8).getState()),
                world(), null, PortalCreateEvent.CreateReason.FIRE));
        // The bolt spawns at 7, 60, 7 inside home and is cast to LightningStrike for the event.
        cases.put("lightning", () -> new LightningStrikeEvent(world(), (LightningStrike) world().spawn(
                EntityType.LIGHTNING_BOLT, new Location(world(), 7, 60, 7))));
        // For each flag the event must pass while the flag is unset and be cancelled once it is
        // denied. An rg flag command without a value then clears it, so no case leaks into the
        // next.
        for (Map.Entry<String, Supplier<Event>> entry : cases.entrySet()) {
            assertFalse(cancelled(entry.getValue().get()), entry.getKey());
            run("rg flag home " + entry.getKey() + " deny");
            assertTrue(cancelled(entry.getValue().get()), entry.getKey());
            run("rg flag home " + entry.getKey());
        }
    }

    @Test
    void snowmenSoilAndTreesFollowTheirFlags() {
        aliceHome();
        run("rg flag home snowman-trails deny", "rg flag home moisture-change deny", "rg flag home crop-growth deny");
        Entity snowman = world().spawn(EntityType.SNOW_GOLEM, new Location(world(), 5, 60, 5));
        // A snow golem's trail at 5, 60, 5 inside home is cancelled by snowman-trails.
        assertTrue(cancelled(new EntityBlockFormEvent(snowman, block(Material.AIR, 5, 60, 5), state(Material.SNOW))));
        // Moisture rising from 0 to 7 is a change that moisture-change deny cancels.
        assertTrue(cancelled(new MoistureChangeEvent(soil(3, 0), soil(100, 7).getState())));
        run("rg flag home moisture-change", "rg flag home soil-dry deny");
        // With moisture-change cleared and only soil-dry denied, wetting from 0 to 7 passes.
        assertFalse(cancelled(new MoistureChangeEvent(soil(3, 0), soil(100, 7).getState())));
        // Drying from 7 to 6 is cancelled by soil-dry.
        assertTrue(cancelled(new MoistureChangeEvent(soil(3, 7), soil(100, 6).getState())));

        // The tree's block list is put in an ArrayList so a listener may remove entries; here
        // crop-growth deny cancels the whole growth.
        assertTrue(cancelled(new StructureGrowEvent(new Location(world(), 5, 60, 5),
                new ArrayList<>(List.of(block(Material.OAK_LOG, 5, 61, 5).getState())))));
        run("rg flag home crop-growth", "rg flag home nonplayer-protection-domains farm");
        // The leaves at x=10 are inside home and those at x=12 are outside, with the sapling at
        // x=11 outside as well.
        BlockState in = block(Material.OAK_LEAVES, 10, 61, 5).getState();
        BlockState out = block(Material.OAK_LEAVES, 12, 61, 5).getState();
        StructureGrowEvent tree = fire(new StructureGrowEvent(new Location(world(), 11, 60, 5),
                new ArrayList<>(List.of(in, out))));
        // With the farm domain set the growth is not cancelled; the inside state is removed and
        // only the outside one remains.
        assertFalse(tree.isCancelled());
        assertEquals(List.of(out), tree.getBlocks());
    }
}
