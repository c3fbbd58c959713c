// Stand-in for Open Parties and Claims' IPlayerConfigAPI: a player's claim config.
package xaero.pac.common.server.player.config.api;

import java.util.UUID;

public interface IPlayerConfigAPI {
    UUID getPlayerId();
}
