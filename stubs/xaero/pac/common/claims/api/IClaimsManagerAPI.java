// Stand-in for Open Parties and Claims' IClaimsManagerAPI (another mod): only what Open Trade calls.
package xaero.pac.common.claims.api;

import java.util.UUID;

import xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI;

/** Claims by player. */
public interface IClaimsManagerAPI {
    boolean hasPlayerInfo(UUID playerId);

    IPlayerClaimInfoAPI getPlayerInfo(UUID playerId);
}
