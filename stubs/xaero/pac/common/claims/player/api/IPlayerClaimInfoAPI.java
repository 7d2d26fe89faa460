// Stand-in for Open Parties and Claims' IPlayerClaimInfoAPI (another mod): only what Open Trade calls.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

import net.minecraft.resources.Identifier;

/** One player's claims. */
public interface IPlayerClaimInfoAPI {
    UUID getPlayerId();

    /** The player's claims in a dimension, or null when there are none. */
    IPlayerDimensionClaimsAPI getDimension(Identifier dimension);
}
