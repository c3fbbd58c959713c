// Stand-in for FTB Teams' Team: a team with an owner, ranked players and properties.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public interface Team {
    UUID getId();

    UUID getOwner();

    TeamRank getRankForPlayer(UUID player);

    <T> T getProperty(TeamProperty<T> property);

    String getShortName();

    Component getName();
}
