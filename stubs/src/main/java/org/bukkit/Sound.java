// Stand-in for Paper's org.bukkit.Sound (an interface since 1.21.3): constants keyed by their sound event key.
package org.bukkit;

public interface Sound extends Keyed {
    Sound BLOCK_LEVER_CLICK = getSound("block.lever.click");
    Sound BLOCK_NOTE_BLOCK_BASS = getSound("block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_HAT = getSound("block.note_block.hat");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = getSound("entity.experience_orb.pickup");
    Sound UI_BUTTON_CLICK = getSound("ui.button.click");

    /**
     * Here the constant is a bare object that only holds its key; Paper fetches each constant from
     * the sound registry instead.
     */
    private static Sound getSound(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Sound() {
            @Override public NamespacedKey getKey() { return k; }
            @Override public String toString() { return k.toString(); }
        };
    }
}
