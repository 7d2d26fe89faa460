// Stand-in for Fabric API's ClientPlayNetworking (loader): only what Open Trade calls.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PayloadLoopback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client side of the play networking: receivers of clientbound payloads and sending to the server. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** Answers false when the type already has a receiver; the type's codec must be registered first. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadLoopback.CLIENTBOUND.containsKey(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\"");
        }
        return PayloadLoopback.CLIENT_RECEIVERS.putIfAbsent(type.id(),
                payload -> handler.receive((T) payload, Minecraft::getInstance)) == null;
    }

    public static void send(CustomPacketPayload payload) {
        PayloadLoopback.toServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        /**
         * Only client() here; Fabric's context also offers player() and responseSender().
         */
        Minecraft client();
    }
}
