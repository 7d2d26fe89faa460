// Stand-in for Open Parties and Claims' IPlayerClaimPosListAPI (another mod): only what Open Trade calls.
package xaero.pac.common.claims.player.api;

import java.util.stream.Stream;

import net.minecraft.world.level.ChunkPos;

/** A list of claimed chunk positions. */
public interface IPlayerClaimPosListAPI {
    Stream<ChunkPos> getStream();
}
