// Stand-in for Fabric API's ServerPlayNetworking (loader): only what Open Trade calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.PayloadLoopback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Server side of the play networking: receivers of serverbound payloads and sending to a player. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** Answers false when the type already has a receiver; the type's codec must be registered first. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadLoopback.SERVERBOUND.containsKey(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\"");
        }
        return PayloadLoopback.SERVER_RECEIVERS.putIfAbsent(type.id(),
                (payload, player) -> handler.receive((T) payload, () -> player)) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadLoopback.toPlayer(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        /**
         * Only player() here; Fabric's context also offers server() and responseSender().
         */
        ServerPlayer player();
    }
}
