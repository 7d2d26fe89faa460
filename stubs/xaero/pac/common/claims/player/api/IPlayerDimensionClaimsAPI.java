// Stand-in for Open Parties and Claims' IPlayerDimensionClaimsAPI (another mod): only what Open Trade calls.
package xaero.pac.common.claims.player.api;

import java.util.stream.Stream;

/** One player's claims in one dimension, as position lists. */
public interface IPlayerDimensionClaimsAPI {
    Stream<IPlayerClaimPosListAPI> getStream();
}
