// Stand-in for Paper's org.bukkit.Sound (an interface since 1.21.3): constants keyed by their sound event key.
package org.bukkit;

public interface Sound extends Keyed {
    Sound BLOCK_LEVER_CLICK = getSound("block.lever.click");
    Sound BLOCK_NOTE_BLOCK_BASS = getSound("block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_HAT = getSound("block.note_block.hat");
    Sound BLOCK_NOTE_BLOCK_PLING = getSound("block.note_block.pling");
    Sound BLOCK_NOTE_BLOCK_BELL = getSound("block.note_block.bell");
    Sound BLOCK_NOTE_BLOCK_HARP = getSound("block.note_block.harp");
    Sound BLOCK_NOTE_BLOCK_CHIME = getSound("block.note_block.chime");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = getSound("entity.experience_orb.pickup");
    Sound ENTITY_PLAYER_LEVELUP = getSound("entity.player.levelup");
    Sound ENTITY_VILLAGER_NO = getSound("entity.villager.no");
    Sound ENTITY_VILLAGER_YES = getSound("entity.villager.yes");
    Sound ENTITY_ENDERMAN_TELEPORT = getSound("entity.enderman.teleport");
    Sound UI_BUTTON_CLICK = getSound("ui.button.click");
    Sound BLOCK_CHEST_OPEN = getSound("block.chest.open");
    Sound BLOCK_BELL_USE = getSound("block.bell.use");
    Sound BLOCK_BEACON_ACTIVATE = getSound("block.beacon.activate");
    Sound BLOCK_PORTAL_AMBIENT = getSound("block.portal.ambient");
    Sound BLOCK_CAMPFIRE_CRACKLE = getSound("block.campfire.crackle");
    Sound AMBIENT_CAVE = getSound("ambient.cave");
    Sound ENTITY_GENERIC_EXPLODE = getSound("entity.generic.explode");
    Sound WEATHER_RAIN = getSound("weather.rain");

    private static Sound getSound(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Sound() {
            @Override public NamespacedKey getKey() { return k; }
            @Override public String toString() { return k.toString(); }
        };
    }
}
