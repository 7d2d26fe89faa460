// Stand-in for NeoForge's PacketDistributor (loader): only what Open Trade calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.PayloadLoopback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads from the server. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadLoopback.toPlayer(player, payload);
    }
}
