// Stand-in for the game's connection (host API): one in-JVM loopback that both loader stand-ins send payloads through.
package net.minecraft.network.protocol;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Payload codecs and receivers by payload id, one table per direction, filled by the loaders.
 * Every payload is encoded with its codec, decoded on the other side, then handed to the receiver.
 */
public final class PayloadLoopback {
    public static final Map<Identifier, StreamCodec<?, ?>> SERVERBOUND = new LinkedHashMap<>();
    public static final Map<Identifier, StreamCodec<?, ?>> CLIENTBOUND = new LinkedHashMap<>();
    public static final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER_RECEIVERS = new LinkedHashMap<>();
    public static final Map<Identifier, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new LinkedHashMap<>();

    private PayloadLoopback() {}

    /** Server to player: kept on the player; handed to the client receiver when the local client is that player. */
    public static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = roundTrip(CLIENTBOUND, payload);
        player.receivedPayloads.add(received);
        if (Minecraft.getInstance().connectedAs() == player) {
            // The receiver runs at once on the sending thread, where a real connection delivers
            // the payload later on the other side.
            Consumer<CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(received.type().id());
            if (receiver != null) receiver.accept(received);
        }
    }

    /** Local client to server: handed to the server receiver with the player the client is connected as. */
    public static void toServer(CustomPacketPayload payload) {
        ServerPlayer player = Minecraft.getInstance().connectedAs();
        if (player == null) throw new IllegalStateException("Cannot send packets when not in game!");
        CustomPacketPayload received = roundTrip(SERVERBOUND, payload);
        BiConsumer<CustomPacketPayload, ServerPlayer> receiver = SERVER_RECEIVERS.get(received.type().id());
        if (receiver != null) receiver.accept(received, player);
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(Map<Identifier, StreamCodec<?, ?>> codecs, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for this direction");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }
}
