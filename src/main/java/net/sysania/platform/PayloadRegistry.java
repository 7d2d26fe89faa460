/*
 * Collects payload codecs and handlers in static maps keyed by the payload type's identifier, for
 * other code to read when wiring up networking. Client-to-server registration stores a codec and a
 * server handler together, while server-to-client types register their codec and their client
 * handler in separate calls.
 */
package net.sysania.platform;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class PayloadRegistry {

    /**
     * Insertion-ordered maps, so iteration follows registration order; registering the same
     * identifier again silently replaces the earlier entry.
     */
    public static final Map<Identifier, StreamCodec<?, ? extends CustomPacketPayload>> CODECS = new LinkedHashMap<>();
    public static final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER_HANDLERS = new LinkedHashMap<>();
    public static final Map<Identifier, Consumer<CustomPacketPayload>> CLIENT_HANDLERS = new LinkedHashMap<>();

    private PayloadRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerC2S(
            CustomPacketPayload.Type<T> type,
            StreamCodec<?, T> codec,
            BiConsumer<T, ServerPlayer> handler
    ) {
        CODECS.put(type.id(), codec);
        // Wraps the typed handler to fit the untyped map; the unchecked cast relies on the payload
        // matching the identifier's type.
        SERVER_HANDLERS.put(type.id(), (payload, player) -> handler.accept((T) payload, player));
    }

    public static <T extends CustomPacketPayload> void registerS2C(
            CustomPacketPayload.Type<T> type,
            StreamCodec<?, T> codec
    ) {
        CODECS.put(type.id(), codec);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerS2CHandler(
            CustomPacketPayload.Type<T> type,
            Consumer<T> handler
    ) {
        CLIENT_HANDLERS.put(type.id(), payload -> handler.accept((T) payload));
    }
}
