// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile (interface): a player's name and id.
package com.destroystokyo.paper.profile;

public interface PlayerProfile {}
