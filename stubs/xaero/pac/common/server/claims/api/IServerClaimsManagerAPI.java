// Stand-in for Open Parties and Claims' IServerClaimsManagerAPI (another mod): only what Open Trade calls, plus claiming for the host.
package xaero.pac.common.server.claims.api;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import xaero.pac.common.claims.api.IClaimsManagerAPI;
import xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI;

/** The server's claims. */
public interface IServerClaimsManagerAPI extends IClaimsManagerAPI {
    Stream<IPlayerClaimInfoAPI> getPlayerInfoStream();

    /** Claims chunk (x, z) of a dimension for a player; false when another player owns it. */
    boolean claim(UUID playerId, Identifier dimension, int chunkX, int chunkZ);
}
