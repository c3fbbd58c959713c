// Stand-in for FTB Teams' player team: a player's own team (id = the player's UUID) with members, allies and properties.
package dev.ftb.mods.ftbteams.data;

import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamRank;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public class PlayerTeam implements Team {
    private final UUID owner;
    private final String name;
    private final Set<UUID> members = ConcurrentHashMap.newKeySet();
    private final Set<UUID> allies = ConcurrentHashMap.newKeySet();
    private final Map<TeamProperty<?>, Object> properties = new HashMap<>();

    public PlayerTeam(UUID owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return owner;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    public void addAlly(UUID player) {
        allies.add(player);
    }

    @Override
    public TeamRank getRankForPlayer(UUID player) {
        if (owner.equals(player)) return TeamRank.OWNER;
        if (members.contains(player)) return TeamRank.MEMBER;
        if (allies.contains(player)) return TeamRank.ALLY;
        return TeamRank.NONE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getProperty(TeamProperty<T> property) {
        Object value = properties.get(property);
        return value != null ? (T) value : property.getDefaultValue();
    }

    @Override
    public String getShortName() {
        return name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }
}
