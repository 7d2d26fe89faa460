// Stand-in for NeoForge's ClientPacketDistributor (loader): only what Open Trade calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.PayloadLoopback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads from the local client to the server. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        PayloadLoopback.toServer(payload);
    }
}
