// Stand-in for NeoForge's IPayloadContext (loader): only what Open Trade calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Where a payload came from: on the server the sender, on the client the local player. */
@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
