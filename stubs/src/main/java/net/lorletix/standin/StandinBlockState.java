// Stand-in runtime (not Paper API): a snapshot of a block's data; for signs, a Sign whose sides read and write the
// lines kept on the block.
package net.lorletix.standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class StandinBlockState implements BlockState {
    final StandinBlock block;
    private final BlockData data;

    StandinBlockState(StandinBlock block, BlockData data) { this.block = block; this.data = data; }

    @Override public Material getType() { return data.getMaterial(); }
    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public Location getLocation() { return block.getLocation(); }
    @Override public String toString() { return "BlockState{" + block.getLocation() + "," + data.getAsString() + "}"; }

    static final class SignState extends StandinBlockState implements Sign {
        SignState(StandinBlock block, BlockData data) { super(block, data); }

        @Override
        public SignSide getSide(Side side) {
            StandinWorld world = (StandinWorld) block.getWorld();
            return new SignSide() {
                @Override public Component line(int index) { return world.signLines(block, side)[index]; }
                // Writes go straight to the lines kept on the block, unlike Paper, where a sign
                // state's lines reach the world only after update().
                @Override public void line(int index, Component line) { world.signLines(block, side)[index] = line == null ? Component.empty() : line; }
            };
        }
    }
}
