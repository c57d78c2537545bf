// Stand-in runtime (not Paper API): block data = a material and its state properties, in Minecraft's text form
// "minecraft:name[key=value,...]". Data with a "facing" property is Directional; farmland is Farmland ("moisture").
package net.lorletix.standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Farmland;

public class StandinBlockData implements BlockData {
    final Material material;
    final Map<String, String> properties;

    StandinBlockData(Material material, Map<String, String> properties) {
        this.material = material;
        this.properties = new LinkedHashMap<>(properties);
    }

    /** The default data of a material. */
    public static BlockData of(Material material) {
        // Only farmland gets a default property; other materials start with none, so a furnace's
        // default data has no facing and is not Directional, unlike Paper, whose defaults carry
        // every state property.
        return make(material, material == Material.FARMLAND ? Map.of("moisture", "0") : Map.of());
    }

    private static BlockData make(Material material, Map<String, String> properties) {
        if (material == Material.FARMLAND) return new Soil(material, properties);
        if (properties.containsKey("facing")) return new Facing(material, properties);
        return new StandinBlockData(material, properties);
    }

    /** Parses "[minecraft:]name[k=v,...]"; IllegalArgumentException when the material or the syntax is unknown. */
    public static BlockData parse(String data) {
        if (data == null) throw new IllegalArgumentException("Block data may not be null");
        String text = data.trim();
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        Material material = Material.matchMaterial(name);
        if (material == null || name.contains(":") && !name.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        Map<String, String> props = new LinkedHashMap<>(of(material) instanceof StandinBlockData d ? d.properties : Map.of());
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
            String inner = text.substring(open + 1, text.length() - 1).trim();
            if (!inner.isEmpty()) {
                // Property names and values are kept as typed, without checking they exist for the
                // material; Paper rejects an unknown property or value with
                // IllegalArgumentException.
                for (String pair : inner.split(",")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length != 2 || kv[0].isBlank() || kv[1].isBlank()) throw new IllegalArgumentException("Could not parse data: " + data);
                    props.put(kv[0].trim().toLowerCase(Locale.ROOT), kv[1].trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return make(material, props);
    }

    @Override public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            out.append('[');
            properties.forEach((k, v) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            out.append(']');
        }
        return out.toString();
    }

    @Override public BlockData clone() { return make(material, properties); }
    @Override public boolean equals(Object o) { return o instanceof StandinBlockData d && d.material == material && d.properties.equals(properties); }
    @Override public int hashCode() { return Objects.hash(material, properties); }
    @Override public String toString() { return "BlockData{" + getAsString() + "}"; }

    static final class Facing extends StandinBlockData implements Directional {
        Facing(Material material, Map<String, String> properties) { super(material, properties); }

        @Override public BlockFace getFacing() { return BlockFace.valueOf(properties.get("facing").toUpperCase(Locale.ROOT)); }
    }

    static final class Soil extends StandinBlockData implements Farmland {
        Soil(Material material, Map<String, String> properties) { super(material, properties); }

        @Override public int getMoisture() { return Integer.parseInt(properties.getOrDefault("moisture", "0")); }
    }
}
